package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

/**
 * Stand-in for the Siemens phone's file API: real files under the phone's files folder, the
 * system property "siemens.files" set when the phone starts ("files" when unset).
 */
public class File
{
    private static final Hashtable OPEN = new Hashtable();
    private static int nextDescriptor = 1;

    private static java.io.File file(String name)
    {
        return new java.io.File(System.getProperty("siemens.files", "files"), name);
    }

    /** A negative number for a missing file, else 0. */
    public static int exists(String name)
    {
        return file(name).isFile() ? 0 : -1;
    }

    /** Opens the file for reading and writing, making it when it is missing. */
    public int open(String name) throws IOException
    {
        java.io.File f = file(name);
        f.getParentFile().mkdirs();
        synchronized (OPEN)
        {
            int fd = nextDescriptor++;
            OPEN.put(new Integer(fd), new RandomAccessFile(f, "rw"));
            return fd;
        }
    }

    public int length(int fd) throws IOException
    {
        return (int) get(fd).length();
    }

    public int read(int fd, byte[] buf, int offset, int len) throws IOException
    {
        return get(fd).read(buf, offset, len);
    }

    public int write(int fd, byte[] buf, int offset, int len) throws IOException
    {
        get(fd).write(buf, offset, len);
        return len;
    }

    public void close(int fd) throws IOException
    {
        get(fd).close();
        OPEN.remove(new Integer(fd));
    }

    private static RandomAccessFile get(int fd) throws IOException
    {
        RandomAccessFile f = (RandomAccessFile) OPEN.get(new Integer(fd));
        if (f == null)
            throw new IOException("Bad file descriptor " + fd);
        return f;
    }
}
