package packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.cache.holder.Payload;

/**
 * Asks a peer to send the file of one of its entries; the chunks carry the transfer id.
 */
public class FileSendPacket implements Payload
{
    public int transferId;
    public int entryId;

    public FileSendPacket()
    {
    }

    public FileSendPacket(int transferId, int entryId)
    {
        this.transferId = transferId;
        this.entryId = entryId;
    }

    public final void writeTo(DataOutputStream out) throws IOException
    {
        out.writeInt(transferId);
        out.writeInt(entryId);
    }

    public final void readFrom(DataInputStream in) throws IOException
    {
        transferId = in.readInt();
        entryId = in.readInt();
    }
}
