/*
 * Holds two battery voltage readings, a maximum and a current value. Each is set and read on its
 * own, with no range check and no derived charge level.
 */
package com.dalnevel.uxprotocol;

public class BatteryInfo {

    private float maximumVoltage;
    private float currentVoltage;

    public void setMaximumVoltage( float maximumVoltage )
    {
        this.maximumVoltage = maximumVoltage;
    }

    public float getMaximumVoltage()
    {
        return maximumVoltage;
    }

    public void setCurrentVoltage( float currentVoltage )
    {
        this.currentVoltage = currentVoltage;
    }

    public float getCurrentVoltage()
    {
        return this.currentVoltage;
    }
}
