package melody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.ui.UiCommands;

public class StartTest {

    @Test
    public void firstStartAsksForOwnPeerThenRestartOpensMainMenuAndExitEnds() {
        Phone.startEmpty("start");
        Phone.setupOwnPeer("Anna", "+4912345", "localhost:1");
        List settings = (List) Phone.current();
        assertEquals("Connect", settings.getString(0));

        Phone.start("--id", "start", "--rms", "file");
        List menu = Phone.waitFor("Melody Share");
        assertEquals(3, menu.size());
        assertEquals("Settings", menu.getString(0));
        assertEquals("Melody List", menu.getString(1));
        assertEquals("Find melody", menu.getString(2));

        Phone.press(UiCommands.EXIT);
        Phone.sleep(500);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MelodyShare);
    }
}
