package com.dortevik.zentimer;

import java.util.ArrayList;

public class ProfileData
{
    public int id;
    public String name;
    public String flags = ""; // combination of individual flag markers
    public int duration;   // seconds
    public int sound = 0;     // Index from sound array list
    public int strikes = 1;
    /**
     * Raw list, so the compiler does not check what element type is stored.
     */
    public ArrayList intervals = new ArrayList();

    // Beginning bell values
    public boolean bbOn = false;
    public int bbVolume = 100;
    public int bbSound = 0;
    public int bbDelay = 0;
    public int bbStrikes = 1;

    /**
     * Stays -1 until a sequence is assigned.
     */
    public int sequence = -1;   //  Unassigned sequence
}
