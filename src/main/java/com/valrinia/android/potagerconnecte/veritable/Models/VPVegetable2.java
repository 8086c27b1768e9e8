/*
 * Describes a vegetable with names per language, a family ID, article code, image name and its
 * VPGrowthStep2 stages. getName resolves the name for Global.currentLanguage through
 * Tools.getTextFromLanguage, and getImage and getBitmap load the picture named by imageName
 * through Tools. growthStepFromDate uses each stage's delay and dashboard step to pick the stage
 * reached by a plant started on a given date.
 */
package com.valrinia.android.potagerconnecte.veritable.Models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.valrinia.android.potagerconnecte.veritable.Classes.Global;
import com.valrinia.android.potagerconnecte.veritable.Classes.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class VPVegetable2 implements Serializable {

    String id;
    HashMap<String, String> mlnames = new HashMap<String, String>();
    String familyId;
    String articleCode;
    String imageName;
    /**
     * Starts as an empty list, so growthStepFromDate returns null until steps are added;
     * setGrowthSteps(null) brings back the null case that method checks for.
     */
    ArrayList<VPGrowthStep2> growthSteps = new ArrayList<>();

    public VPVegetable2() {   }

    /**
     * Stores the given map and list themselves, not copies; articleCode and imageName stay null.
     */
    public VPVegetable2(String id, HashMap<String, String> mlnames, String familyId, ArrayList<VPGrowthStep2> growthSteps) {
        this.setId(id);
        this.setMlnames(mlnames);
        this.setFamilyId(familyId);
        this.setGrowthSteps(growthSteps);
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

    public ArrayList<VPGrowthStep2> getGrowthSteps() {
        return growthSteps;
    }

    public void setGrowthSteps(ArrayList<VPGrowthStep2> growthSteps) {
        this.growthSteps = growthSteps;
    }

    public String getName() {
        return Tools.getTextFromLanguage(mlnames, Global.currentLanguage);
    }

    public Drawable getImage(Context context) {
        return Tools.getImageFromDatabase(context, this.imageName);
    }

    public Bitmap getBitmap(Context context) { return Tools.getBitmapFromDatabase(context, this.imageName); }

    /**
     * return VPGrowthStep2 based on given date (period of time) :
     * @param startDate
     * @return <VPGrowthStep2>
     */
    public VPGrowthStep2 growthStepFromDate(Date startDate) {
        // Returned as null when growthSteps is null or empty or no step qualifies.
        VPGrowthStep2 result = null;


        if (growthSteps != null) {
            ArrayList<VPGrowthStep2> filteredGrowthSteps = new ArrayList<VPGrowthStep2>();
            for (VPGrowthStep2 step : growthSteps) {
                // Steps made with the VPGrowthStep2 no-argument constructor have delay 0 and a
                // null dashboard step, so they are skipped here.
                if ((step.getDashboardStep() != null) && (step.getDelay() > 0)) filteredGrowthSteps.add(step);
            }
            // Ascending by delay; ties keep their list order.
            Collections.sort(filteredGrowthSteps, new Comparator<VPGrowthStep2>() {
                @Override
                public int compare(VPGrowthStep2 o1, VPGrowthStep2 o2) {
                    if (o1.getDelay() > o2.getDelay())
                        return (1);
                    else if (o1.getDelay() < o2.getDelay())
                        return (-1);
                    else
                        return (0);
                }
            });

            Date endDate = Calendar.getInstance().getTime();
            // Elapsed milliseconds from startDate to now; a null startDate throws
            // NullPointerException.
            long diff = endDate.getTime() - startDate.getTime();
            // Divides by 86,400,000 ms per day, so 3 days and 12 hours gives 3.5.
            double diffDays = (double) diff / (1000 * 60 * 60 * 24);
            // Takes the first step whose delay is at least the elapsed days, falling back to the
            // longest-delay step: delays 7, 21 and 45 with 3.5 days elapsed give the 7-day step,
            // and 50 days give the 45-day step.
            for (VPGrowthStep2 step : filteredGrowthSteps) {
                result = step;
                if (step.getDelay() >= diffDays) break;
            }
        }
        return result;
    }

}
