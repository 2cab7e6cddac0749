/*
 * Runs the settings screens: a top list that switches the connection and opens the own-peer form,
 * the peer list or the protocols form. One listener serves every screen, so the mode field records
 * which screen was built last and decides what Back, Select and Save mean. Each create method sets
 * mode while it builds its screen, which keeps mode matched to the screen that is then shown. Peer
 * changes are saved to the settings store and, while connected, copied into the connection's page
 * table. Connecting or disconnecting runs on a separate thread behind a wait form.
 */
package app.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

import app.cache.page.PageEntry;
import app.cache.page.PageTable;
import app.share.Settings;
import app.store.ResourceIndex;
import app.store.SettingsStore;
import app.transport.HttpTransport;
import app.transport.SmsTransport;
import melody.MelodyShare;

public class SettingsMenu implements CommandListener, Runnable {

    private MelodyShare share;
    // Current screen: 0 settings list, 1 peer list, 2 own peer, 3 peer edit, 4 protocols
    private int mode;
    /**
     * Store record id of the peer being edited, handed to savePeer; openNewPeer sets it to 0.
     */
    private int editedPeerId;
    private WaitForm waitForm;



    public SettingsMenu(MelodyShare share) {
        this.share = share;
    }

    private List createSettingsList() {
        final String[] items = {"Own Peer", "Peer List", "Protocols"};
        List settingsList = new List("Settings", List.IMPLICIT, items, null);
        // Putting the connection item at position 0 moves the fixed items to positions 1 to 3,
        // which handleSelect relies on.
        settingsList.insert(0, connectionLabel(), null);
        settingsList.addCommand(UiCommands.BACK);
        settingsList.setCommandListener(this);
        this.mode = 0;
        return settingsList;
    }

    private String connectionLabel() {
        // The label is read only when the list is built, which is why run rebuilds the list after
        // switching.
        return share.getMessenger().isConnected() ? "Disconnect" : "Connect";
    }

    private PeerForm createPeerForm(boolean ownPeer) {
        PeerForm form = new PeerForm(ownPeer);
        form.addCommand(UiCommands.SAVE);
        form.addCommand(UiCommands.BACK_MAIN);
        form.setCommandListener(this);
        // mode 2 makes save store the entry as the own peer; mode 3 stores it as a listed peer.
        this.mode = ownPeer ? 2 : 3;
        return form;
    }

    private PeerForm createOwnPeerForm() {
        PageEntry ownPeer = null;
        try {
            ownPeer = SettingsStore.loadOwnPeer();
        } catch (RecordStoreException rse) {
            // no own peer stored yet, show an empty form
        }
        PeerForm form = createPeerForm(true);
        // With no stored entry the form stays empty and its remembered id stays -1, so a save
        // counts as a changed id.
        if (ownPeer != null) {
            form.setPeer(ownPeer);
        }
        return form;
    }

    private RecipientList createPeerList() throws RecordStoreException {
        ResourceIndex index = SettingsStore.loadPeerList();
        RecipientList peerList = new RecipientList("Peer List", List.IMPLICIT, index);
        peerList.addCommand(UiCommands.NEW);
        peerList.addCommand(UiCommands.BACK_MAIN);
        // Remove is offered only when the list has at least one peer.
        if (peerList.size() > 0) {
            peerList.addCommand(UiCommands.REMOVE);
        }
        peerList.setCommandListener(this);
        this.mode = 1;
        return peerList;
    }

