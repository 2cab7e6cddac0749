package app.cache.holder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The body of a record on the wire; it writes and reads its own fields.
 */
public interface Payload
{
    public void writeTo(DataOutputStream out) throws IOException;

    public void readFrom(DataInputStream in) throws IOException;
}
