/*
 * Holds a vegetable family with an ID, names per language and an index; getName resolves the name
 * for Global.currentLanguage through Tools.getTextFromLanguage.
 */
package com.valrinia.android.potagerconnecte.veritable.Models;

import com.valrinia.android.potagerconnecte.veritable.Classes.Global;
import com.valrinia.android.potagerconnecte.veritable.Classes.Tools;

import java.io.Serializable;
import java.util.HashMap;

public class VPVegetableFamily2 implements Serializable {
    String id;
    HashMap<String, String> mlnames = new HashMap<String, String>();
    int index;

    /**
     * Leaves id null, index 0 and mlnames an empty map.
     */
    public VPVegetableFamily2() {

    }

    /**
     * Keeps the given map itself, so later changes by the caller show through getName.
     */
    public VPVegetableFamily2(String id, HashMap<String, String> mlnames, int index) {
        this.id = id;
        this.mlnames = mlnames;
        this.index = index;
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

    public int getIndex() { return index; }

    public void setIndex(int index) {
        this.index = index;
    }
}
