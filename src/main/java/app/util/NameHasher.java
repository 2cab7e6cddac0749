package app.util;

/**
 * Hashes a name to a long, which stands for a class name on the wire and as a transport key.
 */
public class NameHasher
{
    public static final long hashName(String name)
    {
        long hash = 1125899906842597L;
        for (int i = 0; i < name.length(); i++)
            hash = 31 * hash + name.charAt(i);
        return hash;
    }
}
