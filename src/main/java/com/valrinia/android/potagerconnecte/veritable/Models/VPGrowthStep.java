package com.valrinia.android.potagerconnecte.veritable.Models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valrinia.android.potagerconnecte.veritable.Classes.Tools;

import java.io.Serializable;

public class VPGrowthStep implements Serializable
{
    public static final String GROWSTEP_GERMINATION = "G";
    public static final String GROWSTEP_CROISSANCE = "C";
    public static final String GROWSTEP_REMPLACEMENT = "X";
    public static final String GROWSTEP_RECOLTE = "R";
    public static final String GROWSTEP_NONE = "?";

    private String id;
    private String name;
    private String imageName;
    private String explanations;
    private int delay;
    private String dashboardStep;

    public VPGrowthStep() {
    }

    /**
     * Leaves id null; only the setter assigns it.
     */
    public VPGrowthStep(String name, String imageName, String explanations, int delay, String dashboardStep) {
        this.name = name;
        this.imageName = imageName;
        this.explanations = explanations;
        this.delay = delay;
        this.dashboardStep = dashboardStep;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getExplanations() {
        return explanations;
    }

    public void setExplanations(String explanations) {
        this.explanations = explanations;
    }

    public int getDelay() {
        return delay;
    }

    /**
     * The XML loader fills this with Integer.parseInt of the Delay text, so a malformed value
     * fails the whole catalogue load.
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getDashboardStep() {
        return dashboardStep;
    }

    public void setDashboardStep(String dashboardStep) {
        this.dashboardStep = dashboardStep;
    }

    /**
     * Passes the stored image name, which may be null, unchanged to Tools.getImageFromDatabase and
     * returns whatever that helper produces.
     */
    public Drawable getImage(Context c) {
        return Tools.getImageFromDatabase(c, imageName);
    }
}
