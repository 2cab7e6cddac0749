package melody;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * The second phone of a test, in a JVM of its own as the README starts a phone: set up through its
 * screens, connected, then it prints each new screen's title and text.
 */
public class PeerPhone {

    private final Process process;
    private final List<String> lines = new Vector<>();

    /**
     * Arguments: id name phone gate peerName peerPhone peerGate melodyFile sms(true|false); the
     * melody file must be in the files folder.
     */
    public PeerPhone(File home, File files, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home, "-Dsiemens.files=" + files, "-Dsms.number=" + args[2],
                "-Dsms.spool=" + System.getProperty("sms.spool"),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                PeerPhone.class.getName()));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; )
                    lines.add(line);
            } catch (Exception e) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        waitForLine("READY");
    }

    /** Waits for a printed line that starts with the text, and returns it. */
    public String waitForLine(String start) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            String line = printed(start);
            if (line != null)
                return line;
            Phone.sleep(50);
        }
        throw new AssertionError("no line " + start + " in " + lines);
    }

    /** The first printed line that starts with the text, or null. */
    public String printed(String start) {
        for (String line : lines.toArray(new String[0]))
            if (line.startsWith(start))
                return line;
        return null;
    }

    public void stop() {
        process.destroy();
    }

    public static void main(String[] a) {
        boolean sms = Boolean.parseBoolean(a[8]);
        Phone.start("--id", a[0], "--rms", "file");
        Phone.setupOwnPeer(a[1], a[2], a[3]);
        Phone.addPeer(a[4], a[5], a[6]);
        Phone.setProtocols("1", sms, sms, sms, sms);
        Phone.addMelody(a[7], "Song B", "Bee", "2001");
        Phone.toggleConnection("Disconnect");
        System.out.println("READY");
        Displayable last = Phone.current();
        while (true) {
            Displayable d = Phone.current();
            if (d != last) {
                StringBuilder text = new StringBuilder("SCREEN " + d.getTitle());
                if (d instanceof Form)
                    for (int i = 0; i < ((Form) d).size(); i++)
                        if (((Form) d).get(i) instanceof StringItem)
                            text.append(" | ").append(((StringItem) ((Form) d).get(i)).getText());
                System.out.println(text.toString().replace('\n', ' '));
                last = d;
            }
            Phone.sleep(50);
        }
    }
}
