package com.valrinia.android.potagerconnecte.veritable.Classes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Steps relative to the start of the light cycle (offset >= 0) and to its end (offset < 0).
 * finalize() must run before computeBlocs, because only it sorts the lists and guarantees a
 * non-empty endSteps.
 */
public class LightSettings
{
    public ArrayList<LightSettingItem>  startSteps;
    public ArrayList<LightSettingItem>  endSteps;


    public LightSettings()
    {
        this.startSteps = new ArrayList<LightSettingItem>();
        this.endSteps   = new ArrayList<LightSettingItem>();
    }

    /**
     * This overrides Object.finalize, so the runtime may call it again before collection. Running
     * it twice changes nothing, because the second pass finds the 0 step already last.
     */
    @Override
    public void finalize()
    {
        // On tri les collections par @timeOffet
        Comparator<LightSettingItem>    comparator = new Comparator<LightSettingItem>()
        {
            @Override
            public int compare(LightSettingItem o1, LightSettingItem o2)
            {
                if(o1.timeOffset<o2.timeOffset) return(-1);
                if(o1.timeOffset>o2.timeOffset) return(1);
                return(0);
            }
        };

        // Ascending sort: end steps are negative, so the earliest one comes first and offset 0, if
        // present, comes last.
        Collections.sort(this.startSteps,comparator);
        Collections.sort(this.endSteps,comparator);

        // On vérifie qu'il y a bien une étape à l'heure 0mn et dans le cas contraire on en ajoute une
        if(this.endSteps.size()>0)
        {
            if(this.endSteps.get(this.endSteps.size()-1).timeOffset!=0)
            {
                LightSettingItem lightSettingItem = new LightSettingItem(0,0);

                this.endSteps.add(lightSettingItem);
            }
        }
        else
        {
            LightSettingItem lightSettingItem = new LightSettingItem(0,0);

            this.endSteps.add(lightSettingItem);
        }
    }

    /**
     * Returns 30 bytes, which hold 10 triplets (minute, hour, power) sorted by time, with unused
     * triplets set to 0xFF. At most 10 entries fit, counting the added 00:00 one; more would
     * overflow the array.
     */
    public byte[] computeBlocs(TimeInterval beginLight, TimeInterval endLight)
    {
        int             index=0;
        int             midnight    = (new TimeInterval(24,0)).getValue();  // On sait a priori que TimeInterval(0)<TimeInterval(24) ...
        byte[]          result;

        // Calcul des incidences sur les différents seuils

        ArrayList<TimePower>    startElements = new ArrayList<TimePower>();
        for(LightSettingItem item:this.startSteps)
        {
            TimePower       ts;
            // timeOffset is in minutes. The factor 60 puts it in the same unit as getValue().
            int             timeDelay   = item.timeOffset * 60;
            int             time;

            time = beginLight.getValue() + timeDelay;
            // The test is strict, so a step landing exactly on midnight is kept as 24:00 and not
            // wrapped to 0.
            if(time>midnight) time = time - midnight;       // Franchissement minuit (rare mais possible)

            ts          = new TimePower();
            ts.time     = new TimeInterval(time);
            ts.power    = item.power;

            startElements.add(ts);
        }

        ArrayList<TimePower>    endElements = new ArrayList<TimePower>();
        for(LightSettingItem item:this.endSteps)
        {
            TimePower       ts;
            int             timeDelay   = item.timeOffset * 60;     // endSeps contient des valeurs négatives
            int             time;

            time = endLight.getValue() + timeDelay;
            // Example: end at 00:30 with a -60 step gives -00:30, which wraps to 23:30.
            if(time<0) time = time + midnight;

            ts          = new TimePower();
            ts.time     = new TimeInterval(time);
            ts.power    = item.power;

            endElements.add(ts);
        }

        // Final list : regroupe les deux listes dans l'ordre chronologique
        ArrayList<TimePower>    finalElements = new ArrayList<TimePower>();

        // Collections.sort is stable, so this order decides which of two steps with the same time
        // comes first after sorting.
        if(beginLight.getValue()>endLight.getValue())
        {
            // Le début d'éclairage est supérieur à la fin d'éclairage (passage de minuit)
            finalElements.addAll(endElements);
            finalElements.addAll(startElements);
        }
        else
        {
            finalElements.addAll(startElements);
            finalElements.addAll(endElements);
        }

        // Classement par ordre croissant
        Comparator<TimePower>  comparator = new Comparator<TimePower>()
        {
            @Override
            public int compare(TimePower o1, TimePower o2)
            {
                if(o1.time.getValue()<o2.time.getValue()) return(-1);
                if(o1.time.getValue()>o2.time.getValue()) return(1);
                return(0);
            }
        };

        Collections.sort(finalElements,comparator);

        // Cas particulier : Si le premier élément de la liste est à 0h00, pas besoin d'ajouter le dernier seuil au début !!!!
        if(finalElements.get(0).time.getValue()>0)
        {
            TimePower   tail = finalElements.get(finalElements.size()-1);
            TimePower   ts   = new TimePower(new TimeInterval(0),tail.power);

            finalElements.add(0,ts);
        }

        // Here we go : conversion de la liste de couples en octets
        result  = new byte[30];
        for(TimePower element:finalElements)
        {
            int     hour    = element.time.getHour();
            int     minute  = element.time.getMinute();

            // Encode the trigger
            result[index++] = (byte)minute;
            result[index++] = (byte)hour;
            result[index++] = (byte)element.power;
        }

        // byte[] are initialized to 0 by default but 0:0 is a legal seuil (start of day), so in order to fill a specified number of cells, we will use 0xFF (no setting)
        while(index<30)
        {
            result[index++] = (byte)0xFF;
        }

        return(result);
    }

}
