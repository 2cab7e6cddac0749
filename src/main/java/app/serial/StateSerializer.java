package app.serial;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.cache.CacheManager;
import app.cache.holder.RecordHolder;
import app.cache.page.PageEntry;
import app.message.CacheRecord;

/**
 * Turns a cache record into bytes and back; on the read side, whether the payload is read depends
 * on the local root page id.
 */
public class StateSerializer
{
    private CacheManager cacheManager;

    private StateSerializer(CacheManager cacheManager)
    {
        this.cacheManager = cacheManager;
    }

    public static final StateSerializer forPeer(CacheManager cacheManager)
    {
        return new StateSerializer(cacheManager);
    }

    /**
     * Output is the record header followed by its payload, in that order; deserialize reads the
     * same order back.
     */
    public final byte[] serialize(CacheRecord record)
    {
        DataOutputStream dos = null;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            record.writeTo(dos);
            record.getPayload().writeTo(dos);
            return baos.toByteArray();
        }
        catch (Throwable e)
        {
            // The generic rethrow passes checked exceptions through unchanged without declaring
            // them on this method.
            throw StateSerializer.<RuntimeException>rethrow(e);
        }
        finally
        {
            if (dos != null)
                try {dos.close(); dos = null;} catch (IOException ignored) {}
        }
    }

    public final CacheRecord deserialize(byte[] data) throws IOException
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(new ByteArrayInputStream(data));
            CacheRecord record = new CacheRecord();
            record.readFrom(dis);
            int ownId = this.cacheManager.getRoot().getPageId();
            int targetId = record.getTargetId();
            // The payload is read only when the record's target id equals the local root page id
            // or the default id; for any other value the record comes back with its payload
            // unread.
            if (targetId == ownId || targetId == PageEntry.defaultId)
            {
                record.getPayload().readFrom(dis);
                // A record with the default id gets its payload swapped for a holder that wraps
                // the record itself.
                if (targetId == PageEntry.defaultId)
                    // insert record holder
                    record.setPayload(new RecordHolder(record));
            }
            return record;
        }
        finally
        {
            if (dis != null)
                try {dis.close(); dis = null;} catch (IOException ignored) {}
        }
    }

    public final void close()
    {
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
