/*
 * Holds one shared file's metadata (id, name, author, path, year and size) and writes or reads it
 * as a fixed field sequence on a data stream for the Persistable contract; equality depends on the
 * id alone.
 */
package app.share;

import com.siemens.mp.io.File;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.io.Persistable;

public class FileEntry implements Persistable
{
  public FileEntry()
  {
  }

  public FileEntry(int nid, String nname, String nauthor, int nyear, int nsize, String npath)
  {
    id = nid;
    name = nname;
    author = nauthor;
    year = nyear;
    size = nsize;
    path = npath;
  }

  /**
   * Only the id is compared, so two entries with the same id but different names or paths count as
   * equal.
   */
  public final boolean equals(Object obj)
  {
    return obj instanceof FileEntry && ((FileEntry)obj).id == id;
  }

  public static final boolean fileExists(String filePath)
  {
    // A null or empty path returns false before File.exists is called, and any non-negative result
    // from File.exists counts as present.
    return filePath != null && filePath.length() > 0 && File.exists(filePath) >= 0;
  }

  /**
   * Fields are read in the order save writes them (id, name, author, path, year, size); changing
   * one order without the other misaligns every later field.
   */
  public final void load(DataInputStream stream) throws IOException
  {
    id = stream.readInt();
    name = stream.readUTF();
    author = stream.readUTF();
    path = stream.readUTF();
    year = stream.readInt();
    size = stream.readInt();
  }

  public final void save(DataOutputStream stream) throws IOException
  {
    stream.writeInt(id);
    stream.writeUTF(name);
    stream.writeUTF(author);
    stream.writeUTF(path);
    stream.writeInt(year);
    stream.writeInt(size);
  }

  public int    id;
  public String name;
  public String author;
  public String path;
  public int    year;
  public int    size;
}
