package app.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.cache.CacheBinding;
import app.cache.CacheManager;
import app.cache.SessionTest;
import app.cache.page.PageEntry;
import app.job.MessageJob;
import app.network.NetworkId;
import app.share.Settings;
import app.store.ResourceLinkStore;
import app.ui.UiCommands;
import gate.HttpGate;
import melody.PeerPhone;
import melody.Phone;

/** Phone A runs here and listens to SMS; phone B in its own JVM; no gate runs for them. */
public class TransportTest {

    static PeerPhone bob;
    static String deadGate;
    static File filesA = new File("target/phones/smsA");

    @BeforeClass
    public static void startPhones() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            deadGate = "localhost:" + socket.getLocalPort();
        }
        File filesB = new File("target/phones/smsB");
        for (String f : new String[] {"target/phones/smsA", "target/phones/smsB", System.getProperty("sms.spool")})
            Phone.delete(new File(f));
        filesA.mkdirs();
        filesB.mkdirs();
        Files.write(new File(filesB, "song.mid").toPath(), new byte[] {1, 2, 3, 4, 5});
        Phone.delete(new File(System.getProperty("user.home"), ".microemulator/smsB"));
        bob = new PeerPhone(new File(System.getProperty("user.home")), filesB,
                "smsB", "Bob", "+49222", deadGate, "Anna", "+49111", deadGate, "song.mid", "true");

        System.setProperty("siemens.files", filesA.getPath());
        System.setProperty("sms.number", "+49111");
        Phone.startEmpty("smsA");
        Phone.setupOwnPeer("Anna", "+49111", deadGate);
        Phone.addPeer("Bob", "+49222", deadGate);
        Phone.setProtocols("1", true, true, true, true);
        Phone.toggleConnection("Disconnect");
    }

    @AfterClass
    public static void stopPhone() {
        bob.stop();
    }

    @Test
    public void messageSearchAndMelodyGoBySms() throws Exception {
        Phone.press(UiCommands.BACK);
        Phone.waitFor("Melody Share");
        Phone.select(3);
        ((TextBox) Phone.waitFor("Message")).setString("by sms");
        Phone.press(UiCommands.NEXT);
        ((List) Phone.waitFor("Recipients")).setSelectedIndex(0, true);
        Phone.press(UiCommands.SEND);
        Phone.waitFor("Melody Share");
        bob.waitForLine("SCREEN Message received | Name: Anna Text: by sms");

        Phone.select(2);
        Phone.waitFor("Query list");
        SessionTest.findMelody("Song B", null);
        Phone.press(UiCommands.RESULTS);
        Phone.waitFor("Found resources");
        Phone.select(0);
        Phone.waitFor("Resource");
        Phone.press(UiCommands.RECEIVE);
        File received = new File(filesA, "song.mid");
        long end = System.currentTimeMillis() + 20000;
        while (received.length() < 5 && System.currentTimeMillis() < end)
            Phone.sleep(50);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(received.toPath()));
        Phone.waitFor("Query list");
        Phone.press(UiCommands.BACK_MAIN);
        Phone.waitFor("Melody Share");
        Phone.select(0);
        Phone.waitFor("Settings");
    }

    @Test
    public void sendToAGateWhereNothingListensReturnsToTheScreen() throws Exception {
        Phone.setProtocols("1", true, false, false, false);
        Phone.press(UiCommands.BACK);
        Phone.waitFor("Melody Share");
        Phone.select(3);
        Phone.waitFor("Message");
        Phone.press(UiCommands.NEXT);
        ((List) Phone.waitFor("Recipients")).setSelectedIndex(0, true);
        Phone.press(UiCommands.SEND);
        assertEquals("Can`t send message", ((Alert) Phone.waitFor("Warning")).getString());
        Phone.press(Alert.DISMISS_COMMAND);
        Phone.waitFor("Melody Share");

        int queries = ResourceLinkStore.loadQueryTable().ids.length;
        Phone.select(2);
        Phone.waitFor("Query list");
        Phone.press(UiCommands.NEW);
        Phone.fill(Phone.waitFor("Query"), "Lost");
        Phone.press(UiCommands.NEXT);
        ((List) Phone.waitFor("Recipients")).setSelectedIndex(0, true);
        Phone.press(UiCommands.SEND);
        assertEquals("Can`t send packet", ((Alert) Phone.waitFor("Warning")).getString());
        Phone.press(Alert.DISMISS_COMMAND);
        Phone.waitFor("Query list");
        assertEquals(queries, ResourceLinkStore.loadQueryTable().ids.length);
        Phone.press(UiCommands.BACK_MAIN);
        Phone.waitFor("Melody Share");
        Phone.select(0);
        Phone.waitFor("Settings");
        Phone.setProtocols("1", true, true, true, true);
    }

    static PageEntry httpPeer(int uin, String gate) {
        PageEntry peer = new PageEntry(uin);
        NetworkId page = new NetworkId();
        page.putString("gate", gate);
        page.putInt("uin", uin);
        peer.addPage(Settings.HTTP_TRANSPORT_KEY, page);
        return peer;
    }

    static Vector<CacheBinding> listen(PageEntry peer) {
        CacheManager session = new CacheManager(peer);
        Vector<CacheBinding> received = new Vector<>();
        session.addListener(MessageJob.class.getName(), received::add);
        session.listen(Settings.HTTP_TRANSPORT_KEY);
        return received;
    }

    @Test
    public void httpRecordReachesTheListeningSessionOfItsUinThroughGateOrRelay() throws Exception {
        HttpGate gate = new HttpGate(0);
        String address = "localhost:" + gate.getPort();
        int delay = HttpTransport.pollDelayMs;
        HttpTransport.pollDelayMs = 100;
        try {
            Vector<CacheBinding> toB = listen(httpPeer(2, address));
            Vector<CacheBinding> toC = listen(httpPeer(3, address));
            new CacheManager(httpPeer(1, address)).send(new MessageJob("hi"), httpPeer(2, address), Settings.HTTP_TRANSPORT_KEY);
            long end = System.currentTimeMillis() + 5000;
            while (toB.isEmpty() && System.currentTimeMillis() < end)
                Phone.sleep(20);
            assertEquals("hi", ((MessageJob) toB.get(0).getPayload()).text);
            assertEquals(1, toB.get(0).getSender().getPageId());

            HttpTransport.relayHost = address;
            new CacheManager(httpPeer(1, deadGate)).send(new MessageJob("relayed"), httpPeer(3, deadGate), Settings.HTTP_TRANSPORT_KEY);
            HttpTransport.relayHost = null;
            while (toC.isEmpty() && System.currentTimeMillis() < end)
                Phone.sleep(20);
            assertEquals("relayed", ((MessageJob) toC.get(0).getPayload()).text);
            assertEquals(1, toB.size());
        } finally {
            HttpTransport.relayHost = null;
            HttpTransport.pollDelayMs = delay;
            gate.stop();
        }
        try {
            new CacheManager(httpPeer(1, deadGate)).send(new MessageJob("x"), httpPeer(2, deadGate), Settings.HTTP_TRANSPORT_KEY);
            throw new AssertionError("sent to a dead gate");
        } catch (IOException expected) {
            // the program's "Can`t send" path
        }
    }
}
