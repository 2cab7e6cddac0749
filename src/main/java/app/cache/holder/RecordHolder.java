package app.cache.holder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.message.CacheRecord;

/**
 * Stands in the place of the payload of a record addressed to the default id and keeps the payload
 * that the record carried, which the session hands on.
 */
public class RecordHolder implements Payload
{
    private Payload payload;

    public RecordHolder(CacheRecord record)
    {
        this.payload = record.getPayload();
    }

    public final Payload getPayload()
    {
        return payload;
    }

    public final void writeTo(DataOutputStream out) throws IOException
    {
        payload.writeTo(out);
    }

    public final void readFrom(DataInputStream in) throws IOException
    {
        payload.readFrom(in);
    }
}
