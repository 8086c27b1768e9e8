package com.valrinia.android.potagerconnecte.veritable.Classes;

/**
 * A time of day or a duration, held in seconds. TimeInterval(24,0) is kept as 24:00 and is not
 * wrapped to 0.
 */
public class TimeInterval
{
    private int     value;      // en secondes

    public TimeInterval(int hour, int minute)
    {
        this.value  = (hour * 3600) + (minute * 60);
    }

    public TimeInterval(int value)
    {
        this.value  = value;
    }

    public int getValue()
    {
        return(this.value);
    }

    public int getHour()
    {
        return(this.value / 3600);
    }

    public int getMinute()
    {
        return((this.value % 3600) / 60);
    }

    /**
     * Example: 7:05 gives "07:05".
     */
    public String toHourMinuteString()
    {
        return(String.format("%02d:%02d", getHour(), getMinute()));
    }

    /**
     * Duration from start to end. When end is before start the cycle crosses midnight: 22:00 to
     * 06:00 gives 8:00. Equal times give 0.
     */
    public static TimeInterval duration(TimeInterval start, TimeInterval end)
    {
        int     result  = end.getValue() - start.getValue();

        // Passage de minuit
        if(result<0) result = result + (24 * 3600);

        return(new TimeInterval(result));
    }
}