    private Form createProtocolsForm() {
        Settings settings = share.getMessenger();
        Form f = new Form("Protocols", null);
        ChoiceGroup cg = new ChoiceGroup("Listen to", ChoiceGroup.MULTIPLE);
        cg.append("HTTP", null);
        cg.append("SMS", null);
        cg.append("use Internal", null);
        // The first group's three boxes map, in order, to listenHttp, listenSms and
        // SmsTransport.internalMode. applyProtocols reads them back at the same indexes.
        cg.setSelectedIndex(0, settings.listenHttp);
        cg.setSelectedIndex(1, settings.listenSms);
        cg.setSelectedIndex(2, SmsTransport.internalMode);
        f.append(cg);
        // The proxy field shows the current relayHost.
        TextField tf = new TextField("http_proxy", HttpTransport.relayHost, 20, TextField.ANY);
        f.append(tf);
        // The form shows whole seconds. For example, a pollDelayMs of 15000 shows as 15 and is saved
        // back as 15000.
        tf = new TextField("Http delay, sec:", String.valueOf(HttpTransport.pollDelayMs / 1000), 10, TextField.NUMERIC);
        f.append(tf);
        // Item order is fixed: 0 listen group, 1 proxy, 2 delay, 3 this SMS group; applyProtocols
        // reads the items back by these positions.
        cg = new ChoiceGroup("Use SMS to", ChoiceGroup.MULTIPLE);
        cg.append("send text", null);
        cg.append("send query", null);
        cg.append("send melody", null);
        cg.setSelectedIndex(0, settings.smsForText);
        cg.setSelectedIndex(1, settings.smsForQuery);
        cg.setSelectedIndex(2, settings.smsForMelody);
        f.append(cg);
        f.addCommand(UiCommands.BACK_MAIN);
        f.addCommand(UiCommands.SAVE);
        f.setCommandListener(this);
        this.mode = 4;
        return f;
    }

    public final void showSettings() {
        Displayable display = createSettingsList();
        showScreen(display);
    }

    public final void showOwnPeer() {
        Displayable display = createOwnPeerForm();
        showScreen(display);
    }

    private void showScreen(Displayable display) {
        share.setScreen(display);
    }


    public final void commandAction(Command c, Displayable dsp) {
        try {
            // Both back commands act the same; where they lead depends only on mode.
            if (c == UiCommands.BACK || c == UiCommands.BACK_MAIN) {
                goBack();
            } else if (c == List.SELECT_COMMAND) {
                handleSelect(dsp);
            } else if (c == UiCommands.NEW) {
                openNewPeer();
            } else if (c == UiCommands.REMOVE) {
                removePeer(dsp);
            } else if (c == UiCommands.SAVE) {
                save(dsp);
            }
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
            share.setScreen(UiCommands.createWarning("RecordStore error"));
        }
    }

    private void goBack() throws RecordStoreException {
        Displayable display;
        // Own peer, peer list and protocols go back to settings; a peer edit goes back to the peer
        // list; the settings list goes back to the main menu.
        if (mode == 2 || mode == 1 || mode == 4) {
            display = createSettingsList();
        } else if (mode == 3) {
            display = createPeerList();
        } else {
            display = share.createMainMenu();
        }
        showScreen(display);
    }

    private void handleSelect(Displayable display) throws RecordStoreException {
        if (mode == 0) {
            List list = (List) display;
            int index = list.getSelectedIndex();
            // Position 0 is the Connect/Disconnect item, which starts the background switch
            // instead of opening a screen.
            if (index == 0) {
                startConnection();
                return;
            }
            if (index == 1) {
                display = createOwnPeerForm();
            } else if (index == 2) {
                display = createPeerList();
            } else if (index == 3) {
                display = createProtocolsForm();
            } else {
                return;
            }
            showScreen(display);
        } else if (mode == 1) {
            // In the peer list, choosing a peer opens it for editing.
            openEditPeer(display);
        }
    }

    private void startConnection() {
        waitForm = new WaitForm();
        share.setScreen(waitForm);
        new Thread(this).start();
    }

    private void openNewPeer() {
        PeerForm peerForm = createPeerForm(false);
        // savePeer gets 0 as the record id for a peer entered through New.
        this.editedPeerId = 0;
        showScreen(peerForm);
    }

    private void openEditPeer(Displayable display) throws RecordStoreException {
        RecipientList list = (RecipientList) display;
        PageEntry peer = list.getSelectedPeer();
        // The store record id comes from the list's index and is separate from the peer's page id.
        this.editedPeerId = list.selectedPeerId();
        PeerForm form = createPeerForm(false);
        form.setPeer(peer);
        showScreen(form);
    }

    private void removePeer(Displayable display) throws RecordStoreException {
        RecipientList list = (RecipientList) display;
        // Two ids are needed: the record id to delete from the store and the page id to remove
        // from the live page table.
        int peerId = list.selectedPeerId();
        // The peer is loaded before deletePeer removes it from the store, to find its page id.
        int peerUin = list.getSelectedPeer().getPageId();
        SettingsStore.deletePeer(peerId);
        Settings settings = share.getMessenger();
        if (settings.isConnected()) {
            PageTable pageTable = settings.getConnection().getPages();
            pageTable.removePage(peerUin);
        }
        display = createPeerList();
        showScreen(display);
    }

