package com.siemens.mp.game;

/**
 * Stand-in for the Siemens melody: prints what the phone would play.
 */
public class Melody
{
    private String notes;

    Melody(String notes)
    {
        this.notes = notes;
    }

    public void play()
    {
        System.out.println("Melody play:" + notes);
    }

    public static void stop()
    {
        System.out.println("Melody stop");
    }
}
