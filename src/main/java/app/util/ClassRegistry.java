package app.util;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Registered class names by the hash of the name; makes a new instance of a class from its hash.
 */
public class ClassRegistry
{
    private static ClassRegistry instance;

    private Hashtable classNames = new Hashtable();

    public static final synchronized ClassRegistry getInstance()
    {
        if (instance == null)
            instance = new ClassRegistry();
        return instance;
    }

    public final void register(String className)
    {
        classNames.put(new Long(NameHasher.hashName(className)), className);
    }

    public final Object create(long hash) throws IOException
    {
        String className = (String) classNames.get(new Long(hash));
        if (className == null)
            throw new IOException("Unknown class " + hash);
        try
        {
            return Class.forName(className).newInstance();
        }
        catch (Exception e)
        {
            throw new IOException("Can't create " + className);
        }
    }
}
