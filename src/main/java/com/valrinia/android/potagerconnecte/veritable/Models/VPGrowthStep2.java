/*
 * Holds one growth stage of a vegetable: names and explanations per language, an image name, a
 * delay and a dashboard step code. getName and getExplanations pass the stored maps with
 * Global.currentLanguage to Tools.getTextFromLanguage, and getImage loads a Drawable named by
 * imageName through Tools. VPVegetable2.growthStepFromDate reads delay and dashboardStep to choose
 * the current stage.
 */
package com.valrinia.android.potagerconnecte.veritable.Models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valrinia.android.potagerconnecte.veritable.Classes.Global;
import com.valrinia.android.potagerconnecte.veritable.Classes.Tools;

import java.io.Serializable;
import java.util.HashMap;

public class VPGrowthStep2 implements Serializable {

    public static final String GROWSTEP_GERMINATION = "G";
    public static final String GROWSTEP_CROISSANCE = "C";
    public static final String GROWSTEP_RECOLTE = "R";
    public static final String GROWSTEP_REMPLACEMENT = "X";
    public static final String GROWSTEP_NONE = "?";

    private String id;
    private HashMap<String, String> mlnames = new HashMap<>();
    private HashMap<String, String> mlexplanations;
    private String imageName;
    /**
     * Delay in days; growthStepFromDate compares it with the days elapsed since the start date and
     * skips steps whose delay is 0 or less.
     */
    private int delay;
    /**
     * A step with a null dashboardStep is left out by growthStepFromDate, whatever its delay.
     */
    private String dashboardStep; // to calculate current vegetable growth status

    /**
     * Leaves id, imageName and dashboardStep null and delay 0, so such a step is never picked by
     * growthStepFromDate until delay and dashboardStep are set.
     */
    public VPGrowthStep2() {
        mlexplanations = new HashMap<String, String>();
    }

    /**
     * Stores the given maps themselves rather than copies and leaves id null; passing null for
     * either map replaces the empty default.
     */
    public VPGrowthStep2(HashMap<String, String> mlnames, String imageName, HashMap<String, String> mlexplanations, int delay, String dashboardStep) {
        this.mlnames = mlnames;
        this.imageName = imageName;
        this.mlexplanations = mlexplanations;
        this.delay = delay;
        this.dashboardStep = dashboardStep;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    public HashMap<String, String> getMlnames() {
        return mlnames;
    }
    public void setMlnames(HashMap<String, String> mlnames) {
        this.mlnames = mlnames;
    }

    public String getName() {
        return Tools.getTextFromLanguage(mlnames, Global.currentLanguage);
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public HashMap<String, String> getMlexplanations() {
        return mlexplanations;
    }

    public void setMlexplanations(HashMap<String, String> mlexplanations) {
        this.mlexplanations = mlexplanations;
    }

    public String getExplanations() {
        return Tools.getTextFromLanguage(mlexplanations, Global.currentLanguage);
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getDashboardStep() {
        return dashboardStep;
    }

    public void setDashboardStep(String dashboardStep) {
        this.dashboardStep = dashboardStep;
    }

    public Drawable getImage(Context context) {
        return Tools.getImageFromDatabase(context, this.imageName);
    }
}
