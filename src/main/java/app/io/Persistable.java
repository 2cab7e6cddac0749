package app.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object that writes its own data to a stream and reads it back in the same order.
 */
public interface Persistable
{
    public void load(DataInputStream stream) throws IOException;

    public void save(DataOutputStream stream) throws IOException;
}
