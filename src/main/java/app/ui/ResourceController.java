package app.ui;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.rms.RecordStoreException;

import melody.MelodyShare;
import app.cache.CacheManager;
import app.cache.page.PageEntry;
import app.cache.page.PageTable;
import app.share.FileEntry;
import app.share.TrackInfo;
import app.store.ResourceFileStore;
import app.store.ResourceIndex;
import app.store.ResourceLinkStore;
import app.store.SettingsStore;
import packet.FileSendPacket;
import packet.ListRequestPacket;

/** Выполняет операции для обмена записями о музыкальных файлах.
	Хранит состояние. */
public class ResourceController implements CommandListener, Runnable {
	/**
	 * Controller for the request and found-resource screens. The state field records which screen
	 * was built last, so Back and cleanup can tell where the user is. Heavy work runs on a
	 * separate thread chosen by the action field.
	 */
	private MelodyShare share;
	/* состояние */
	private static final int STATE_LIST = 1; // показан список запросов
	private static final int STATE_RESOURCES = 2; // показан список ресурсов
	private static final int STATE_QUERY = 3; // показан запрос
	private static final int STATE_RESOURCE = 4; // показан ресурс
	private static final int STATE_EDIT = 5; // редактирование запроса
	private static final int STATE_RECEPIENTS = 6; // выбор получателей
	/**
	 * Set only by the create* methods. So showScreen, called after one of them, clears fields
	 * according to the new screen, not the old one.
	 */
	private int state;
	private TrackInfo query; // текущий запрос
	private FileEntry entry; // выбранный ресурс
	private PageEntry pageEntry; // узел найденного ресурса
	private WaitForm wait; // экран ожидания
	/**
	 * Read by run() on the worker thread. It must be set before the thread is started.
	 */
	private int action; // действие
	private static final int ACTION_DELETE = 0; // удалить запрос
	private static final int ACTION_SEND = 1; // отправить запрос
	private static final int ACTION_RECEIVE = 2; // принять файл
	private PageTable pageTable; // целевые адреса
	/**
	 * The request id is copied here before the delete thread starts, because index may be replaced
	 * while the wait screen is shown.
	 */
	private int selectedId; // идентификатор выбранного запроса
	/**
	 * The ids, names and peerIds arrays run parallel to the rows of the list on screen. Selection
	 * indexes are valid only while this table matches the list shown.
	 */
	private ResourceIndex index; // таблица меток элементов
	/**
	 * Id of the opened found resource, kept for sendFile after entry has been loaded.
	 */
	private int resourceId; // идентификатор выбранного ресурса

	public ResourceController(MelodyShare share) {
		this.share = share;
	}
	
	/**
	 * Opens the request list.
	 */
	public final void showQueryList() throws RecordStoreException {
		List list = createQueryList();
		share.setScreen(list);
	}
	
	/** Устанавливает текущий элемент. */
	private void showScreen(Screen screen) {
		// очищаем таблицу строк в памяти
		if (state == STATE_LIST) {
			// On the request list no request, resource or peer is selected, so they are released
			// to free memory.
			query = null;
			entry = null;
			pageEntry = null;
		} else if (state == STATE_RESOURCES) {
			entry = null;
			pageEntry = null;
		} else if (state == STATE_QUERY || state == STATE_EDIT) {
			// The request form and the edit form need query but not index. Query stays set,
			// because Back from the recipients form rebuilds the edit form from it.
			entry = null;
			pageEntry = null;
			index = null;
		} else if (state == STATE_RESOURCE) {
			// entry and pageEntry are kept because the RECEIVE thread still reads them.
			index = null;
		}
		share.setScreen(screen);
	}
	
	/** Создает форму редактирования запроса. */
	private QueryForm createEditForm(TrackInfo query) {
		QueryForm form = new QueryForm(query);
		form.addCommand(UiCommands.BACK_MAIN);
		form.addCommand(UiCommands.NEXT);
		form.setCommandListener(this);
		// A null query gives an empty form for a new request.
		state = STATE_EDIT;
		return form;
	}
	
	/** Создает форму с набором рассылки сообщений. */
	private RecipientList createRecipientsForm() throws RecordStoreException {
		ResourceIndex list = SettingsStore.loadPeerList();
		RecipientList form = new RecipientList("Recipients", List.MULTIPLE, list);
		form.addCommand(UiCommands.BACK_MAIN);
		form.addCommand(UiCommands.SEND);
		form.setCommandListener(this);
		state = STATE_RECEPIENTS;
		return form;
	}
	
	/** Создает список запросов. */
	private List createQueryList() throws RecordStoreException {
		// This replaces index. Any selection must be read from the list built here.
		index = ResourceLinkStore.loadQueryTable();
		List list = new List("Query list", List.IMPLICIT, index.names, null);
		// Without a connection a new request could not be sent, so NEW is left out.
		if (share.getMessenger().isConnected())
			list.addCommand(UiCommands.NEW);
		// RESULTS and REMOVE read index.ids at the selected row, which needs at least one row.
		if (index.names.length > 0) {
			list.addCommand(UiCommands.RESULTS);
			list.addCommand(UiCommands.REMOVE);
		}
		list.addCommand(UiCommands.BACK_MAIN);
		list.setCommandListener(this);
		state = STATE_LIST;
		return list;
	}
	
