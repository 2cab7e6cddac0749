/*
 * List of stored peers whose labels come from a ResourceIndex's names and whose positions line up
 * with its ids array, so item i stands for the peer with id ids[i]. It turns selected positions
 * into peer entries by loading each one from the settings store.
 */
package app.ui;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStoreException;

import app.cache.page.PageEntry;
import app.cache.page.PageTable;
import app.store.ResourceIndex;
import app.store.SettingsStore;

public class RecipientList extends List {

    private ResourceIndex index;

    public RecipientList(String title, int listType, ResourceIndex index) {
        super(title, listType, index.names, null);
        this.index = index;
    }

    public final PageTable getSelectedPeers() throws RecordStoreException {
        PageTable pages = new PageTable();
        int count = this.size();
        for (int i = 0; i < count; i++) {
            if (this.isSelected(i)) {
                PageEntry peer = SettingsStore.loadPeer(index.ids[i]);
                pages.addPage(peer);
            }
        }
        return pages;
    }
    
    public final PageEntry getSelectedPeer() throws RecordStoreException {
          return SettingsStore.loadPeer(selectedPeerId());
    }
    
    public final int selectedPeerId(){
         return index.ids[this.getSelectedIndex()];
    }

}
