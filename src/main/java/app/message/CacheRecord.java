package app.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.cache.holder.Payload;
import app.cache.page.PageEntry;
import app.util.ClassRegistry;
import app.util.NameHasher;

/**
 * The header of a record on the wire: the hash of the payload's class name, the target page id
 * and the sender, so that a reply reaches a sender who is not in the peer list.
 */
public class CacheRecord
{
    private Payload payload;
    private int targetId;
    private PageEntry sender;

    public CacheRecord()
    {
    }

    public CacheRecord(Payload payload, int targetId, PageEntry sender)
    {
        this.payload = payload;
        this.targetId = targetId;
        this.sender = sender;
    }

    public final int getTargetId()
    {
        return targetId;
    }

    public final PageEntry getSender()
    {
        return sender;
    }

    public final Payload getPayload()
    {
        return payload;
    }

    public final void setPayload(Payload payload)
    {
        this.payload = payload;
    }

    public final void writeTo(DataOutputStream out) throws IOException
    {
        out.writeLong(NameHasher.hashName(payload.getClass().getName()));
        out.writeInt(targetId);
        sender.save(out);
    }

    /**
     * Reads the header and makes an empty payload of its type; the payload's fields follow.
     */
    public final void readFrom(DataInputStream in) throws IOException
    {
        long type = in.readLong();
        targetId = in.readInt();
        sender = new PageEntry();
        sender.load(in);
        payload = (Payload) ClassRegistry.getInstance().create(type);
    }
}
