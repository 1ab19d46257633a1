/*
 * Holds the device type, run time and firmware version numbers as plain fields. The version
 * setters take bytes but store them in int fields, so each stored value keeps the byte's sign.
 */
package com.dalnevel.uxprotocol;

public class DeviceInfo {

    private byte deviceType;
    private byte runTime;
    private int majorVersion;
    private int minorVersion;
    private int buildVersion;

    public void setDeviceType(byte deviceType)
    {
        this.deviceType = deviceType;
    }

    public byte getDeviceType()
    {
        return deviceType;
    }

    public void setRunTime(byte runTime)
    {
        this.runTime = runTime;
    }

    public byte getRunTime()
    {
        return this.runTime;
    }

    /**
     * The byte is sign-extended: byte 10 stores 10, and (byte)200 stores -56.
     */
    public void setMajorVersion(byte majorVersion)
    {
        this.majorVersion = majorVersion;
    }

    public int getMajorVersion()
    {
        return majorVersion;
    }

    public void setMinorVersion(byte minorVersion)
    {
        this.minorVersion = minorVersion;
    }

    public int getMinorVersion()
    {
        return minorVersion;
    }

    public void setBuildVersion(byte buildVersion)
    {
        this.buildVersion = buildVersion;
    }

    public int getBuildVersion()
    {
        return buildVersion;
    }
}
