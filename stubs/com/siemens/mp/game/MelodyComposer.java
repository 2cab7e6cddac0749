package com.siemens.mp.game;

/**
 * Stand-in for the Siemens melody composer: collects notes for a Melody.
 */
public class MelodyComposer
{
    private StringBuffer notes = new StringBuffer();

    /** Appends a note (a MIDI key number, or a negative number for a pause) of length ms. */
    public void appendNote(int note, int length)
    {
        notes.append(note < 0 ? " pause/" : " " + note + "/").append(length);
    }

    public Melody getMelody()
    {
        return new Melody(notes.toString());
    }
}
