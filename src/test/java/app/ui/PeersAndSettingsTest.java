package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import app.cache.page.PageEntry;
import app.network.NetworkId;
import app.share.Settings;
import app.store.RecordStoreHelper;
import app.store.ResourceIndex;
import app.store.ResourceLinkStore;
import app.store.SettingsStore;
import melody.MelodyShare;
import melody.Phone;

public class PeersAndSettingsTest {

    @BeforeClass
    public static void firstStart() {
        Phone.startEmpty("settings");
        Phone.setupOwnPeer("Anna", "+4912345", "localhost:1");
    }

    private static Settings settings() {
        return ((MelodyShare) org.microemu.MIDletBridge.getCurrentMIDlet()).getMessenger();
    }

    private static String text(Form form, int item) {
        return ((TextField) form.get(item)).getString();
    }

    private static void assertWarning(String text, Form form) {
        Alert alert = Phone.waitFor("Warning");
        assertEquals(text, alert.getString());
        Phone.display().commandAction(UiCommands.BACK_MAIN, form);
        Phone.waitFor("Settings");
    }

    @Test
    public void ownPeerIsStoredUnderTheHashOfItsDigitsAndShownAgain() throws Exception {
        Phone.select(1);
        Form form = Phone.waitFor("Setup own peer");
        assertEquals("Anna", text(form, 0));
        Phone.fill(form, "Anne", "+4912345", "localhost:2");
        Phone.press(UiCommands.SAVE);
        Phone.waitFor("Settings");

        PageEntry own = SettingsStore.loadOwnPeer();
        assertEquals("4912345".hashCode(), own.getPageId());
        assertEquals("Anne", own.getString("name"));
        assertEquals("localhost:2", own.getPage(Settings.HTTP_TRANSPORT_KEY).getString("gate"));
        Phone.select(1);
        form = Phone.waitFor("Setup own peer");
        assertEquals("+4912345", text(form, 1));
        assertEquals("localhost:2", text(form, 2));

        Phone.fill(form, null, "");
        Phone.press(UiCommands.SAVE);
        assertWarning("Fill some fields or check them", form);
        assertEquals("+4912345", SettingsStore.loadOwnPeer().getString("phone"));
    }

    @Test
    public void peerIsAddedEditedInItsRecordAndRemovedWhileConnected() throws Exception {
        Phone.addPeer("Bob", "+49222", "localhost:1");
        Phone.toggleConnection("Disconnect");
        Phone.select(2);
        Phone.waitFor("Peer List");
        int recordId = SettingsStore.loadPeerList().ids[0];
        Phone.select(0);
        Form form = Phone.waitFor("Edit peer");
        assertEquals("Bob", text(form, 0));
        assertEquals("+49222", text(form, 1));
        Phone.fill(form, null, "+49333");
        Phone.press(UiCommands.SAVE);
        List list = Phone.waitFor("Peer List");

        ResourceIndex index = SettingsStore.loadPeerList();
        assertEquals(1, index.ids.length);
        assertEquals(recordId, index.ids[0]);
        assertEquals("Bob", list.getString(0));
        Enumeration pages = settings().getConnection().getPages().elements();
        assertEquals("49333".hashCode(), ((PageEntry) pages.nextElement()).getPageId());
        assertFalse(pages.hasMoreElements());

        list.setSelectedIndex(0, true);
        Phone.press(UiCommands.REMOVE);
        Phone.sleep(300);
        list = Phone.waitFor("Peer List");
        assertEquals(0, list.size());
        assertTrue(settings().getConnection().getPages().isEmpty());
        Phone.press(UiCommands.BACK_MAIN);
        Phone.waitFor("Settings");
        Phone.toggleConnection("Connect");
        assertEquals(null, settings().getConnection());
    }

