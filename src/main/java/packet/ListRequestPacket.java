package packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.cache.holder.Payload;
import app.share.TrackInfo;

/**
 * A melody search; the answers carry its request id.
 */
public class ListRequestPacket implements Payload
{
    public int requestId;
    public TrackInfo query;

    public ListRequestPacket()
    {
    }

    public ListRequestPacket(int requestId, TrackInfo query)
    {
        this.requestId = requestId;
        this.query = query;
    }

    public final void writeTo(DataOutputStream out) throws IOException
    {
        out.writeInt(requestId);
        query.save(out);
    }

    public final void readFrom(DataInputStream in) throws IOException
    {
        requestId = in.readInt();
        query = new TrackInfo();
        query.load(in);
    }
}
