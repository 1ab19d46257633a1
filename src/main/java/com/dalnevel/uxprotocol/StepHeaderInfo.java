/*
 * Holds the header values for step data: a mode, a load flag, the number of steps to load and the
 * date and time of the last sync. The load size can be built from two bytes, and the sync year is
 * rebuilt from an offset sent by the device. The other date and time parts are stored as sent.
 */
package com.dalnevel.uxprotocol;

public class StepHeaderInfo {

    private byte stepMode;
    private byte stepLoadFlag;
    private int loadStepSize;
    private int lastSyncYear;
    private int lastSyncMonth;
    private int lastSyncDay;
    private int lastSyncHour;
    private int lastSyncMinute;
    private int lastSyncSecond;

    public void setStepMode(byte stepMode)
    {
        this.stepMode = stepMode;
    }

    public byte getStepMode()
    {
        return stepMode;
    }

    public void setStepLoadFlag( byte loadFlag )
    {
        this.stepLoadFlag = loadFlag;
    }

    public byte getStepLoadFlag()
    {
        return stepLoadFlag;
    }

    public void setLoadStepSize( byte high, byte low )
    {
        // Combines the bytes with the high byte first. Each is masked to 0..255 so a negative byte
        // is not subtracted: high 0x01 and low 0x2C give 256 + 44 = 300, and the result ranges
        // from 0 to 65535.
        loadStepSize = (256*(high & 0xFF)) + (low & 0xFF);
    }

    public void setLoadStepSize( int loadSize )
    {
        loadStepSize = loadSize;
    }

    public int getLoadStepSize()
    {
        return loadStepSize;
    }

    // The device sends the year as an offset from 2017
    public void setLastSyncYear( byte lastSyncY )
    {
        // The byte is added with its sign, so an offset above 127 arrives negative and gives a
        // year before the base.
        lastSyncYear = 2017 + lastSyncY;
    }

    public int getLastSyncYear()
    {
        return lastSyncYear;
    }

    public void setLastSyncMonth( byte lastSyncM )
    {
        // Month, day, hour, minute and second take the byte's signed value with no masking and no
        // range check.
        lastSyncMonth = lastSyncM;
    }

    public int getLastSyncMonth()
    {
        return lastSyncMonth;
    }

    public void setLastSyncDay( byte lastSyncD )
    {
        lastSyncDay = lastSyncD;
    }

    public int getLastSyncDay()
    {
        return lastSyncDay;
    }

    public void setLastSyncHour( byte lastSyncH )
    {
        lastSyncHour = lastSyncH;
    }

    public int getLastSyncHour()
    {
        return lastSyncHour;
    }

    public void setLastSyncMinute( byte lastSyncMi )
    {
        lastSyncMinute = lastSyncMi;
    }

    public int getLastSyncMinute()
    {
        return lastSyncMinute;
    }

    public void setLastSyncSecond( byte lastSyncS )
    {
        lastSyncSecond = lastSyncS;
    }

    public int getLastSyncSecond()
    {
        return lastSyncSecond;
    }

}
