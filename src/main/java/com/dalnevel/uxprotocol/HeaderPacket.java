/*
 * Carries the decoded contents of a header packet: a type byte, battery, step, time and device
 * sub-objects, and readings for ECG scale, temperature and SpO2. Each field is set on its own
 * through its setter. The sub-objects start null and stay null until set, so readers must check
 * them; the number fields default to zero.
 */
package com.dalnevel.uxprotocol;

public class HeaderPacket {

    private byte packetType = 0;
    private BatteryInfo batteryInfo = null;
    private byte ecgSignalScale = 0;
    private StepHeaderInfo stepHeaderInfo = null;
    private TimeInfo timeInfo = null;
    private DeviceInfo deviceInfo = null;
    private float temperature = 0.0f;
    private int spO2 = 0;

    /**
     * Leaves packetType at 0 until setPacketType is called.
     */
    public HeaderPacket() {
    }

    public HeaderPacket( byte packetType )
    {
        this.packetType = packetType;
    }

    public void setPacketType(byte packetType)
    {
        this.packetType = packetType;
    }

    public byte getPacketType()
    {
        return this.packetType;
    }

    public void setBatteryInfo( BatteryInfo binfo )
    {
        // Stores the reference as given, so later changes to that BatteryInfo also show through
        // getBatteryInfo.
        this.batteryInfo = binfo;
    }

    public BatteryInfo getBatteryInfo()
    {
        return batteryInfo;
    }

    public void setECGSignalScale( byte ecgSignalScale )
    {
        this.ecgSignalScale = ecgSignalScale;
    }

    public byte getECGSignalScale()
    {
        return ecgSignalScale;
    }

    public void setStepHeaderInfo( StepHeaderInfo stepHeaderInfo )
    {
        this.stepHeaderInfo = stepHeaderInfo;
    }

    public StepHeaderInfo getStepHeaderInfo()
    {
        return this.stepHeaderInfo;
    }

    public void setTimeInfo( TimeInfo timeInfo )
    {
        this.timeInfo = timeInfo;
    }

    public TimeInfo getTimeInfo()
    {
        return this.timeInfo;
    }

    public void setDeviceInfo( DeviceInfo devinfo )
    {
        this.deviceInfo = devinfo;
    }

    public DeviceInfo getDeviceInfo()
    {
        return this.deviceInfo;
    }

    public void setTemperature( float temperature ) { this.temperature = temperature; }

    public float getTemperature() { return this.temperature; }

    public void setSpO2( int SpO2 ) { this.spO2 = SpO2; }

    public int getSpO2() { return this.spO2; }
}
