/*
 * Shared Command constants and a factory for warning alerts, used by the app's screens. Listeners
 * identify a command by comparing references with these constants, so the same object must be
 * added wherever it is used. The two Back commands differ only in priority, 1 and 50; in MIDP
 * lower values rank higher. Warnings stay until the user dismisses them.
 */
package app.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public class UiCommands {

    public static final Command EXIT = new Command("Exit", Command.EXIT, 0);
    public static final Command BACK = new Command("Back", Command.BACK, 1);
    public static final Command BACK_MAIN = new Command("Back", Command.BACK, 50);
    public static final Command NEXT = new Command("Next", Command.SCREEN, 5);
    public static final Command NEW = new Command("New", Command.SCREEN, 6);
    public static final Command REMOVE = new Command("Remove", Command.SCREEN, 9);
    public static final Command SAVE = new Command("Save", Command.SCREEN, 5);
    public static final Command SEND = new Command("Send", Command.SCREEN, 10);
    public static final Command RESEND = new Command("Resend", Command.SCREEN, 10);
    public static final Command PLAY = new Command("Play", Command.SCREEN, 100);
    public static final Command RESULTS = new Command("Results", Command.SCREEN, 8);
    public static final Command RECEIVE = new Command("Receive", Command.SCREEN, 5);


    public static final Alert createWarning(String text) {
        Alert alert = new Alert("Warning", text, null, AlertType.WARNING);
        // FOREVER makes the alert modal, so it stays up until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        return alert;
    }


}
