package com.valrinia.android.potagerconnecte.veritable.Classes;

/**
 * One trigger of a light cycle: a time of day and the power level set at that time.
 */
public class TimePower
{
    public TimeInterval time;
    public int          power;

    public TimePower()
    {
    }

    public TimePower(TimeInterval time, int power)
    {
        this.time   = time;
        this.power  = power;
    }
}
