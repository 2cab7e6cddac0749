package app.store;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.cache.page.PageEntry;
import app.cache.page.PageTable;
import app.share.Settings;

/**
 * Single-record stores for settings and the own peer, plus a list of known peers.
 */
public class SettingsStore
{
    public static final void loadSettings(Settings settings) throws RecordStoreException
    {
        // Reads record id 0 when the store is empty, which leads to a RecordStoreException.
        RecordStoreHelper.readRecord(settings, "settings", SettingsStore.firstRecordId("settings"));
    }

    public static final void saveSettings(Settings settings) throws RecordStoreException
    {
        // the settings store keeps a single record
        RecordStoreHelper.writeRecord("", settings, "settings", SettingsStore.firstRecordId("settings"));
    }

    public static final PageEntry loadOwnPeer() throws RecordStoreException
    {
        PageEntry entry = new PageEntry();
        RecordStoreHelper.readRecord(entry, "ownPeerTable", SettingsStore.firstRecordId("ownPeerTable"));
        return entry;
    }

    public static final void saveOwnPeer(PageEntry ownPeer) throws RecordStoreException
    {
        RecordStoreHelper.writeRecord("ownPeer", ownPeer, "ownPeerTable", SettingsStore.firstRecordId("ownPeerTable"));
    }

    public static final boolean hasOwnPeer() throws RecordStoreException
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("ownPeerTable", true);
            return rs.getNumRecords() > 0;
        }
        finally
        {
            RecordStoreHelper.closeStore(rs);
        }
    }

    public static final PageEntry loadPeer(int peerId) throws RecordStoreException
    {
        PageEntry entry = new PageEntry();
        RecordStoreHelper.readRecord(entry, "peerListTable", peerId);
        return entry;
    }

    public static final void savePeer(PageEntry entry, int peerId) throws RecordStoreException
    {
        // The peer's name becomes the record title that loadPeerList lists.
        RecordStoreHelper.writeRecord(entry.getString("name"), entry, "peerListTable", peerId);
    }

    public static final void deletePeer(int peerId) throws RecordStoreException
    {
        RecordStoreHelper.deleteRecord("peerListTable", peerId);
    }

    public static final ResourceIndex loadPeerList() throws RecordStoreException
    {
        return RecordStoreHelper.loadIndex("peerListTable");
    }

    public static final void forEachPeer(PageTable table) throws RecordStoreException
    {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try
        {
            rs = RecordStore.openRecordStore("peerListTable", true);
            re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement())
            {
                int recordId = re.nextRecordId();
                PageEntry entry = SettingsStore.loadPeer(recordId);
                table.addPage(entry);

            }
        }
        finally
        {
            RecordStoreHelper.destroyEnumeration(re);
            RecordStoreHelper.closeStore(rs);
        }
    }

    /**
     * Returns 0 when the store is empty; callers use 0 to mean 'add'.
     */
    private static int firstRecordId(String storeName) throws RecordStoreException
    {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try
        {
            rs = RecordStore.openRecordStore(storeName, true);
            re = rs.enumerateRecords(null, null, false);
            if (re.numRecords() > 0)
                return re.nextRecordId();
            else
                return 0;
        }
        finally
        {
            RecordStoreHelper.destroyEnumeration(re);
            RecordStoreHelper.closeStore(rs);
        }
    }
}
