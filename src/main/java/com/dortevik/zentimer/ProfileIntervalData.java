/*
 * Plain interval record; both ids start at -1 until set, and type defaults to
 * IntervalAlertData.TYPE_AFTER_START.
 */
package com.dortevik.zentimer;

public class ProfileIntervalData
{
    public int id = -1;
    public int profileID = -1;
    public String flags = "";   // combination of individual flag markers
    public int offset;
    public int sound;
    public int volume;
    public int strikes = 1;
    public String label = "";
    public int type = IntervalAlertData.TYPE_AFTER_START;
}
