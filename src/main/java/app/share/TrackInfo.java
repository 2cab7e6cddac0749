/*
 * Describes a track or a search pattern: title, artist and file text, plus year and size, each
 * with a comparison code. It is persisted on a data stream and formatted by describe. Null text
 * fields are written as empty strings and read back as null.
 */
package app.share;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.io.Persistable;

public class TrackInfo implements Persistable
{
  public TrackInfo()
  {
  }

  public TrackInfo(int uniqueId, String trackTitle, String trackArtist, String trackFile,
      int releaseYear, byte yearCondition, int trackSize, byte sizeCondition)
  {
    this.id = uniqueId;
    this.title = trackTitle;
    this.artist = trackArtist;
    this.file = trackFile;
    this.year = releaseYear;
    this.yearOp = yearCondition;
    this.size = trackSize;
    this.sizeOp = sizeCondition;
  }

  public final void load(DataInputStream stream) throws IOException
  {
    id = stream.readInt();
    title = emptyToNull(stream.readUTF());
    artist = emptyToNull(stream.readUTF());
    file = emptyToNull(stream.readUTF());
    year = stream.readInt();
    yearOp = stream.readByte();
    size = stream.readInt();
    sizeOp = stream.readByte();
  }

  public final void save(DataOutputStream stream) throws IOException
  {
    stream.writeInt(id);
    stream.writeUTF(nullToEmpty(title));
    stream.writeUTF(nullToEmpty(artist));
    stream.writeUTF(nullToEmpty(file));
    stream.writeInt(year);
    stream.writeByte(yearOp);
    stream.writeInt(size);
    stream.writeByte(sizeOp);
  }

  private String emptyToNull(String value)
  {
    // An empty text read from the stream becomes null, which describe treats as an absent field.
    return (value.length() != 0) ? value : null;
  }

  private String nullToEmpty(String value)
  {
    return (value != null) ? value : "";
  }

  /**
   * Lists only the fields that are present: text fields when they are not null, and year or size
   * when its code is nonzero. The single-line form drops the text labels and joins fields with
   * commas. For example, title "Intro" with yearOp 2 and year 1999 gives "Intro, year >= 1999".
   */
  public final String describe(boolean multiLine)
  {
    StringBuffer sb = new StringBuffer();
    boolean first = true;
    if (title != null) { appendField(sb, "Title: ", title, first, multiLine); first = false; }
    if (artist != null) { appendField(sb, "Artist: ", artist, first, multiLine); first = false; }
    if (file != null) { appendField(sb, "File: ", file, first, multiLine); first = false; }
    if (yearOp != 0) { appendNumeric(sb, "year ", yearOp, year, first, multiLine); first = false; }
    if (sizeOp != 0) { appendNumeric(sb, "size ", sizeOp, size, first, multiLine); }
    return sb.toString();
  }

  private void appendField(StringBuffer sb, String label, String value, boolean first, boolean multiLine)
  {
    if (!first) sb.append(multiLine ? "\n" : ", ");
    if (multiLine) sb.append(label);
    sb.append(value);
  }

  private void appendNumeric(StringBuffer sb, String label, int condition, int value, boolean first, boolean multiLine)
  {
    if (!first) sb.append(multiLine ? "\n" : ", ");
    sb.append(label);
    sb.append(operatorSymbol(condition));
    sb.append(" ");
    sb.append(value);
  }

  /**
   * Code 2 gives >=, code 3 gives <=, and any other code gives =; describe never passes 0.
   */
  private String operatorSymbol(int condition)
  {
    if (condition == 2) return ">=";
    if (condition == 3) return "<=";
    return "=";
  }

  public int    id;
  public String title;
  public String artist;
  public String file;
  public int    year;
  public byte   yearOp;
  public int    size;
  public byte   sizeOp;
}
