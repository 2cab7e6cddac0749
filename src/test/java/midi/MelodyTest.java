package midi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.share.FileEntry;
import app.store.ResourceDataStore;
import app.store.ResourceIndex;
import app.ui.UiCommands;
import melody.Phone;

public class MelodyTest {

    static File files = new File("target/phones/melody");
    // 60 bpm; note 60 for half a beat, a pause, note 62 for a beat; running status throughout
    static byte[] tune = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 25,
        0, (byte) 0xFF, 0x51, 3, 0x0F, 0x42, 0x40,
        0, (byte) 0x90, 60, 100,
        48, 60, 0,
        48, 62, 100,
        96, (byte) 0x80, 62, 64,
        0, (byte) 0xFF, 0x2F, 0};

    @BeforeClass
    public static void start() throws Exception {
        Phone.delete(files);
        files.mkdirs();
        Files.write(new File(files, "tune.mid").toPath(), tune);
        Files.write(new File(files, "text.mid").toPath(), "not a melody".getBytes());
        Files.write(new File(files, "cut.mid").toPath(), Arrays.copyOf(tune, tune.length - 6));
        System.setProperty("siemens.files", files.getPath());
        Phone.startEmpty("melody");
        Phone.setupOwnPeer("Anna", "+4912345", "localhost:1");
        Phone.press(UiCommands.BACK);
        Phone.waitFor("Melody Share");
        Phone.select(1);
        Phone.waitFor("Melodies");
    }

    @Before
    public void emptyList() throws Exception {
        ResourceIndex index = ResourceDataStore.loadDataTable();
        for (int i = 0; i < index.ids.length; i++)
            ResourceDataStore.deleteData(index.ids[i]);
        Phone.press(UiCommands.BACK_MAIN);
        Phone.waitFor("Melody Share");
        Phone.select(1);
        Phone.waitFor("Melodies");
    }

    static Form newEntry(String file, String year) {
        Phone.press(UiCommands.NEW);
        Form form = Phone.waitFor("Resource");
        Phone.fill(form, file, "Tune", "Me", year);
        Phone.press(UiCommands.SAVE);
        return form;
    }

    static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void newEntryIsListedWithTheSizeOfItsFileAndBadFieldsWarn() throws Exception {
        newEntry("tune.mid", "1999");
        List list = Phone.waitFor("Melodies");
        assertEquals("tune.mid", list.getString(0));
        FileEntry entry = ResourceDataStore.loadData(ResourceDataStore.loadDataTable().ids[0]);
        assertEquals(tune.length, entry.size);
        assertEquals(1999, entry.year);

        for (String[] bad : new String[][] {{"tune.mid", ""}, {"none.mid", "2000"}}) {
            Form form = newEntry(bad[0], bad[1]);
            assertEquals("Incorrect field", ((Alert) Phone.waitFor("Warning")).getString());
            Phone.display().commandAction(UiCommands.BACK_MAIN, form);
            Phone.waitFor("Melodies");
        }
        assertEquals(1, ResourceDataStore.loadDataTable().ids.length);
    }

    @Test
    public void selectedEntryIsEditedInPlaceAndRemoved() throws Exception {
        newEntry("tune.mid", "1999");
        Phone.waitFor("Melodies");
        int id = ResourceDataStore.loadDataTable().ids[0];
        Phone.select(0);
        Form form = Phone.waitFor("Resource");
        assertEquals("Tune", ((TextField) form.get(1)).getString());
        assertEquals(String.valueOf(tune.length), ((StringItem) form.get(4)).getText());
        Phone.fill(form, null, "Tune 2");
        Phone.press(UiCommands.SAVE);
        Phone.waitFor("Melodies");
        assertEquals(id, ResourceDataStore.loadDataTable().ids[0]);
        assertEquals("Tune 2", ResourceDataStore.loadData(id).name);

        Phone.press(UiCommands.REMOVE);
        Phone.sleep(300);
        assertEquals(0, ((List) Phone.waitFor("Melodies")).size());
        assertEquals(0, ResourceDataStore.loadDataTable().ids.length);
    }

    @Test
    public void receivedEntryWithANameLongerThanTheFieldOpens() throws Exception {
        // as a received "my_favourite_tune.md" is stored
        ResourceDataStore.saveData(new FileEntry(0, "Tune", "Me", 2001, 44, "my_favourite_tune.mid"), 0);
        Phone.press(UiCommands.BACK_MAIN);
        Phone.waitFor("Melody Share");
        Phone.select(1);
        Phone.waitFor("Melodies");
        Phone.select(0);
        assertEquals("my_favourite_tune.mid", ((TextField) ((Form) Phone.waitFor("Resource")).get(0)).getString());
        Phone.press(UiCommands.BACK_MAIN);
        Phone.waitFor("Melodies");
    }

    @Test
    public void playShowsTheMelodyOfTheFileAndBackStopsIt() throws Exception {
        newEntry("tune.mid", "1999");
        Phone.waitFor("Melodies");
        String played = printed(() -> {
            Phone.press(UiCommands.PLAY);
            Phone.waitFor("Melody");
        });
        assertTrue(played, played.contains("Melody play: 60/500 pause/500 62/1000"));
        assertTrue(printed(() -> {
            Phone.press(UiCommands.BACK);
            Phone.waitFor("Melodies");
        }).contains("Melody stop"));

        newEntry("text.mid", "1999");
        List list = Phone.waitFor("Melodies");
        list.setSelectedIndex(Arrays.asList(ResourceDataStore.loadDataTable().names).indexOf("text.mid"), true);
        Phone.press(UiCommands.PLAY);
        assertEquals("Invalid midi file", ((Alert) Phone.waitFor("Warning")).getString());
    }

    @Test
    public void parserRejectsAFileCutShort() throws Exception {
        try {
            MidiPlayerFactory.load("cut.mid");
            fail("a cut file was read");
        } catch (EOFException expected) {
            // the track is shorter than its header says
        }
    }
}
