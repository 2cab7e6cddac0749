package melody;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * The second phone of a test, in its own JVM: set up through its screens, connected, then it
 * prints each new screen's title and text.
 * Arguments: id name phone gate peerName peerPhone peerGate melodyFile sms(true|false)
 */
public class PeerPhone {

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
