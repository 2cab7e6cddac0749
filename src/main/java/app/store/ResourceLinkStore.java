package app.store;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.cache.page.PageEntry;
import app.share.FileEntry;
import app.share.TrackInfo;

/**
 * Links a query to found resources and their peers through records of three ints: query id,
 * resource record id and peer record id.
 */
public class ResourceLinkStore
{
    public static final ResourceIndex loadQueryTable() throws RecordStoreException
    {
        return RecordStoreHelper.loadIndex("queryTable");
    }

    public static final TrackInfo loadQuery(int id) throws RecordStoreException
    {
        TrackInfo query = new TrackInfo();
        RecordStoreHelper.readRecord(query, "queryTable", id);
        return query;
    }

    public static final void saveQuery(TrackInfo query) throws RecordStoreException
    {
        // An id of 0 tells writeRecord to add a new record rather than overwrite one.
        RecordStoreHelper.writeRecord(query.describe(false), query, "queryTable", 0);
    }

    public static final void deleteQuery(int id) throws RecordStoreException
    {
        // The query is loaded before its record is deleted, because its id is still needed
        // afterwards to remove the links.
        TrackInfo query = ResourceLinkStore.loadQuery(id);
        RecordStoreHelper.deleteRecord("queryTable", id);
        ResourceLinkStore.deleteResourceLinks(query.id);
    }

    public static final ResourceIndex loadResourceLinks(int questId) throws RecordStoreException
    {
        RecordStore rs = null;
        RecordEnumeration re = null;
        ResourceIndex index;
        try
        {
            rs = RecordStore.openRecordStore("resourcesLinkTable", true);
            re = rs.enumerateRecords(null, null, false);
            int totalCount = re.numRecords();
            // create array's
            // found resource ids
            int[] resourceIds = new int[totalCount];
            // peer ids
            int[] peerIds = new int[totalCount];
            byte[] data = null;
            // counter for relevant links
            int count = 0;
            while (re.hasNextElement())
            {
                int recordId = re.nextRecordId();
                data = RecordStoreHelper.readRecordBytes(data, rs, recordId);
                // Offset 0 holds the query id, 4 the resource id and 8 the peer id, each as a
                // big-endian int.
                if (RecordStoreHelper.readInt(data, 0) == questId)
                {
                    // un pack data
                    resourceIds[count] = RecordStoreHelper.readInt(data, 4);
                    peerIds[count] = RecordStoreHelper.readInt(data, 8);
                    count++;
                }
            }
            // check count for fit values
            if (count < totalCount)
            {
                // shrink arrays to fit 'count' size's
                int[] tmp = new int[count];
                System.arraycopy(resourceIds, 0, tmp, 0, count);
                resourceIds = tmp;
                tmp = new int[count];
                System.arraycopy(peerIds, 0, tmp, 0, count);
                peerIds = tmp;
            }
            // build index
            index = new ResourceIndex(resourceIds, peerIds, new String[count]);
        }
        finally
        {
            RecordStoreHelper.destroyEnumeration(re);
            RecordStoreHelper.closeStore(rs);
        }
        // also load names of found resources
        RecordStoreHelper.loadIndexNames("findedResourcesTable", index);
        return index;
    }

    public static final FileEntry loadFoundResource(int resourceId) throws RecordStoreException
    {
        FileEntry fe = new FileEntry();
        RecordStoreHelper.readRecord(fe, "findedResourcesTable", resourceId);
        return fe;
    }

    public static final PageEntry loadResourcePeer(int resourceId) throws RecordStoreException
    {
        PageEntry entry = new PageEntry();
        RecordStoreHelper.readRecord(entry, "resourcePeerTable", resourceId);
        return entry;
    }

    public static final void saveResourceLink(int questId, FileEntry resource, PageEntry peer) throws RecordStoreException
    {
        // save peer entry
        int peerId = RecordStoreHelper.writeRecord("", peer, "resourcePeerTable", 0);
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("resourcesLinkTable", true);
            // save found resource
            int resourceId = RecordStoreHelper.writeRecord(resource.name, resource, "findedResourcesTable", 0);
            // pack data
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(questId);
            dos.writeInt(resourceId);
            dos.writeInt(peerId);
            // insert to store
            byte[] data = baos.toByteArray();
            dos.close();
            dos = null;
            rs.addRecord(data, 0, data.length);
        }
        catch (IOException e)
        {
            throw new RecordStoreException(e.getMessage());
        }
        finally
        {
            RecordStoreHelper.closeStore(rs);
        }
    }

    public static final void deleteResourceLinks(int queryId) throws RecordStoreException
    {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try
        {
            rs = RecordStore.openRecordStore("resourcesLinkTable", true);
            re = rs.enumerateRecords(null, null, false);
            byte[] data = null;
            while (re.hasNextElement())
            {
                int recordId = re.nextRecordId();
                data = RecordStoreHelper.readRecordBytes(data, rs, recordId);
                int questId = RecordStoreHelper.readInt(data, 0);
                int resultId = RecordStoreHelper.readInt(data, 4);
                int peerId = RecordStoreHelper.readInt(data, 8);
                // The ids of every record are unpacked, but only records for this query are
                // deleted.
                if (questId == queryId)
                {
                    // delete both linked resource & resource's peer
                    rs.deleteRecord(recordId);
                    RecordStoreHelper.deleteRecord("findedResourcesTable", resultId);
                    try
                    {
                        // A missing peer record is ignored, so the loop goes on to the remaining
                        // links.
                        RecordStoreHelper.deleteRecord("resourcePeerTable", peerId);
                    }
                    catch (RecordStoreException e)
                    {
                        // not found or something else ...
                    }
                }
            }
        }
        finally
        {
            RecordStoreHelper.destroyEnumeration(re);
            RecordStoreHelper.closeStore(rs);
        }
    }
}
