package app.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import app.io.Persistable;

/**
 * Named string and int values; saved as a count followed by each name, a type byte and the value.
 */
public class PropertyTable implements Persistable
{
    private Hashtable values = new Hashtable();

    public final String getString(String name)
    {
        return (String) values.get(name);
    }

    public final int getInt(String name)
    {
        Integer value = (Integer) values.get(name);
        return value != null ? value.intValue() : 0;
    }

    public final void putString(String name, String value)
    {
        values.put(name, value);
    }

    public final void putInt(String name, int value)
    {
        values.put(name, new Integer(value));
    }

    public void load(DataInputStream stream) throws IOException
    {
        values.clear();
        int count = stream.readInt();
        for (int i = 0; i < count; i++)
        {
            String name = stream.readUTF();
            // 0 a string, 1 an int
            if (stream.readByte() == 0)
                putString(name, stream.readUTF());
            else
                putInt(name, stream.readInt());
        }
    }

    public void save(DataOutputStream stream) throws IOException
    {
        stream.writeInt(values.size());
        Enumeration names = values.keys();
        while (names.hasMoreElements())
        {
            String name = (String) names.nextElement();
            Object value = values.get(name);
            stream.writeUTF(name);
            if (value instanceof String)
            {
                stream.writeByte(0);
                stream.writeUTF((String) value);
            }
            else
            {
                stream.writeByte(1);
                stream.writeInt(((Integer) value).intValue());
            }
        }
    }
}
