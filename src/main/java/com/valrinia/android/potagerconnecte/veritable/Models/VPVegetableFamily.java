package com.valrinia.android.potagerconnecte.veritable.Models;

import java.io.Serializable;

/**
 * Old-format vegetable family with a single name. DataManager2.convert turns it into a
 * VPVegetableFamily2 whose French name is this name.
 */
public class VPVegetableFamily implements Serializable {

    String id;
    String name;
    int index;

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

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public VPVegetableFamily() {   }
}
