package com.dortevik.zentimer;

public class IntervalAlertData
{
    public static final int TYPE_AFTER_START = 0;
    public static final int TYPE_BEFORE_END = 1;
    public static final int TYPE_REPEAT_EVERY = 2;
    public static final int TYPE_BEGINNING_BELL = 3;

    public long id;
    public int type;          // TYPE_* definition
    public int offset = 0;    // seconds - the meaning of this value will vary with the type value
    public int sound = 0;     // index from sound array list - may differ based on type
    public int delay = 0;     // seconds
    public int volume = 100;  // 0 to 100
    public String flags = ""; // combination of individual flag markers
    public int strikes = 1;
    public String label = ""; // small text label to describe this alert

    /**
     * Active means flags lacks the "I" marker; flags must be non-null here.
     */
    public boolean isActive()
    {
        return !flags.contains("I");
    }

    /**
     * Removes every "I" or appends one, leaving other markers untouched; a null flags becomes
     * empty first.
     */
    public void setActive(boolean val)
    {
        if (flags == null)
        {
            flags = "";
        }
        if (val && flags.contains("I"))
        {
            flags = flags.replace("I", "");
        }
        if (!val && !flags.contains("I"))
        {
            flags += "I";
        }
    }
}
