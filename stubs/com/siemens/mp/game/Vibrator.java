package com.siemens.mp.game;

/**
 * Stand-in for the Siemens vibrator: prints what the phone would do.
 */
public class Vibrator
{
    public static void triggerVibrator(int length)
    {
        System.out.println("Vibrator " + length + " ms");
    }
}
