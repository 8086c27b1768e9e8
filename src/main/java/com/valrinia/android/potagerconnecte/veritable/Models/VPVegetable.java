/*
 * Describes a vegetable by ID, name, family ID, article code, image name and its list of
 * VPGrowthStep stages. getImage and getBitmap load the picture named by imageName through Tools.
 * growthStepFromDate picks the stage that a plant started on a given date has reached, using each
 * step's delay and dashboard step.
 */
package com.valrinia.android.potagerconnecte.veritable.Models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.valrinia.android.potagerconnecte.veritable.Classes.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class VPVegetable implements Serializable {

    String id;
    String name;
    String familyId;
    String articleCode;
    String imageName;
    ArrayList<VPGrowthStep> growthSteps;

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

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public String getArticleCode() {
        return articleCode;
    }

    public void setArticleCode(String articleCode) {
        this.articleCode = articleCode;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public ArrayList<VPGrowthStep> getGrowthSteps() {
        return growthSteps;
    }

    public void setGrowthSteps(ArrayList<VPGrowthStep> growthSteps) {
        this.growthSteps = growthSteps;
    }

    /**
     * Leaves growthSteps null, for which growthStepFromDate returns null.
     */
    public VPVegetable() {   }

    /**
     * Does not set articleCode or imageName; set them through their setters before relying on
     * getImage or getBitmap.
     */
    public VPVegetable(String id, String name, String familyId, ArrayList<VPGrowthStep> growthSteps) {
        this.setId(id);
        this.setName(name);
        this.setFamilyId(familyId);
        this.setGrowthSteps(growthSteps);
    }

    public Drawable getImage(Context context) {
        return Tools.getImageFromDatabase(context, this.imageName);
    }

    public Bitmap getBitmap(Context context) { return Tools.getBitmapFromDatabase(context, this.imageName); }

    /**
     * return VPGrowthStep based on given date (period of time) :
     * @param startDate
     * @return <VPGrowthStep>
     */
    public VPGrowthStep growthStepFromDate(Date startDate) {
        // Stays null when growthSteps is null or no step passes the filter below.
        VPGrowthStep result = null;


        if (growthSteps != null) {
            ArrayList<VPGrowthStep> filteredGrowthSteps = new ArrayList<VPGrowthStep>();
            for (VPGrowthStep step : growthSteps) {
                // Only steps with a dashboard step and a positive delay can be returned.
                if ((step.getDashboardStep() != null) && (step.getDelay() > 0)) filteredGrowthSteps.add(step);
            }
            // Sorts by delay ascending; equal delays keep their list order because
            // Collections.sort is stable.
            Collections.sort(filteredGrowthSteps, new Comparator<VPGrowthStep>() {
                @Override
                public int compare(VPGrowthStep o1, VPGrowthStep o2) {
                    if (o1.getDelay() > o2.getDelay())
                        return (1);
                    else if (o1.getDelay() < o2.getDelay())
                        return (-1);
                    else
                        return (0);
                }
            });

            Date endDate = Calendar.getInstance().getTime();
            // startDate must not be null, or getTime throws NullPointerException; a future date
            // gives a negative difference, so the first step is chosen.
            long diff = endDate.getTime() - startDate.getTime();
            double diffDays = (double) diff / (1000 * 60 * 60 * 24);
            // Returns the first step whose delay has not yet passed, or the last step once all
            // have: with delays 10, 30 and 60 and 12.5 days elapsed, 10 is passed over and 30 is
            // returned; after 90 days the 60-day step is returned.
            for (VPGrowthStep step : filteredGrowthSteps) {
                result = step;
                if (step.getDelay() >= diffDays) break;
            }
        }
        return result;
    }

}
