package midi;

import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.io.File;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads a standard MIDI file and builds the phone's melody of its notes, one note at a time: a
 * note that starts while another still sounds is left out.
 */
public class MidiPlayerFactory
{
    private int division;
    // int[] {tick, microseconds per quarter note}, by tick
    private Vector tempos = new Vector();
    // int[] {key, start tick, end tick}, by start tick
    private Vector notes = new Vector();

    public static final MidiPlayerFactory load(String path) throws IOException
    {
        File f = new File();
        int fd = f.open(path);
        byte[] data = new byte[f.length(fd)];
        int read = 0;
        while (read < data.length)
        {
            int n = f.read(fd, data, read, data.length - read);
            if (n <= 0)
                break;
            read += n;
        }
        f.close(fd);
        MidiPlayerFactory midi = new MidiPlayerFactory();
        midi.parse(new DataInputStream(new ByteArrayInputStream(data, 0, read)));
        return midi;
    }

    private void parse(DataInputStream in) throws IOException
    {
        // "MThd"
        if (in.readInt() != 0x4D546864)
            throw new IOException("Not a MIDI file");
        int headerLength = in.readInt();
        in.readUnsignedShort(); // format
        int trackCount = in.readUnsignedShort();
        division = in.readUnsignedShort();
        if (division == 0 || (division & 0x8000) != 0)
            throw new IOException("Unsupported time division");
        in.readFully(new byte[headerLength - 6]);
        for (int t = 0; t < trackCount; t++)
        {
            int chunkType = in.readInt();
            byte[] chunk = new byte[in.readInt()];
            in.readFully(chunk);
            // "MTrk"; other chunks are skipped
            if (chunkType == 0x4D54726B)
                parseTrack(new DataInputStream(new ByteArrayInputStream(chunk)));
        }
    }

    private void parseTrack(DataInputStream in) throws IOException
    {
        int tick = 0;
        int running = 0;
        int[] started = new int[128];
        for (int i = 0; i < 128; i++)
            started[i] = -1;
        while (true)
        {
            tick += readVarLength(in);
            int status = in.readUnsignedByte();
            int data1;
            if (status < 0x80)
            {
                // running status: the byte read is the first data byte
                if (running == 0)
                    throw new IOException("Data byte without status");
                data1 = status;
                status = running;
            }
            else if (status < 0xF0)
            {
                running = status;
                data1 = in.readUnsignedByte();
            }
            else
            {
                int metaType = (status == 0xFF) ? in.readUnsignedByte() : -1;
                byte[] data = new byte[readVarLength(in)];
                in.readFully(data);
                if (metaType == 0x2F) // end of track
                    return;
                if (metaType == 0x51 && data.length == 3)
                    insert(tempos, new int[] {tick, ((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF)}, 0);
                continue;
            }
            int type = status & 0xF0;
            // program change and channel pressure have one data byte
            if (type == 0xC0 || type == 0xD0)
                continue;
            int data2 = in.readUnsignedByte();
            if (type == 0x90 && data2 > 0)
            {
                started[data1] = tick;
            }
            else if ((type == 0x80 || type == 0x90) && started[data1] >= 0)
            {
                insert(notes, new int[] {data1, started[data1], tick}, 1);
                started[data1] = -1;
            }
        }
    }

    private static int readVarLength(DataInputStream in) throws IOException
    {
        int value = 0;
        int b;
        do
        {
            b = in.readUnsignedByte();
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    // keeps the vector ordered by the tick at index field of its items
    private static void insert(Vector v, int[] item, int field)
    {
        int i = v.size();
        while (i > 0 && ((int[]) v.elementAt(i - 1))[field] > item[field])
            i--;
        v.insertElementAt(item, i);
    }

    // milliseconds from the start of the file to the tick, through the tempo changes before it
    private int toMillis(int tick)
    {
        long micros = 0;
        int lastTick = 0;
        int tempo = 500000;
        for (int i = 0; i < tempos.size(); i++)
        {
            int[] change = (int[]) tempos.elementAt(i);
            if (change[0] >= tick)
                break;
            micros += (long) (change[0] - lastTick) * tempo / division;
            lastTick = change[0];
            tempo = change[1];
        }
        micros += (long) (tick - lastTick) * tempo / division;
        return (int) (micros / 1000);
    }

    public final Melody createMelody()
    {
        MelodyComposer composer = new MelodyComposer();
        int position = 0;
        for (int i = 0; i < notes.size(); i++)
        {
            int[] note = (int[]) notes.elementAt(i);
            int start = toMillis(note[1]);
            if (start < position)
                continue;
            if (start > position)
                composer.appendNote(-1, start - position);
            position = toMillis(note[2]);
            composer.appendNote(note[0], position - start);
        }
        return composer.getMelody();
    }
}
