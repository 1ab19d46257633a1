/*
 * Holds a date and time decoded from device bytes, with one setter per part. Only the year is
 * adjusted, by adding the signed byte to a base year. Month through second are stored as the
 * byte's signed value, with no validation.
 */
package com.dalnevel.uxprotocol;

public class TimeInfo {

    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;

    // The device sends the year as an offset from 2017
    public void setYear( byte year ) { this.year = 2017 + year; }

    public int getYear()
    {
        return year;
    }

    /**
     * A byte above 127 arrives negative: (byte)0xC8 stores -56.
     */
    public void setMonth( byte month )
    {
        this.month = month;
    }

    public int getMonth()
    {
        return month;
    }

    public void setDay( byte day )
    {
        this.day = day;
    }

    public int getDay()
    {
        return day;
    }

    public void setHour( byte hour )
    {
        this.hour = hour;
    }

    public int getHour()
    {
        return hour;
    }

    public void setMinute( byte minute )
    {
        this.minute = minute;
    }

    public int getMinute()
    {
        return minute;
    }

    public void setSecond( byte second )
    {
        this.second = second;
    }

    public int getSecond()
    {
        return second;
    }


}
