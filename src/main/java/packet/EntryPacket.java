package packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.cache.holder.Payload;
import app.share.FileEntry;

/**
 * One melody entry found for a search.
 */
public class EntryPacket implements Payload
{
    public int requestId;
    public FileEntry item;

    public final void writeTo(DataOutputStream out) throws IOException
    {
        out.writeInt(requestId);
        item.save(out);
    }

    public final void readFrom(DataInputStream in) throws IOException
    {
        requestId = in.readInt();
        item = new FileEntry();
        item.load(in);
    }
}
