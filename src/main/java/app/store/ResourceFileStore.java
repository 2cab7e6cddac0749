package app.store;

import com.siemens.mp.io.File;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Resource chunks are stored across these stores: chankData holds the raw bytes and chankInfo
 * holds (resource id, fragment number, data record id). An instance filters chankInfo records by
 * resource and sorts them by fragment number.
 */
public class ResourceFileStore implements RecordFilter, RecordComparator
{
    public static final void deleteAllStores()
    {
        try
        {
            // The stores are deleted in this order; a missing store ends the sequence, so the
            // stores after it are kept.
            RecordStore.deleteRecordStore("resourceId");
            RecordStore.deleteRecordStore("chankInfo");
            RecordStore.deleteRecordStore("chankData");
            RecordStore.deleteRecordStore("fragmentNumber");
        }
        catch (RecordStoreNotFoundException e)
        {
            // ignore      
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
    }

    public static final int allocateResourceId(int id) throws RecordStoreException
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("resourceId", true);
            // pack data
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(id);
            // insert to store
            byte[] data = baos.toByteArray();
            dos.close();
            dos = null;
            return rs.addRecord(data, 0, data.length);
        }
        catch (IOException e)
        {
            throw new RecordStoreException();
        }
        finally
        {
            RecordStoreHelper.closeStore(rs);
        }
    }

    public static final int readResourceId(int recordId) throws RecordStoreException
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("resourceId", true);
            byte[] data = rs.getRecord(recordId);
            return RecordStoreHelper.readInt(data, 0);
        }
        finally
        {
            RecordStoreHelper.closeStore(rs);
        }
    }

    public static final void saveChunk(int resourceId, int fragmentNumber, byte[] bytes) throws RecordStoreException
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("chankData", true);
            // The data record id is written into the info record that links to it.
            int chankDataId = rs.addRecord(bytes, 0, bytes.length);
            // close store
            rs.closeRecordStore();
            // open chank info store
            rs = RecordStore.openRecordStore("chankInfo", true);
            // pack data
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(resourceId);
            dos.writeInt(fragmentNumber);
            dos.writeInt(chankDataId);
            // insert to store
            bytes = baos.toByteArray();
            dos.close();
            dos = null;
            rs.addRecord(bytes, 0, bytes.length);
        }
        catch (IOException e)
        {
            throw new RecordStoreException();
        }
        finally
        {
            RecordStoreHelper.closeStore(rs);
        }
    }

    /**
     * Records for each resource are (resource id, expected fragment, received fragment). Returns
     * the stored expected fragment plus one, or 1 when there is no record.
     */
    public static final int updateFragmentNumber(int resourceId, int fragmentNumber) throws RecordStoreException
    {
        int nextFragmentNumber = 1, recordId = -1;
        // read previous fragment number
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("fragmentNumber", true);
            RecordEnumeration re = null;
            try
            {
                re = rs.enumerateRecords(null, null, false);
                byte[] data = null;
                while (re.hasNextElement())
                {
                    int id = re.nextRecordId();
                    data = RecordStoreHelper.readRecordBytes(data, rs, id);
                    int rid = RecordStoreHelper.readInt(data, 0);
                    if (rid == resourceId)
                    {
                        recordId = id;
                        nextFragmentNumber = RecordStoreHelper.readInt(data, 4) + 1;
                        break;
                    }
                }
            }
            finally
            {
                RecordStoreHelper.destroyEnumeration(re);
            }
            // do we could avoid update call ?
            if (nextFragmentNumber != fragmentNumber)
            {
                // update store
                byte[] data;
                try
                {
                    // pack data
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeInt(resourceId);
                    dos.writeInt(nextFragmentNumber); // from
                    dos.writeInt(fragmentNumber); // to
                    // insert to store
                    data = baos.toByteArray();
                    dos.close();
                }
                catch (IOException e)
                {
                    throw new RecordStoreException();
                }
                if (recordId != -1)
                {
                    // set to existing record
                    rs.setRecord(recordId, data, 0, data.length);
                }
                else
                {
                    // add new record
                    rs.addRecord(data, 0, data.length);
                }
            }
            else
            {
                // Record ids start at 1, so the -1 meaning "not found" is left out here.
                if (recordId > 0)
                {
                    // fetch 'own' fragment - remove local progress record
                    rs.deleteRecord(recordId);
                }
            }
        }
        finally
        {
            RecordStoreHelper.closeStore(rs);
        }
        return nextFragmentNumber;
    }

    /**
     * Always uses the ".mid" extension and drops everything after the first dot; for example
     * "song.x" tries "song.mid", then "song1.mid", and so on.
     */
    public static final String findFreeFileName(String name)
    {
        int pos = name.indexOf('.');
        String main = pos != -1 ? name.substring(0, pos) : name;
        String ext = ".mid";
        int i = 0;
        boolean free = false;
        String filename = null;
        do
        {
            // check for new free file name
            StringBuffer sb = new StringBuffer(main);
            if (i != 0)
                sb.append(String.valueOf(i));
            sb.append(ext);
            filename = sb.toString();
            // a negative result means the name is free
            free = File.exists(filename) < 0;
            if (free)
                break;
            // increment index
            i++;
        } while (!free);
        // return file name
        return filename;
    }

    public static final void writeResourceToFile(String fileName, int resourceId) throws RecordStoreException
    {
        RecordStore rs = null;
        RecordEnumeration re = null;
        int[] chunkDataIds = null;

        try
        {
            rs = RecordStore.openRecordStore("chankInfo", true);

            // build filter & comparator combo
            ResourceFileStore filterComparator = new ResourceFileStore(resourceId);

            // The enumeration is non-tracking, so deleting records while walking it leaves the
            // precomputed order unchanged.
            re = rs.enumerateRecords(filterComparator, filterComparator, false);
            {
                int maxChankNumber = re.numRecords();
                chunkDataIds = new int[maxChankNumber];
                for (int i = 0; i < maxChankNumber; i++)
                {
                    int id = re.nextRecordId();
                    chunkDataIds[i] = RecordStoreHelper.readInt(rs.getRecord(id), 8);
                    // Info records are removed as soon as their data ids are collected; the data
                    // ids stay in chunkDataIds.
                    rs.deleteRecord(id);
                }
            }
        }
        finally
        {
            RecordStoreHelper.destroyEnumeration(re);
            RecordStoreHelper.closeStore(rs);
        }

        try
        {
            rs = RecordStore.openRecordStore("chankData", true);
            File file = new File();
            int fd = file.open(fileName);
            try
            {
                byte[] data = null;
                int length = chunkDataIds.length;
                for (int i = 0; i < length; i++)
                {
                    int chank_id = chunkDataIds[i];
                    // The record size is used because the reused buffer may be longer than this chunk.
                    int size = rs.getRecordSize(chank_id);
                    data = RecordStoreHelper.readRecordBytes(data, rs, chank_id);
                    // write data
                    file.write(fd, data, 0, size);
                    rs.deleteRecord(chank_id);
                }
            }
            finally
            {
                file.close(fd);
            }
        }
        catch (IOException e)
        {
            System.out.println("Some troubles in writing resource to file");
            e.printStackTrace();
            // the caller stores no entry for a file that was not written
            throw new RecordStoreException(e.getMessage());
        }
        finally
        {
            RecordStoreHelper.closeStore(rs);
        }

        try
        {
            rs = RecordStore.openRecordStore("resourceId", true);
            // This treats resourceId as a record id in the resourceId store, as allocateResourceId
            // returns.
            rs.deleteRecord(resourceId);
        }
        finally
        {
            RecordStoreHelper.closeStore(rs);
        }
    }

    private int resourceId;

    public ResourceFileStore(int resourceId)
    {
        this.resourceId = resourceId;
    }

    public final boolean matches(byte[] data)
    {
        return RecordStoreHelper.readInt(data, 0) == this.resourceId;
    }

    /**
     * Sorts by fragment number so that chunks are written in ascending order.
     */
    public final int compare(byte[] left, byte[] right)
    {
        int l = RecordStoreHelper.readInt(left, 4);
        int r = RecordStoreHelper.readInt(right, 4);
        return l == r ? 0 : (l > r ? 1 : -1);
    }
}
