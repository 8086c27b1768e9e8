/*
 * Same slot record as VPSlotData, but refers to the vegetable by its ID string instead of holding
 * the vegetable object.
 */
package com.valrinia.android.potagerconnecte.veritable.Models;

import java.io.Serializable;
import java.util.Date;

public class VPSlotData2 implements Serializable {

    public final static int SLOT_STATUS_UNKNOW = 0;
    public final static int SLOT_STATUS_EMPTY = 1;
    public final static int SLOT_STATUS_IN_USE = 2;

    private int index;
    private String vegetableID;
    private int status;
    private Date startDate;

    public int getIndex() {
        return index;
    }

    public String getVegetableID() {
        return vegetableID;
    }

    public int getStatus() {
        return status;
    }

    public Date getStartDate() { return startDate; }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setVegetableID(String vegetableID) {
        this.vegetableID = vegetableID;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStartDate(Date startDate) { this.startDate = startDate; }

    /**
     * Leaves index 0, vegetableID and startDate null and status 0, which is SLOT_STATUS_UNKNOW.
     */
    public VPSlotData2() {

    }

    /**
     * Empty slot: status EMPTY, with no vegetable ID or start date.
     */
    public VPSlotData2(int index) {
        this.index = index;
        this.status = VPSlotData2.SLOT_STATUS_EMPTY;
    }

    /**
     * Uses VPSlotData.SLOT_STATUS_IN_USE, whose value 2 equals this class's own IN_USE constant.
     */
    public VPSlotData2(int index, String vegetableID, Date startDate) {
        this.index = index;
        this.status = VPSlotData.SLOT_STATUS_IN_USE;
        this.vegetableID = vegetableID;
        this.startDate = startDate;
    }
}
