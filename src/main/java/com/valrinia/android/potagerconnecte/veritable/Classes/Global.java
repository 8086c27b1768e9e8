package com.valrinia.android.potagerconnecte.veritable.Classes;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGarden2;

import java.util.Locale;

/**
 * Holds app-wide static state: feature flags, web URLs, indicator states, the local database
 * version and the program duration check.
 */
public class Global
{
    public static final boolean     allowFakeGarden             = false;                // N'autorise l'utilisation d'un faux potager que si le flag est à vrai

    public static final boolean     allowRemoteDatabaseUpdate   = false;

    public static final String      fakeGardenDeviceName        = "VERITABLE00000000";
    public static final String      fakeGardenName              = "FAKE GARDEN";

    public static VPGarden2         directConnexionGarden       = null;

    //----------------------------------------------------------------------------------------------------------------------------------------------------
    // ATTENTION : Toujours incrémenter le numero de version de la DB lors de l'export
    //----------------------------------------------------------------------------------------------------------------------------------------------------
    public static final int         ressourcesDatabaseVersion   = 34;
    //----------------------------------------------------------------------------------------------------------------------------------------------------

    static public RequestQueue      requestQueue                = null;

    public static String            videoUrl;
    public static String            legalURL;
    public static String            contactURL;
    public static String            faqURL;
    public static String            shopURL;

    public static final int         PROG_DURATION_OK                = 1;    // Durée du programme correcte
    public static final int         PROG_DURATION_TOO_SHORT         = 2;    // Durée du programme courte
    public static final int         PROG_DURATION_TOO_LONG          = 3;    // Durée du programme longue
    public static final int         PROG_DURATION_INVALID_TOO_LONG  = 4;    // Durée du programme invalide (trop long)
    public static final int         PROG_DURATION_INVALID_TOO_SHORT = 5;    // Durée du programme invalide (trop court)

    /**
     * Thresholds for computeProgramDurationStatus. They are compared only through getValue(), so
     * they share the unit of the duration passed in.
     */
    private static final TimeInterval   d12  = new TimeInterval(12,  0);
    private static final TimeInterval   d14  = new TimeInterval(14,  0);
    private static final TimeInterval   d17  = new TimeInterval(17,  0);
    private static final TimeInterval   d18  = new TimeInterval(18,  0);

    /**
     * 07 is an octal literal in Java. It equals 7 here, but writing 08 or 09 the same way would
     * not compile.
     */
    public static final TimeInterval    defaultStartLightCycle  = new TimeInterval(07, 0);
    public static final TimeInterval    defaultEndLightCycle    = new TimeInterval(23, 0);

    /**
     * Read once when the class loads, so a later change of the device locale is not reflected.
     */
    public static final String          currentLanguage         = Locale.getDefault().getLanguage().toUpperCase();

    //----------------------------
    // Etats des voyants
    //----------------------------
    public static boolean           statusLightModeAuto         = false;
    public static boolean           statusLightModeConfort      = false;
    public static boolean           statusWaterError            = false;                    // Une erreur est survenue sur le déclenchement de la pompe
    public static boolean           statusLingotRecycle         = false;                    // Le lingot de recyclage est détecté dans son emplacement, il faut le retirer
    public static boolean           statusLightModeError        = false;

    public static int getLocalDatabaseVersion(Context context)
    {
        // The "VPOT" file name and "LocalDatabaseVersion" key must match those in
        // setLocalDatabaseVersion.
        SharedPreferences   sharedPref = context.getSharedPreferences("VPOT", Context.MODE_PRIVATE);

        // Returns -1 when no version has been stored yet.
        return(sharedPref.getInt("LocalDatabaseVersion", -1));
    }

    public static void setLocalDatabaseVersion(Context context, int version)
    {
        SharedPreferences   sharedPref = context.getSharedPreferences("VPOT", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt("LocalDatabaseVersion", version);
        // commit() writes synchronously before returning, so the new version is persisted before
        // the caller continues.
        editor.commit();
    }

    /**
     * Bands: below 12:00 is invalid short, 12:00 to 14:00 is short, 14:00 to 17:00 is OK, 17:00 to
     * 18:00 is long, and above 18:00 is invalid long. Boundaries go to the earlier test, so
     * exactly 14:00 is TOO_SHORT and exactly 17:00 is OK.
     */
    public static int computeProgramDurationStatus(TimeInterval duration)
    {
        int durationValue   = duration.getValue();

        // le temps de programme est trop court dans tous les cas
        if(durationValue<d12.getValue())        return(PROG_DURATION_INVALID_TOO_SHORT);

        // le temps de programme est trop long dans tous les cas
        if(durationValue>d18.getValue())        return(PROG_DURATION_INVALID_TOO_LONG);

        // le temps de programme est court
        if((durationValue>=d12.getValue()) && (durationValue<=d14.getValue()))      return(PROG_DURATION_TOO_SHORT);

        // le temps de programme est OK
        if((durationValue>=d14.getValue()) && (durationValue<=d17.getValue()))      return(PROG_DURATION_OK);

        // le temps de programme est long
        if((durationValue>=d17.getValue()) && (durationValue<=d18.getValue()))      return(PROG_DURATION_TOO_LONG);

        return(PROG_DURATION_INVALID_TOO_LONG);
    }

}