	/** Создает форму с информацией о запросе. */
	private Form createQueryForm(TrackInfo query) {
		Form form = new Form("Query");
		
		form.append(query.describe(true));
		
		if (share.getMessenger().isConnected())
			form.addCommand(UiCommands.RESEND);
		form.addCommand(UiCommands.BACK_MAIN);
		form.setCommandListener(this);
		state = STATE_QUERY;
		return form;
	}
	
	/** Создает список ресурсов найденных по запросу. */
	private List createResultList() throws RecordStoreException {
		// query must be set before this call. Its id selects which found links are loaded.
		index = ResourceLinkStore.loadResourceLinks(query.id);
		List list = new List("Found resources", List.IMPLICIT, index.names, null);
		list.addCommand(UiCommands.BACK_MAIN);
		list.setCommandListener(this);
		state = STATE_RESOURCES;
		return list;
	}
	
	/** Создает форму с информацией о ресурсе. */
	private Form createResourceForm() {
		StringBuffer sb;
		Form form;
		String s;
		
		// разбираем информацию о записи
		sb = new StringBuffer();
		sb.append("Peer: ");
		s = pageEntry.getString("name");
		sb.append(s);
		sb.append("\nTitle: ");
		sb.append(entry.name);
		sb.append("\nArtist: ");
		sb.append(entry.author);
		sb.append("\nFile: ");
		sb.append(entry.path);
		sb.append("\nYear: ");
		sb.append(entry.year);
		sb.append("\nSize: ");
		sb.append(entry.size);
		
		// создаем форму
		form = new Form("Resource");
		form.append(sb.toString());
		if (share.getMessenger().isConnected())
			form.addCommand(UiCommands.RECEIVE);
		form.addCommand(UiCommands.BACK_MAIN);
		form.setCommandListener(this);
		state = STATE_RESOURCE;
		return form;
	}
	
	/**
	 * A RecordStoreException is shown as a warning over the current screen.
	 */
	public final void commandAction(Command c, Displayable d) {
		try {
			if (c == UiCommands.BACK_MAIN)
				goBack();
			else if (c == UiCommands.NEW)
				newQuery();
			else if (c == List.SELECT_COMMAND) 
				openItem((List)d);
			else if (c == UiCommands.REMOVE)
				deleteQuery((List)d);
			else if (c == UiCommands.NEXT)
				submitQuery((QueryForm)d);
			else if (c == UiCommands.RESULTS)
				showResults((List)d);
			else if (c == UiCommands.SEND) 
				sendToRecipients((RecipientList)d);
			else if (c == UiCommands.RESEND) 
				editQuery();
			else if (c == UiCommands.RECEIVE)
				requestFile();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
			share.setScreen(UiCommands.createWarning("RecordStore error"));
		}
	}
	
	/** Возвращается на предыдущий уровень. */
	private void goBack() throws RecordStoreException {
		Screen screen = null; // последний экран
		// Every screen below the request list leads back to the list. A found resource leads back
		// to its result list, and the recipients form leads back to the edit form for the same
		// query.
		if (state == STATE_RESOURCES || state == STATE_QUERY || state == STATE_EDIT)
			screen = createQueryList();
		else if (state == STATE_RESOURCE)
			screen = createResultList();
		else if (state == STATE_RECEPIENTS)
			screen = createEditForm(query);
		else
			screen = share.createMainMenu();
		showScreen(screen);
	}
	
	/** Обрабатывает просьбу добавить новый запрос. */
	private void newQuery() {
		// строим форму для ввода данных
		Form form = createEditForm(null);
		showScreen(form);
	}
	
	/** Открывает выбранный запрос или ресурс. */
	private void openItem(List list) throws RecordStoreException {
		int id = selectedId(list);
		if (state == STATE_LIST) {
			// описание запроса
			query = ResourceLinkStore.loadQuery(id);
			Form form = createQueryForm(query);
			showScreen(form);
		} else {
			// сохраняем идентификатор текущей записи
			// подробная информация ресурса
			resourceId = id;
			entry = ResourceLinkStore.loadFoundResource(id);
			// peerIds is indexed by list position, the same as ids, so it is read before index can
			// change.
			pageEntry = ResourceLinkStore.loadResourcePeer(index.peerIds[list.getSelectedIndex()]);
			Form form = createResourceForm();
			showScreen(form);
		}
	}
	
	/** Переходит к списку найденного по запросу. */
	private void showResults(List list) throws RecordStoreException {
		int id = selectedId(list);
		query = ResourceLinkStore.loadQuery(id);
		List resources = createResultList();
		showScreen(resources);
	}
	
