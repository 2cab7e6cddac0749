package com.siemens.mp.game;

/**
 * Stand-in for the Siemens sound API: prints the tone the phone would play.
 */
public class Sound
{
    public static void playTone(int frequency, int length)
    {
        System.out.println("Sound tone " + frequency + " Hz, " + length + " ms");
    }
}
