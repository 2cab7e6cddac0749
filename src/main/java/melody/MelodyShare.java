/*
 * Serves as the MIDlet entry point for a melody-sharing app. The constructor preloads a fixed set
 * of classes and creates the shared Settings object. The first startApp call picks the opening
 * screen, which is the main menu if an own peer is stored and the own peer form otherwise.
 * Main-menu selections reach commandAction, which hands control to a settings, melody, query or
 * message controller. Those controllers get this instance and use its screen and alert helpers.
 */
package melody;

import app.store.SettingsStore;

import app.ui.MessageSender;
import app.ui.UiCommands;
import app.ui.SettingsMenu;
import app.ui.ResourceController;
import app.ui.MelodyController;

import app.share.Settings;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

public class MelodyShare extends MIDlet implements CommandListener {

    private Display display;
    private Settings settings;
    /**
     * Keeps a later startApp, such as a resume after pauseApp, from replacing the screen the user
     * is on; only the first call picks the opening screen.
     */
    private boolean pendingStart = true;

    public MelodyShare() {
        loadClasses();

        settings = new Settings(this);
    }

    // Preloads the application's classes by name
    private void loadClasses() {

        // All loads share one try, so the first missing class skips every name after it; the trace
        // is printed and construction carries on.
        try {
            Class.forName("I.J");
            Class.forName("I.E");
            Class.forName("I.S");
            Class.forName("I.A");
            Class.forName("Z.C");
            Class.forName("D.I");
            Class.forName("B.I");
            Class.forName("B.D");
            Class.forName("B.B");
            Class.forName("B.F");
            Class.forName("B.Z");
            Class.forName("E.I");
            Class.forName("E.Z");
            Class.forName("N.C");
            Class.forName("J.I");
            Class.forName("G.C");
            Class.forName("G.B");

            Class.forName("H.F");
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    public final List createMainMenu() {
        List menu = new List("Melody Share", List.IMPLICIT);

        // Item order is the index mapping in commandAction: 0 Settings, 1 Melody List, 2 Find
        // melody, 3 Send Message.
        menu.append("Settings", null);
        menu.append("Melody List", null);

        menu.append("Find melody",null);

        // Send Message is appended only while connected, so index 3 can be selected only in that
        // case.
        if (settings.isConnected()) {
            menu.append("Send Message", null);
        }

        menu.addCommand(UiCommands.EXIT);
        menu.setCommandListener(this);

        return menu;
    }

    protected final void startApp() {
        // The Display is fetched on every start, even when the opening screen is not chosen again.
        display = Display.getDisplay(this);

        if (pendingStart) {
            pendingStart = false;

            try {
                // With no stored own peer, the user goes straight to the own peer form instead of the
                // main menu.
                if (SettingsStore.hasOwnPeer()) {
                    setScreen(createMainMenu());
                } else {
                    new SettingsMenu(this).showOwnPeer();
                }
            } catch (RecordStoreException ex) {
                setScreen(UiCommands.createWarning("RecordStore error"));
            }
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public final Screen getCurrentScreen() {
        return (Screen) display.getCurrent();
    }

    public final void setScreen(Displayable screen) {
        display.setCurrent(screen);
    }

    public final void showAlert(Alert alert, Screen nextScreen) {
        // The alert shows first, and nextScreen replaces it once the alert is dismissed.
        display.setCurrent(alert, nextScreen);
    }

    public final Settings getMessenger() {
        return settings;
    }

    public final void commandAction(Command cmd, Displayable screenIn) {
        try {
            // Asks for garbage collection before a new controller and its screens are built.
            System.gc();

            // This listener is set only on the main menu in the shown code, so the screen is cast
            // to List.
            List list = (List) screenIn;

            if (cmd == List.SELECT_COMMAND) {
                int selected = list.getSelectedIndex();
                if (selected == 0) { // Settings
                    new SettingsMenu(this).showSettings();
                } else if (selected == 1) { // Melody List
                    new MelodyController(this).showMelodies();
                } else if (selected == 2) {
                    new ResourceController(this).showQueryList();
                } else if (selected == 3) { // Send Message
                    new MessageSender(this).start();
                }
            } else if (cmd == UiCommands.EXIT) {
                notifyDestroyed();
            }
        } catch (RecordStoreException ex) {
            // A store failure in any controller replaces the current screen with a warning.
            ex.printStackTrace();
            setScreen(UiCommands.createWarning("RecordStore error"));
        }
    }
}
