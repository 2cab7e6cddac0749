package packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.cache.holder.Payload;

/**
 * One chunk of a file being transferred.
 */
public class FileChunkPacket implements Payload
{
    public int transferId;
    public int chunkCount;
    public int chunkIndex;
    public byte[] data;

    public final void writeTo(DataOutputStream out) throws IOException
    {
        out.writeInt(transferId);
        out.writeInt(chunkCount);
        out.writeInt(chunkIndex);
        out.writeInt(data.length);
        out.write(data);
    }

    public final void readFrom(DataInputStream in) throws IOException
    {
        transferId = in.readInt();
        chunkCount = in.readInt();
        chunkIndex = in.readInt();
        data = new byte[in.readInt()];
        in.readFully(data);
    }
}