    @Test
    public void protocolsAreStoredAndShownAfterRestartAndBadValuesWarn() {
        Phone.select(3);
        Form form = Phone.waitFor("Protocols");
        assertEquals("15", text(form, 2));
        ((TextField) form.get(1)).setString("relay");
        Phone.press(UiCommands.SAVE);
        assertWarning("Proxy format is\nhost:port", form);
        Phone.select(3);
        form = Phone.waitFor("Protocols");
        ((TextField) form.get(2)).setString("");
        Phone.press(UiCommands.SAVE);
        assertWarning("Invalid delay", form);

        Phone.select(3);
        form = Phone.waitFor("Protocols");
        ((TextField) form.get(1)).setString("relay:8080");
        ((TextField) form.get(2)).setString("3");
        ((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
        Phone.press(UiCommands.SAVE);
        Phone.waitFor("Settings");

        Phone.start("--id", "settings", "--rms", "file");
        Phone.waitFor("Melody Share");
        Phone.select(0);
        Phone.waitFor("Settings");
        Phone.select(3);
        form = Phone.waitFor("Protocols");
        assertEquals("relay:8080", text(form, 1));
        assertEquals("3", text(form, 2));
        assertTrue(((ChoiceGroup) form.get(3)).isSelected(1));
        ((TextField) form.get(1)).setString("");
        Phone.press(UiCommands.SAVE);
        Phone.waitFor("Settings");
    }

    @Test
    public void backGoesOneLevelUp() {
        Phone.select(2);
        Phone.waitFor("Peer List");
        Phone.press(UiCommands.NEW);
        Phone.waitFor("Edit peer");
        Phone.press(UiCommands.BACK_MAIN);
        Phone.waitFor("Peer List");
        Phone.press(UiCommands.BACK_MAIN);
        Phone.waitFor("Settings");
        Phone.select(1);
        Phone.waitFor("Setup own peer");
        Phone.press(UiCommands.BACK_MAIN);
        Phone.waitFor("Settings");
        Phone.select(3);
        Phone.waitFor("Protocols");
        Phone.press(UiCommands.BACK_MAIN);
        Phone.waitFor("Settings");
        Phone.press(UiCommands.BACK);
        Phone.waitFor("Melody Share");
        Phone.select(0);
        Phone.waitFor("Settings");
    }

    @Test
    public void peerWithBothPagesComesBackFromItsRecordStore() throws Exception {
        PageEntry peer = new PageEntry(42);
        peer.putString("name", "Carl");
        NetworkId sms = new NetworkId();
        sms.putString("phone", "+49444");
        peer.addPage(Settings.SMS_TRANSPORT_KEY, sms);
        NetworkId http = new NetworkId();
        http.putString("gate", "gate:80");
        http.putInt("uin", 42);
        peer.addPage(Settings.HTTP_TRANSPORT_KEY, http);
        peer.setCurrentPage(Settings.SMS_TRANSPORT_KEY);
        int id = RecordStoreHelper.writeRecord("", peer, "resourcePeerTable", 0);

        PageEntry loaded = ResourceLinkStore.loadResourcePeer(id);
        assertEquals(42, loaded.getPageId());
        assertEquals("Carl", loaded.getString("name"));
        assertEquals("+49444", loaded.getPage(Settings.SMS_TRANSPORT_KEY).getString("phone"));
        assertEquals("gate:80", loaded.getPage(Settings.HTTP_TRANSPORT_KEY).getString("gate"));
        assertEquals(42, loaded.getPage(Settings.HTTP_TRANSPORT_KEY).getInt("uin"));
        java.io.ByteArrayOutputStream a = new java.io.ByteArrayOutputStream();
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        peer.save(new java.io.DataOutputStream(a));
        loaded.save(new java.io.DataOutputStream(b));
        // the current page is the last value saved
        assertArrayEquals(Arrays.copyOfRange(a.toByteArray(), a.size() - 8, a.size()),
                Arrays.copyOfRange(b.toByteArray(), b.size() - 8, b.size()));
    }
}
