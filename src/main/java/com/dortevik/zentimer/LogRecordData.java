/*
 * Mutable log entry whose helpers treat null or empty profile names and notes as absent.
 */
package com.dortevik.zentimer;

import java.util.Date;

public class LogRecordData
{
    public static final int STATE_LEGACY = 0;
    public static final int STATE_NEED_TO_SEND = 1;
    public static final int STATE_ATTEMPTING_SEND = 2;
    public static final int STATE_PROCESSED = 3;

    public int id;
    public String flags = "";
    public Date startTime;
    public int duration;
    public String activity = "";
    public String profileName = "";
    /**
     * New records start as needing to be sent, not in the zero-valued legacy state.
     */
    public int state = STATE_NEED_TO_SEND;
    public String notes;
    
    public boolean hasProfileName()
    {
        return profileName != null && profileName.length() > 0;
    }
    
    public boolean hasJournal()
    {
        return notes != null && notes.length() > 0;
    }

    public boolean wasIncomplete()
    {
        // A null flags string reads as complete instead of throwing.
        return flags != null ? flags.contains("A") : false;
    }
}
