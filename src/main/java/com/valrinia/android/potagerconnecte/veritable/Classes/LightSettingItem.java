package com.valrinia.android.potagerconnecte.veritable.Classes;

/**
 * One lighting step: a minute offset from the cycle start or end, and a power level.
 */
public class LightSettingItem
{
    public int      timeOffset;     // in minutes, positive or zero for starting steps and negative for ending steps.
    public int      power;          // power level

    public LightSettingItem(int time, int power)
    {
        this.timeOffset = time;
        this.power      = power;
    }
}
