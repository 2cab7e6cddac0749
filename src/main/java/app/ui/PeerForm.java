/*
 * Form with name, phone and gate fields, used both to set up the device's own peer and to edit
 * other peers. setPeer fills the fields from a stored entry and remembers its page id. getPeer
 * checks the fields, derives an id from the phone number, and writes the values into an entry with
 * an SMS page and an HTTP page. When the derived id equals the remembered one, the loaded entry is
 * updated in place. Otherwise a new entry is built, so a changed phone gives a peer with a new id.
 */
package app.ui;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import app.cache.page.PageEntry;
import app.network.NetworkId;
import app.share.Settings;
import app.util.PropertyTable;

public class PeerForm extends Form {

    private TextField nameField;
    private TextField phoneField;
    private TextField gateField;
    private PageEntry peer;
    /**
     * Stays -1 until setPeer runs. Callers compare it with the id of the entry that getPeer
     * returns to see whether a peer is new or its id changed.
     */
    private int peerUin = -1;

    public PeerForm(boolean ownPeer) {
        super(ownPeer ? "Setup own peer" : "Edit peer");
        nameField = new TextField("Name:", null, 20, TextField.ANY);
        phoneField = new TextField("Phone:", null, 20, TextField.PHONENUMBER);
        gateField = new TextField("Gate:", null, 40, TextField.ANY);
        this.append(nameField);
        this.append(phoneField);
        this.append(gateField);
    }

    public final void setPeer(PageEntry peer) {
        this.peer = peer;
        this.peerUin = peer.getPageId();
        String username = peer.getString("name");
        nameField.setString(username);
        // The phone set from the SMS page is then overwritten by the peer's top-level "phone".
        PropertyTable page = peer.getPage(Settings.SMS_TRANSPORT_KEY);
        if (page != null) {
            String phoneNumber = page.getString("phone");
            phoneField.setString(phoneNumber);
        }
        String phone = peer.getString("phone");
        phoneField.setString(phone);
        page = peer.getPage(Settings.HTTP_TRANSPORT_KEY);
        if (page != null) {
            String gate = page.getString("gate");
            gateField.setString(gate);
        }
    }

    public final PageEntry getPeer() throws InvalidInputException {

        String aName = nameField.getString();
        String aPhone = phoneField.getString();
        String aGate = gateField.getString();
        // Only the phone has to be non-empty; an empty name or gate passes.
        if (aName == null || aPhone == null || aPhone.length() < 1 || aGate == null) {
            throw new InvalidInputException();
        }

        int uin = computeUin(aPhone);
        PageEntry entry = null;
        if (peer == null || peerUin != uin) {
            entry = new PageEntry(uin);
        } else {
            entry = peer;
        }

        entry.putString("name", aName);
        entry.putString("phone", aPhone);

        NetworkId smsPage = entry.getPage(Settings.SMS_TRANSPORT_KEY);
        if (smsPage == null) {
            smsPage = new NetworkId();
            entry.addPage(Settings.SMS_TRANSPORT_KEY, smsPage);
        }
        // The phone is stored both at the top level and in the SMS page.
        smsPage.putString("phone", aPhone);

        NetworkId httpPage = entry.getPage(Settings.HTTP_TRANSPORT_KEY);
        if (httpPage == null) {
            httpPage = new NetworkId();
            entry.addPage(Settings.HTTP_TRANSPORT_KEY, httpPage);
            // The HTTP page is made current only when it is first created. Existing entries keep
            // their current page.
            entry.setCurrentPage(Settings.HTTP_TRANSPORT_KEY);
        }
        httpPage.putString("gate", aGate);
        // The HTTP page also carries the id, so it follows any change of phone.
        httpPage.putInt("uin", uin);
        return entry;

    }

    public final int getPeerUin() {

        return peerUin;

    }

    // Peer id is the hash of the number part after a '+', if any
    private int computeUin(String aPhone) {
        // For example, "+49123" gives "49123", and "49123" is used as it stands, so both get the
        // same id; any text before the '+' is dropped.
        int idx = aPhone.indexOf('+');
        String number;
        if (idx != -1) {
            number = aPhone.substring(idx + 1);
        } else {
            number = aPhone;
        }
        return number.hashCode();
    }
}
