/*
 * Shows the stored melody records in a list and lets the user add, edit, save, remove and play
 * them, handling every soft-key command through this one listener. Each melody list is rebuilt
 * from ResourceDataStore.loadDataTable, and the returned index keeps record ids in the same order
 * as the displayed names, so a list position maps to a record id. The index is dropped whenever a
 * non-list screen is shown, and every action here that returns to the melody list reloads it. A
 * RecordStoreException from any action ends in a warning screen.
 */
package app.ui;

import com.siemens.mp.game.Melody;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.rms.RecordStoreException;

import melody.MelodyShare;
import app.share.FileEntry;
import app.store.ResourceDataStore;
import app.store.ResourceIndex;
import midi.MidiPlayerFactory;

/** Управляет списком записей о файлах. */
public class MelodyController implements CommandListener {
	private MelodyShare share;
	/**
	 * Set by createMelodyList and read by selectedEntry and deleteMelody, which look up ids by the
	 * list's selected position; it is null while a form is shown.
	 */
	private ResourceIndex index = null; // таблица меток мелодий
	
	public MelodyController(MelodyShare share) {
		this.share = share;
	}
	
	/** Создает форму добавления записи. */
	private ResourceForm createAddForm() {
		ResourceForm form = new ResourceForm();
		form.addCommand(UiCommands.BACK_MAIN);
		form.addCommand(UiCommands.SAVE);
		form.setCommandListener(this);
		return form;
	}
	
	/** Создает список записей. */
	private List createMelodyList() throws RecordStoreException {
		// загружаем таблицу меток
		index = ResourceDataStore.loadDataTable();
		// The names array becomes the list items directly, so item i corresponds to index.ids[i].
		List list = new List("Melodies", List.IMPLICIT, index.names, null);
		list.addCommand(UiCommands.BACK_MAIN);
		list.addCommand(UiCommands.NEW);
		// PLAY and REMOVE both read the selected position, which an empty list reports as -1, so
		// they are offered only when at least one record exists.
		if (index.names.length > 0) {
			list.addCommand(UiCommands.PLAY);
			list.addCommand(UiCommands.REMOVE);
		}
		list.setCommandListener(this);
		return list;
	}
	
	/** Возвращает выбранную запись. */
	private FileEntry selectedEntry(List list) throws RecordStoreException {
		int selected = list.getSelectedIndex();
		// Relies on index still being the table this list was built from; nothing is reloaded
		// here.
		return ResourceDataStore.loadData(index.ids[selected]);
	}
	
	public final void showMelodies() throws RecordStoreException {
		List list = createMelodyList();
		share.setScreen(list);
	}
	
	/** Устанавливает текущий элемент. */
	private void showScreen(Screen screen) {
		// очищаем таблицу строк в памяти
		if (!(screen instanceof List))
			index = null;
		// Any List keeps the current index, including the main menu shown by goBack.
		share.setScreen(screen);
	}
	
	public final void commandAction(Command c, Displayable d) {
		try {
			// BACK from the playing form and BACK_MAIN both go through goBack, which picks the
			// target from the kind of screen; commands with no branch are ignored.
			if (c == UiCommands.BACK || c == UiCommands.BACK_MAIN)
				goBack(d);
			// проверяем выборы в списке
			else if (c == List.SELECT_COMMAND) 
				editMelody(d);
			// добавляем новый ресурс
			else if (c == UiCommands.NEW)
				newMelody();
			// сохраняем ресурс
			else if (c == UiCommands.SAVE)
				saveMelody((ResourceForm)d);
			// удаляем ресурс
			else if (c == UiCommands.REMOVE)
				deleteMelody((List)d);
			// проигрываем
			else if (c == UiCommands.PLAY)
				playMelody((List)d);
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
			// The warning replaces whatever screen was current.
			share.setScreen(UiCommands.createWarning("RecordStore error"));
		}
	}
	
	/** Переходит назад. */
	private void goBack(Displayable d) throws RecordStoreException {
		List list;
		// An edit form steps back to the melody list, the melody list steps back to the main menu,
		// and any other screen, which here can only be the playing form, stops playback first.
		if (d instanceof ResourceForm)
			list = createMelodyList();
		else if (d instanceof List)
			// возвращаемся в главное меню
			list = share.createMainMenu();
		else {
			Melody.stop();
			list = createMelodyList();
		}
		showScreen(list);
	}
	
	/** Обрабатывает выбор записи для редактирования. */
	private void editMelody(Displayable d) throws RecordStoreException {
		FileEntry entry = selectedEntry((List)d);
		ResourceForm aForm = createAddForm();
		aForm.setResource(entry);
		showScreen(aForm);
	}
	
	/** Отображает форму создания нового ресурса. */
	private void newMelody() {
		// создаем пустую структуру
		FileEntry entry = new FileEntry(0, "n/a", "n/a", 2002, 0, "");
		ResourceForm aForm = createAddForm();
		aForm.setResource(entry);
		showScreen(aForm);
	}
	
	/** Сохраняет данные о записи. */
	private void saveMelody(ResourceForm form) throws RecordStoreException {
		try {
			// If getResource throws InvalidInputException, nothing is saved and a warning replaces
			// the form.
			FileEntry entry = form.getResource();
			ResourceDataStore.saveData(entry, entry.id);
			List list = createMelodyList();
			showScreen(list);
		} catch (InvalidInputException ex) {
			Alert alert = UiCommands.createWarning("Incorrect field");
			share.setScreen(alert);
		}
	}
	
	/** Удаляет выбранную запись. */
	private void deleteMelody(List list) throws RecordStoreException {	
		// Deletes by the id at the selected position, then reloads the table so positions match
		// the shortened list.
		int selected =  list.getSelectedIndex();
		ResourceDataStore.deleteData(index.ids[selected]);
		List aList = createMelodyList();
		showScreen(aList);
	}
	
	/** Проигрывает мелодию. */
	private void playMelody(List list) throws RecordStoreException {
		FileEntry entry = selectedEntry(list);
		try {
			// The file is loaded and turned into a Melody before any screen change, so on failure
			// the list and its index stay as they were and only a warning is shown.
			Melody melody = MidiPlayerFactory.load(entry.path).createMelody();
			Form form = new Form("Melody");
			form.addCommand(UiCommands.BACK);
			form.setCommandListener(this);
			showScreen(form);
			// Playback starts only after the play form is shown; that form's BACK command leads to
			// goBack, which calls Melody.stop.
			melody.play();
		} catch(Exception ex) {
			Alert alert = UiCommands.createWarning("Invalid midi file");
			share.setScreen(alert);
		}
	}
}
