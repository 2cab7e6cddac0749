/*
 * Runs the compose-and-send flow for a text message: a text box takes the message, a
 * multiple-choice list of stored peers takes the recipients, and a background thread broadcasts
 * the message while a wait form is shown. The listener methods run on the UI event thread and keep
 * the message and the chosen recipients in fields. run reads those fields on the sending thread
 * and clears them when it finishes. Send is offered only if the messenger is connected when the
 * recipient list is built, and the connection is checked again before the thread starts.
 */
package app.ui;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

import app.job.MessageJob;
import app.cache.page.PageTable;
import app.store.ResourceIndex;
import app.store.SettingsStore;
import melody.MelodyShare;

public class MessageSender implements CommandListener, Runnable {

    private MelodyShare share;
    private String message = null;
    private PageTable recipients;
    private WaitForm waitForm;


    public MessageSender(MelodyShare share) {
        this.share = share;
    }

    private TextBox createMessageBox() {
        TextBox box = new TextBox("Message", "", 150, TextField.ANY);
        box.addCommand(UiCommands.BACK_MAIN);
        box.addCommand(UiCommands.NEXT);
        box.setCommandListener(this);
        return box;
    }

    private RecipientList createRecipientList() throws RecordStoreException {
        ResourceIndex index = SettingsStore.loadPeerList();
        RecipientList dl = new RecipientList("Recipients", List.MULTIPLE, index);
        dl.addCommand(UiCommands.BACK_MAIN);
        if (share.getMessenger().isConnected()) {
            dl.addCommand(UiCommands.SEND);
        }
        dl.setCommandListener(this);
        return dl;
    }

    public final void start() {
        Displayable d = createMessageBox();
        share.setScreen(d);
    }

    public final void commandAction(Command c, Displayable dsp) {
        try {
            if (c == UiCommands.BACK_MAIN) {
                if (dsp instanceof RecipientList) {
                    TextBox textBox = createMessageBox();
                    // Refills the box with the text saved when Next was pressed, so stepping back
                    // from the recipient list keeps the draft.
                    textBox.setString(message);
                    share.setScreen(textBox);
                } else {
                    Displayable display = share.createMainMenu();
                    share.setScreen(display);
                }
            } else if (c == UiCommands.NEXT) {
                // NEXT is only added to the message box, so this cast holds.
                TextBox textBox = (TextBox) dsp;
                message = textBox.getString();
                Displayable dl = createRecipientList();
                share.setScreen(dl);
            } else if (c == UiCommands.SEND) {
                onRecipientsSelected((RecipientList) dsp);
            }
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
            share.setScreen(UiCommands.createWarning("RecordStore error"));
        }

    }

    private void onRecipientsSelected(RecipientList dl) throws RecordStoreException {
        // A fresh table is built on each Send, holding one entry loaded from the store for each
        // checked item.
        recipients = dl.getSelectedPeers();
        if (recipients.isEmpty()) {
            Alert a = UiCommands.createWarning("Select recipients");
            share.setScreen(a);
        } else if (!share.getMessenger().isConnected()) {
            Alert a = UiCommands.createWarning("Out of connection");
            share.setScreen(a);
        } else {
            waitForm = new WaitForm();
            share.setScreen(waitForm);
            // The broadcast runs on its own thread, so the event thread returns and the wait
            // form's counter can keep updating.
            new Thread(this).start();
        }
    }

    public final void run() {
        Alert warning = null;
        try {
            MessageJob job = new MessageJob(this.message);
            share.getMessenger().getConnection().broadcast(job, this.recipients, share.getMessenger().getTextTransportKey());
        } catch (IOException ioe) {
            System.out.println("Can`t send message");
            ioe.printStackTrace();
            warning = UiCommands.createWarning("Can`t send message");
        } finally {
            // The warning, if there is one, is set after the main menu, so it is the last screen
            // requested.
            share.setScreen(share.createMainMenu());
            if (warning != null) {
                share.setScreen(warning);
            }
            // Stops the wait form's timer thread, then clears the fields so a later send starts
            // empty.
            waitForm.stop();
            message = null;
            recipients = null;
            waitForm = null;
        }
    }
}
