/*
 * Describes one garden slot by its index, the vegetable in it, the date it was started and a
 * status among unknown (0), empty (1) and in use (2).
 */
package com.valrinia.android.potagerconnecte.veritable.Models;

import java.io.Serializable;
import java.util.Date;

public class VPSlotData implements Serializable {

    public final static int SLOT_STATUS_UNKNOW = 0;
    public final static int SLOT_STATUS_EMPTY = 1;
    public final static int SLOT_STATUS_IN_USE = 2;

    private int index;
    private VPVegetable vegetable;
    private int status;
    private Date startDate;

    public int getIndex() {
        return index;
    }

    public VPVegetable getVegetable() {
        return vegetable;
    }

    public int getStatus() {
        return status;
    }

    public Date getStartDate() { return startDate; }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setVegetable(VPVegetable vegetable) {
        this.vegetable = vegetable;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStartDate(Date startDate) { this.startDate = startDate; }

    /**
     * An empty slot has status EMPTY and no vegetable or start date; SLOT_STATUS_UNKNOW is only
     * reached through setStatus, since both constructors set the status.
     */
    public VPSlotData(int index) {
        this.index = index;
        this.status = VPSlotData.SLOT_STATUS_EMPTY;
    }

    /**
     * Marks the slot IN_USE with the given vegetable and start date.
     */
    public VPSlotData(int index, VPVegetable vegetable, Date startDate) {
        this.index = index;
        this.status = VPSlotData.SLOT_STATUS_IN_USE;
        this.vegetable = vegetable;
        this.startDate = startDate;
    }
}