    private void save(Displayable display) throws RecordStoreException {
        Displayable next;
        // The protocols form is not a PeerForm, so it is handled before the cast below.
        if (mode == 4) {
            Form f = (Form) display;
            applyProtocols(f);
            return;
        }
        PeerForm form = (PeerForm) display;
        // The id remembered from setPeer, or -1 for a new form; getPeer does not change it.
        int beforeUin = form.getPeerUin();
        PageEntry peer = null;

        try {
            peer = form.getPeer();
        } catch (InvalidInputException iie) {
            Alert a = UiCommands.createWarning("Fill some fields or check them");
            share.setScreen(a);
            return;
        }

        if (mode == 2) {
            SettingsStore.saveOwnPeer(peer);
            Settings settings = share.getMessenger();
            // When the own id changes while connected, the messenger is disconnected and connected
            // again.
            if (beforeUin != peer.getPageId() && settings.isConnected()) {
                settings.disconnect();
                settings.connect();
            }
            next = createSettingsList();
        } else {
            SettingsStore.savePeer(peer, editedPeerId);
            Settings settings = share.getMessenger();
            // For example, if an edited peer's phone changed, the two ids differ, so the old page
            // is removed and the new entry added; a new peer has beforeUin -1, so it is only
            // added.
            if (beforeUin != peer.getPageId()) {
                if (settings.isConnected()) {
                    PageTable pageTable = settings.getConnection().getPages();
                    if (beforeUin != -1) {
                        pageTable.removePage(beforeUin);
                    }
                    pageTable.addPage(peer);
                }
            }
            next = createPeerList();
        }
        showScreen(next);
    }

    private void applyProtocols(Form f) throws RecordStoreException {
        Settings settings = share.getMessenger();
        // Listen flags are written before the proxy and delay checks, so a warning below leaves
        // them changed in memory while saveSettings is not reached.
        ChoiceGroup cg = (ChoiceGroup) f.get(0);
        settings.listenHttp = cg.isSelected(0);
        settings.listenSms = cg.isSelected(1);
        SmsTransport.internalMode = cg.isSelected(2);
        TextField tf = (TextField) f.get(1);
        String http_proxy = tf.getString();
        // An empty proxy clears relayHost; a non-empty one must contain ':' to be accepted.
        if (http_proxy != null && http_proxy.length() != 0) {
            int index = http_proxy.indexOf(':');
            if (index == -1) {
                Alert a = UiCommands.createWarning("Proxy format is\nhost:port");
                share.setScreen(a);
                return;
            }
            HttpTransport.relayHost = http_proxy;
        } else {
            HttpTransport.relayHost = null;
        }
        tf = (TextField) f.get(2);
        try {
            int sec = Integer.parseInt(tf.getString());
            // Seconds are turned back into milliseconds; for example, 15 becomes 15000.
            HttpTransport.pollDelayMs = sec * 1000;
        } catch (NumberFormatException nfe) {
            Alert a = UiCommands.createWarning("Invalid delay");
            share.setScreen(a);
            return;
        }
        cg = (ChoiceGroup) f.get(3);
        settings.smsForText = cg.isSelected(0);
        settings.smsForQuery = cg.isSelected(1);
        settings.smsForMelody = cg.isSelected(2);
        SettingsStore.saveSettings(settings);
        Displayable display = createSettingsList();
        showScreen(display);
    }

    public final void run() {
        try {
            Settings settings = share.getMessenger();
            // Switches to whichever state is not the current one.
            if (settings.isConnected()) {
                settings.disconnect();
            } else {
                settings.connect();
            }
        } catch (RecordStoreException rse) {
            System.out.println("Can`t initNetController");
            rse.printStackTrace();
        } finally {
            // Rebuilding the list refreshes the Connect/Disconnect label and resets mode to 0.
            Displayable menu = createSettingsList();
            showScreen(menu);
            waitForm.stop();
            waitForm = null;
        }
    }
}
