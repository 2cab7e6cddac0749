package app.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.io.Persistable;

/**
 * Each record is a UTF title followed by the object's own data.
 */
public class RecordStoreHelper
{
    public static final void readRecord(Persistable object, String storeName, int recordId) throws RecordStoreException
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(storeName, true);

            // create wrapper streams
            byte[] data = rs.getRecord(recordId);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // do not use title
            dis.readUTF();
            // read data into object
            object.load(dis);
            dis.close();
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

    public static final int writeRecord(String title, Persistable object, String storeName, int recordId) throws RecordStoreException
    {
        RecordStore rs = null;
        try
        {
            // create wrapper streams
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // write title
            dos.writeUTF(title);
            // write data into it
            object.save(dos);
            byte[] data = baos.toByteArray();
            baos = null;
            dos.close();
            dos = null;
            // open store
            rs = RecordStore.openRecordStore(storeName, true);
            // Record id 0 adds a record and returns its new id; any other id overwrites that
            // record.
            if (recordId != 0)
            {
                rs.setRecord(recordId, data, 0, data.length);
                return recordId;
            }
            else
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

    public static final void deleteRecord(String storeName, int recordId) throws RecordStoreException
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(storeName, true);
            rs.deleteRecord(recordId);
        }
        finally
        {
            RecordStoreHelper.closeStore(rs);
        }
    }

    /**
     * Lists every record's id and title in enumeration order, with no ordering guaranteed.
     */
    public static final ResourceIndex loadIndex(String storeName) throws RecordStoreException
    {
        RecordStore rs = null;
        RecordEnumeration re = null;
        byte[] data = null;
        try
        {
            rs = RecordStore.openRecordStore(storeName, true);

            re = rs.enumerateRecords(null, null, false);
            int totalCount = re.numRecords();
            // create index
            ResourceIndex index = new ResourceIndex(new int[totalCount], new String[totalCount]);
            int i = 0;
            while (re.hasNextElement())
            {
                int recordId = re.nextRecordId();
                data = RecordStoreHelper.readIndexEntry(data, rs, recordId, index, i++);
            }
            // return index
            return index;
        }
        finally
        {
            RecordStoreHelper.destroyEnumeration(re);
            RecordStoreHelper.closeStore(rs);
        }
    }

    /**
     * Fills in the names for ids that are already in the index; each id must exist in the given
     * store.
     */
    public static final void loadIndexNames(String storeName, ResourceIndex index) throws RecordStoreException
    {
        RecordStore rs = null;
        byte[] data = null;
        try
        {
            rs = RecordStore.openRecordStore(storeName, true);
            int total = index.ids.length;
            for (int i = 0; i < total; i++)
                data = RecordStoreHelper.readIndexEntry(data, rs, index.ids[i], index, i);
        }
        finally
        {
            RecordStoreHelper.closeStore(rs);
        }
    }

    /**
     * A title that cannot be read becomes "n/a" instead of failing the whole index.
     */
    private static byte[] readIndexEntry(byte[] data, RecordStore source, int recordId, ResourceIndex index, int entry) throws RecordStoreException
    {
        data = RecordStoreHelper.readRecordBytes(data, source, recordId);
        // index
        index.ids[entry] = recordId;
        // entry value of index
        try
        {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            index.names[entry] = dis.readUTF();
            dis.close();
            dis = null;
        }
        catch (IOException e)
        {
            index.names[entry] = "n/a";
        }

        return data;
    }

    /**
     * Reuses the buffer when it is large enough, so the bytes after len may be left over from an
     * earlier record; callers read only fixed offsets or the length-prefixed title.
     */
    public static final byte[] readRecordBytes(byte[] data, RecordStore rs, int recordId) throws RecordStoreException
    {
        int len = rs.getRecordSize(recordId);
        if (data == null || data.length < len)
            data = new byte[len];
        rs.getRecord(recordId, data, 0);
        return data;
    }

    // big-endian int at the given offset
    public static final int readInt(byte[] data, int offset)
    {
        // For example, bytes 00 00 01 02 give 258.
        return ((data[offset + 3] & 0xFF)) +
                ((data[offset + 2] & 0xFF) << 8) +
                ((data[offset + 1] & 0xFF) << 16) +
                ((data[offset] & 0xFF) << 24);
    }

    protected static final void closeStore(RecordStore rs) throws RecordStoreException
    {
        if (rs != null)
            rs.closeRecordStore();
    }

    protected static final void destroyEnumeration(RecordEnumeration re)
    {
        if (re != null)
            re.destroy();
    }
}
