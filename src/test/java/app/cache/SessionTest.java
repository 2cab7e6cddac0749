package app.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import app.cache.page.PageEntry;
import app.job.MessageJob;
import app.message.CacheRecord;
import app.serial.StateSerializer;
import app.share.FileEntry;
import app.share.Settings;
import app.store.ResourceDataStore;
import app.store.ResourceFileStore;
import app.store.ResourceLinkStore;
import app.ui.QueryForm;
import app.ui.UiCommands;
import gate.HttpGate;
import melody.MelodyShare;
import melody.Phone;
import melody.PeerPhone;
import packet.FileChunkPacket;

/** Phone A runs here, phone B in its own JVM; both connected through the gate over HTTP. */
public class SessionTest {

    static HttpGate gate;
    static PeerPhone bob;
    static File filesA = new File("target/phones/sessionA");
    static byte[] song = new byte[250];
    /** What phone A prints, the stand-ins' vibrator and tone among it. */
    static ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeClass
    public static void startPhones() throws Exception {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                printed.write(b);
            }
        }, true));
        gate = new HttpGate(0);
        String address = "localhost:" + gate.getPort();
        File filesB = new File("target/phones/sessionB");
        Phone.delete(filesA);
        Phone.delete(filesB);
        filesA.mkdirs();
        filesB.mkdirs();
        for (int i = 0; i < song.length; i++)
            song[i] = (byte) i;
        Files.write(new File(filesB, "song.mid").toPath(), song);
        Phone.delete(new File(System.getProperty("user.home"), ".microemulator/sessionB"));
        bob = new PeerPhone(new File(System.getProperty("user.home")), filesB,
                "sessionB", "Bob", "+49222", address, "Anna", "+49111", address, "song.mid", "false");

        System.setProperty("siemens.files", filesA.getPath());
        Phone.startEmpty("sessionA");
        Phone.setupOwnPeer("Anna", "+49111", address);
        Phone.addPeer("Bob", "+49222", address);
        Phone.setProtocols("1", false, false, false, false);
        Phone.toggleConnection("Disconnect");
        Phone.press(UiCommands.BACK);
        Phone.waitFor("Melody Share");
    }

    @AfterClass
    public static void stopPhones() {
        bob.stop();
        gate.stop();
    }

    static CacheManager session() {
        return ((MelodyShare) MIDletBridge.getCurrentMIDlet()).getMessenger().getConnection();
    }

    @Test
    public void connectOffersSendMessageAndDisconnectStopsTheSession() {
        List menu = (List) Phone.current();
        assertEquals("Send Message", menu.getString(3));
        Phone.select(0);
        Phone.waitFor("Settings");
        Phone.toggleConnection("Connect");
        assertEquals(null, session());
        Phone.press(UiCommands.BACK);
        assertEquals(3, ((List) Phone.waitFor("Melody Share")).size());
        Phone.select(0);
        Phone.waitFor("Settings");
        Phone.toggleConnection("Disconnect");
        Phone.press(UiCommands.BACK);
        Phone.waitFor("Melody Share");
    }

    @Test
    public void messageIsShownOnThePeerAndNeedsARecipient() {
        Phone.select(3);
        TextBox box = Phone.waitFor("Message");
        box.setString("hello bob");
        Phone.press(UiCommands.NEXT);
        List recipients = Phone.waitFor("Recipients");
        Phone.press(UiCommands.SEND);
        assertEquals("Select recipients", ((Alert) Phone.waitFor("Warning")).getString());

        recipients.setSelectedIndex(0, true);
        Phone.display().commandAction(UiCommands.SEND, recipients);
        Phone.waitFor("Melody Share");
        bob.waitForLine("SCREEN Message received | Name: Anna Text: hello bob");
        Phone.sleep(500);
        assertNull(bob.printed("Vibrator"));
        assertNull(bob.printed("Sound tone"));
    }

    /** Sends a query from the query list and waits for the answers; returns its id. */
    public static int findMelody(String title, String artist) throws Exception {
        int before = ResourceLinkStore.loadQueryTable().ids.length;
        Phone.press(UiCommands.NEW);
        Phone.fill(Phone.waitFor("Query"), title, artist);
        Phone.press(UiCommands.NEXT);
        Phone.waitFor("Recipients");
        ((List) Phone.current()).setSelectedIndex(0, true);
        Phone.press(UiCommands.SEND);
        long end = System.currentTimeMillis() + 20000;
        while (Phone.read(() -> ResourceLinkStore.loadQueryTable()).ids.length == before && System.currentTimeMillis() < end)
            Phone.sleep(50);
        int id = Phone.read(() -> ResourceLinkStore.loadQuery(ResourceLinkStore.loadQueryTable().ids[before])).id;
        while (Phone.read(() -> ResourceLinkStore.loadResourceLinks(id)).ids.length == 0 && System.currentTimeMillis() < end)
            Phone.sleep(50);
        Phone.waitFor("Query list");
        return id;
    }

    @Test
    public void foundMelodyIsListedAndReceivedAsTheSameFile() throws Exception {
        Phone.select(2);
        Phone.waitFor("Query list");
        Phone.press(UiCommands.NEW);
        Form empty = Phone.waitFor("Query");
        Phone.press(UiCommands.NEXT);
        assertEquals("Fill some fields or check them", ((Alert) Phone.waitFor("Warning")).getString());
        Phone.display().commandAction(UiCommands.BACK_MAIN, empty);
        Phone.waitFor("Query list");

        printed.reset();
        findMelody("Song*", null);
        long end = System.currentTimeMillis() + 5000;
        while (!printed.toString().contains("Sound tone 1000 Hz") && System.currentTimeMillis() < end)
            Phone.sleep(50);
        assertTrue(printed.toString().contains("Vibrator 1000 ms\nSound tone 1000 Hz, 1000 ms"));
        List queries = (List) Phone.current();
        queries.setSelectedIndex(queries.size() - 1, true);
        Phone.press(UiCommands.RESULTS);
        List found = Phone.waitFor("Found resources");
        assertEquals(1, found.size());
        Phone.select(0);
        Form resource = Phone.waitFor("Resource");
        assertEquals("Peer: Bob\nTitle: Song B\nArtist: Bee\nFile: song.mid\nYear: 2001\nSize: 250",
                ((StringItem) resource.get(0)).getText());
        Phone.press(UiCommands.RECEIVE);
        Phone.waitFor("Query list");

        File received = new File(filesA, "song.mid");
        end = System.currentTimeMillis() + 20000;
        while (!Arrays.asList(Phone.read(() -> ResourceDataStore.loadDataTable()).names).contains("song.mid") && System.currentTimeMillis() < end)
            Phone.sleep(50);
        assertTrue(Arrays.asList(ResourceDataStore.loadDataTable().names).contains("song.mid"));
        assertArrayEquals(song, Files.readAllBytes(received.toPath()));
        Phone.press(UiCommands.BACK_MAIN);
        Phone.waitFor("Melody Share");
    }

    @Test
    public void queryIsShownResentForEditingAndRemovedWithItsResults() throws Exception {
        Phone.select(2);
        Phone.waitFor("Query list");
        int id = findMelody(null, "Bee");
        List queries = (List) Phone.current();
        int row = queries.size() - 1;
        queries.setSelectedIndex(row, true);
        Phone.select(row);
        Form shown = Phone.waitFor("Query");
        assertEquals("Artist: Bee", ((StringItem) shown.get(0)).getText());
        Phone.press(UiCommands.RESEND);
        long end = System.currentTimeMillis() + 5000;
        while (!(Phone.current() instanceof QueryForm) && System.currentTimeMillis() < end)
            Phone.sleep(50);
        QueryForm edit = (QueryForm) Phone.current();
        assertEquals("Bee", ((javax.microedition.lcdui.TextField) edit.get(1)).getString());
        Phone.press(UiCommands.BACK_MAIN);
        queries = Phone.waitFor("Query list");

        int count = queries.size();
        queries.setSelectedIndex(row, true);
        Phone.press(UiCommands.REMOVE);
        end = System.currentTimeMillis() + 5000;
        while (Phone.read(() -> ResourceLinkStore.loadQueryTable()).ids.length == count && System.currentTimeMillis() < end)
            Phone.sleep(50);
        assertEquals(count - 1, ((List) Phone.waitFor("Query list")).size());
        assertEquals(0, ResourceLinkStore.loadResourceLinks(id).ids.length);
        Phone.press(UiCommands.BACK_MAIN);
        Phone.waitFor("Melody Share");
    }

    static PageEntry peer(int pageId, String name) {
        PageEntry peer = new PageEntry(pageId);
        peer.putString("name", name);
        return peer;
    }

    @Test
    public void recordGoesThroughTheSerializerAndBack() throws Exception {
        StateSerializer serializer = StateSerializer.forPeer(new CacheManager(peer(7, "me")));
        FileChunkPacket chunk = new FileChunkPacket();
        chunk.transferId = 3;
        chunk.chunkCount = 2;
        chunk.chunkIndex = 1;
        chunk.data = new byte[] {9, 8, 7};
        CacheRecord record = serializer.deserialize(serializer.serialize(new CacheRecord(chunk, 7, peer(5, "Eve"))));

        FileChunkPacket read = (FileChunkPacket) record.getPayload();
        assertEquals(7, record.getTargetId());
        assertEquals("Eve", record.getSender().getString("name"));
        assertEquals(5, record.getSender().getPageId());
        assertEquals(3, read.transferId);
        assertEquals(2, read.chunkCount);
        assertEquals(1, read.chunkIndex);
        assertArrayEquals(chunk.data, read.data);
    }

    @Test
    public void onlyRecordsForTheOwnOrTheDefaultIdAreHandedOn() {
        CacheManager session = new CacheManager(peer(7, "me"));
        Vector<CacheBinding> received = new Vector<>();
        session.addListener(MessageJob.class.getName(), received::add);
        StateSerializer serializer = StateSerializer.forPeer(session);

        session.receive(serializer.serialize(new CacheRecord(new MessageJob("other"), 8, peer(5, "Eve"))));
        assertTrue(received.isEmpty());
        session.receive(serializer.serialize(new CacheRecord(new MessageJob("own"), 7, peer(5, "Eve"))));
        session.receive(serializer.serialize(new CacheRecord(new MessageJob("any"), PageEntry.defaultId, peer(5, "Eve"))));
        assertEquals(2, received.size());
        assertEquals("own", ((MessageJob) received.get(0).getPayload()).text);
        assertEquals("any", ((MessageJob) received.get(1).getPayload()).text);
        assertEquals("Eve", received.get(1).getSender().getString("name"));
    }

    /** Also: a leftover data record is not taken for a chunk; a file that cannot be written is not listed. */
    @Test
    public void chunksArrivingOutOfOrderAreWrittenInOrder() throws Exception {
        RecordStore leftover = RecordStore.openRecordStore("chankData", true);
        leftover.addRecord(new byte[] {42}, 0, 1);
        leftover.closeRecordStore();
        new File(filesA, "folder.mid").mkdirs();
        ResourceLinkStore.saveResourceLink(78, new FileEntry(1, "Parts", "X", 2000, 6, "folder.mid"), peer(5, "Eve"));
        ResourceLinkStore.saveResourceLink(77, new FileEntry(1, "Parts", "X", 2000, 6, "parts.mid"), peer(5, "Eve"));
        int[] transfers = {ResourceFileStore.allocateResourceId(ResourceLinkStore.loadResourceLinks(78).ids[0]),
            ResourceFileStore.allocateResourceId(ResourceLinkStore.loadResourceLinks(77).ids[0])};
        CacheManager session = session();
        StateSerializer serializer = StateSerializer.forPeer(session);
        int[] order = {2, 0, 1};
        for (int transfer : transfers)
            for (int i = 0; i < order.length; i++) {
                FileChunkPacket chunk = new FileChunkPacket();
                chunk.transferId = transfer;
                chunk.chunkCount = 3;
                chunk.chunkIndex = order[i];
                chunk.data = new byte[] {(byte) (2 * order[i]), (byte) (2 * order[i] + 1)};
                session.receive(serializer.serialize(new CacheRecord(chunk, session.getRoot().getPageId(), peer(5, "Eve"))));
            }
        File parts = new File(filesA, "parts.mid");
        long end = System.currentTimeMillis() + 10000;
        while (parts.length() < 6 && System.currentTimeMillis() < end)
            Phone.sleep(50);
        Phone.sleep(200);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5}, Files.readAllBytes(parts.toPath()));
        assertFalse(Arrays.asList(ResourceDataStore.loadDataTable().names).contains("folder.mid"));
    }
}
