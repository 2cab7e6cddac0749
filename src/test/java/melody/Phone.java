package melody;

import static org.junit.Assert.assertEquals;

import app.ui.UiCommands;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Drives the MIDlet running in MicroEmulator as the phone's keys do.
 */
public class Phone {

    public static void start(String... args) {
        String[] all = new String[args.length + 2];
        all[0] = "--usesystemclassloader";
        System.arraycopy(args, 0, all, 1, args.length);
        all[all.length - 1] = "melody.MelodyShare";
        org.microemu.app.Headless.main(all);
    }

    /** Starts the phone of that id with an empty store. */
    public static void startEmpty(String id) {
        delete(new java.io.File(System.getProperty("user.home"), ".microemulator/" + id));
        start("--id", id, "--rms", "file");
    }

    public static void delete(java.io.File file) {
        java.io.File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            delete(children[i]);
        file.delete();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the screen of that title shows, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Displayable> T waitFor(String title) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d != null && title.equals(d.getTitle()))
                return (T) d;
            sleep(50);
        }
        assertEquals(title, current() == null ? null : current().getTitle());
        return null;
    }

    public static void press(Command command) {
        display().commandAction(command, current());
    }

    public static void select(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, list);
    }

    public static void fill(Form form, String... texts) {
        for (int i = 0; i < texts.length; i++)
            if (texts[i] != null)
                ((TextField) form.get(i)).setString(texts[i]);
    }

    /** From the first start: the own peer saved, ends on the settings list. */
    public static void setupOwnPeer(String name, String phone, String gate) {
        fill(waitFor("Setup own peer"), name, phone, gate);
        press(UiCommands.SAVE);
        waitFor("Settings");
    }

    /** From the settings list, back to it. */
    public static void addPeer(String name, String phone, String gate) {
        select(2);
        waitFor("Peer List");
        press(UiCommands.NEW);
        fill(waitFor("Edit peer"), name, phone, gate);
        press(UiCommands.SAVE);
        waitFor("Peer List");
        press(UiCommands.BACK_MAIN);
        waitFor("Settings");
    }

    /** From the settings list, back to it: the poll delay and the boxes of "Use SMS to". */
    public static void setProtocols(String delay, boolean listenSms, boolean smsText, boolean smsQuery, boolean smsMelody) {
        select(3);
        Form form = waitFor("Protocols");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, listenSms);
        ((TextField) form.get(2)).setString(delay);
        ChoiceGroup sms = (ChoiceGroup) form.get(3);
        sms.setSelectedFlags(new boolean[] {smsText, smsQuery, smsMelody});
        press(UiCommands.SAVE);
        waitFor("Settings");
    }

    /** From the settings list, back to it. */
    public static void addMelody(String file, String title, String artist, String year) {
        press(UiCommands.BACK);
        waitFor("Melody Share");
        select(1);
        waitFor("Melodies");
        press(UiCommands.NEW);
        fill(waitFor("Resource"), file, title, artist, year);
        press(UiCommands.SAVE);
        waitFor("Melodies");
        press(UiCommands.BACK_MAIN);
        waitFor("Melody Share");
        select(0);
        waitFor("Settings");
    }

    /** From the settings list: Connect or Disconnect, back to it. */
    public static void toggleConnection(String nowShown) {
        select(0);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d instanceof List && ((List) d).size() > 0 && nowShown.equals(((List) d).getString(0)))
                return;
            sleep(50);
        }
        throw new AssertionError("not " + nowShown);
    }

    /**
     * Reads a record store that the phone may be writing: the host's file store can then be read
     * half written, and the read is tried again.
     */
    public static <T> T read(Callable<T> read) throws Exception {
        for (int i = 1; ; i++) {
            try {
                return read.call();
            } catch (Exception e) {
                if (i == 10)
                    throw e;
                sleep(50);
            }
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