	/** Возвращает идентификатор выбранного элемента. */
	private int selectedId(List list) {
		return index.ids[list.getSelectedIndex()];
	}
	
	/** Удаляет выбранный запрос в отдельном потоке. */
	private void deleteQuery(List list) {
		int index = list.getSelectedIndex();
		// Read now on the UI thread. The worker thread uses only selectedId.
		selectedId = this.index.ids[index];
		action = ACTION_DELETE;
		wait = new WaitForm();
		share.setScreen(wait);
		new Thread(this).start();
	}
	
	/** Позволяет отредактировать текущий запрос. */
	private void editQuery() {
		QueryForm form = createEditForm(query);
		showScreen(form);
	}
	
	/** Просит указать получателей сообщения. */
	private void submitQuery(QueryForm form) throws RecordStoreException {
		try {
			query = form.buildQuery();
		} catch (InvalidInputException ex) {
			// The previous query is dropped. Back from the warning then has no query for the
			// recipients form.
			query = null;
			Alert a = UiCommands.createWarning("Fill some fields or check them");
			showScreen(a);
			return;
		}
		// запрашиваем получателей
		RecipientList rForm = createRecipientsForm();
		showScreen(rForm);
	}
	
	/** Рассылает сообщение. */
	private void sendToRecipients(RecipientList form) throws RecordStoreException {
		// проверяем состояние соединения
		if (share.getMessenger().isConnected()) {
			// удаляем лишние объекты
			System.gc();
			// получаем таблицу целевых адресов
			pageTable = form.getSelectedPeers();
			// если список пуст
			if (pageTable.isEmpty()) {
				// An empty target table is never broadcast. The user stays on the warning.
				pageTable = null;
				Alert alert = UiCommands.createWarning("Select recipients");
				share.setScreen(alert);
			}
			else {
				// начинаем рассылку
				wait = new WaitForm();
				share.setScreen(wait);
				action = ACTION_SEND;
				new Thread(this).start();
			}
		} else {
			query = null;
			Alert alert = UiCommands.createWarning("Out of connection");
			List main = createQueryList();
			share.showAlert(alert, main);
		}
	}
	
	/** Запрашивает выбранный ресурс и показывает форму ожидания. */
	private void requestFile() throws RecordStoreException {
		if (share.getMessenger().isConnected()) {
			// удаляем лишнее
			System.gc();
			// открываем форму ожидания
			wait = new WaitForm();
			share.setScreen(wait);
			action = ACTION_RECEIVE;
			new Thread(this).start();
		} else {
			Alert alert = UiCommands.createWarning("Out of connection");
			List list = createResultList();
			share.showAlert(alert, list);
		}
	}
	
	/** Выполнение запроса. */
	public final void run() {
		// Always ends on a freshly loaded request list, even after an error. The list is rebuilt
		// here so a delete shows up. If the store cannot be read, the main menu is shown instead.
		CacheManager cache = share.getMessenger().getConnection();
		Alert warning = null;
		try {
			if (action == ACTION_SEND)
				sendQuery(cache);
			else if (action == ACTION_RECEIVE)
				sendFile(cache);
			else if (action == ACTION_DELETE)
				ResourceLinkStore.deleteQuery(selectedId);
			
		} catch (IOException ex) {
			System.out.println("Can`t send packet");
			ex.printStackTrace();
			warning = UiCommands.createWarning("Can`t send packet");
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
			warning = UiCommands.createWarning("RecordStore error");
		} finally {
			Screen screen;
			try {
				screen = createQueryList();
			} catch (RecordStoreException ex) {
				ex.printStackTrace();
				// возврат в главное меню
				screen = share.createMainMenu();
			}
			showScreen(screen);
			if (warning != null)
				share.setScreen(warning);
			// wait can be closed only after the next screen is set. It is cleared with pageTable
			// to free memory.
			wait.stop();
			wait = null;
			pageTable = null;
		}
	}
	
	/** Рассылает запрос по всем адресам. */
	private void sendQuery(CacheManager cache) throws IOException, RecordStoreException {
		ListRequestPacket packet = new ListRequestPacket(query.id, query);
		// удаляем лишнее
		System.gc();
		// The query is saved only after the broadcast succeeds. An IOException leaves the store
		// unchanged.
		cache.broadcast(packet, pageTable, share.getMessenger().getQueryTransportKey());
		// сохраняем запрос в таблице
		ResourceLinkStore.saveQuery(query);
	}
	
	/** Посылает запрос на получение ресурса. */
	private void sendFile(CacheManager cache) throws IOException, RecordStoreException {
		// назначаем файлу локальный идентификатор
		int sendId = ResourceFileStore.allocateResourceId(resourceId);
		
		FileSendPacket packet = new FileSendPacket(sendId, entry.id);
		cache.send(packet, pageEntry, share.getMessenger().getQueryTransportKey());
	}
}
