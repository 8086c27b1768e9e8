package com.valrinia.android.potagerconnecte.veritable.Models;

import android.util.Log;

import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

public class VPGarden2 implements Serializable
{
    private String              id;
    private String              deviceName;         // Nom du périphérique
    private String              deviceMac;          // Adresse MAC du périphérique
    private String              name;               // Nom du potager
    private Date                lastConnection;     // Date de dernière connexion
    private ArrayList<VPSlotData2> slots;
    private boolean             isFake;

    /**
     * Gets a random UUID and four slots indexed 0 to 3, which is the count makeMemoryValues
     * requires. Device fields and the name stay null.
     */
    public VPGarden2() {
        this.slots = new ArrayList<>();
        this.id = UUID.randomUUID().toString();
        this.slots = new ArrayList<>();
        this.slots.add(new VPSlotData2(0));
        this.slots.add(new VPSlotData2(1));
        this.slots.add(new VPSlotData2(2));
        this.slots.add(new VPSlotData2(3));
    }

    /**
     * The list passed in is stored by reference, and it may be null or hold any number of slots.
     */
    public VPGarden2(String id, final String deviceName, final String deviceMac, final String name, ArrayList<VPSlotData2> slots, Date lastConnection) {
        this.slots = new ArrayList<>();
        this.id = id;
        this.deviceName = deviceName;
        this.deviceMac = deviceMac;
        this.name = name;
        this.slots = slots;
        this.lastConnection = lastConnection;
    }

    // Les getters et setters

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getName() {
        if (name == null || name.length() == 0) {
            return "** no name **";
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<VPSlotData2> getSlots() {
        return slots;
    }

    public void setSlots(ArrayList<VPSlotData2> slots) {
        this.slots = slots;
    }

    public Date getLastConnection() {
        return lastConnection;
    }

    public void setLastConnection(Date lastConnection) {
        this.lastConnection = lastConnection;
    }

    public boolean isFake() {
        return isFake;
    }

    public void setFake(boolean fake) {
        isFake = fake;
    }

    /**
     * True for a null or empty list, or when every slot has the empty status.
     */
    public boolean isEmpty() {
        if (slots != null) {
            for (VPSlotData2 slot : slots) {
                if (slot.getStatus() != VPSlotData2.SLOT_STATUS_EMPTY) {
                    return false;
                }
            }
        }
        return true;
    }

    // Transforme la mémoire du potager en 4 objets VPSlotData2
    public ArrayList<VPSlotData2> dispatchMemory(byte[] memory) {
        // Returns new slots and leaves this.slots untouched.
        final ArrayList<VPSlotData2> result = new ArrayList<>();
        result.add(new VPSlotData2(0));
        result.add(new VPSlotData2(1));
        result.add(new VPSlotData2(2));
        result.add(new VPSlotData2(3));
        // On attend précisément 80 octets
        if (memory == null || memory.length != 80) {
            return result;
        }
        int offset = 0;
        for (VPSlotData2 vdata : result) {
            // Only status byte 2 is decoded; other records keep default slots.
            if (memory[offset + 0] == 2) {
                final byte[] tmpArticleCode = new byte[15];
                System.arraycopy(memory, offset + 1, tmpArticleCode, 0, 15);
                // Decoded with the default charset; NUL bytes from padding stay in the string used
                // for the lookup.
                final String articleCode = new String(tmpArticleCode);
                VPVegetable2 vegetal = DataManager2.getInstance().getVegetableByArticleCode(articleCode);
                if (vegetal != null) {
                    final byte day = memory[offset + 16];
                    final byte month = memory[offset + 17];
                    final int year = 2000 + memory[offset + 18];
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.set(Calendar.YEAR, year);
                    // Zero-based month: a stored 3 becomes MONTH 2.
                    cal.set(Calendar.MONTH, month - 1);
                    cal.set(Calendar.DAY_OF_MONTH, day);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    final Date startDate = cal.getTime();
                    vdata.setStatus(VPSlotData2.SLOT_STATUS_IN_USE);
                    vdata.setStartDate(startDate);
                    // Only the id is kept. makeMemoryValues turns it back into a vegetable, so an
                    // id missing from a later catalogue makes that slot be written as status 1.
                    vdata.setVegetableID(vegetal.getId());
                }
                Log.i("", "");
            }
            offset += 20;
        }
        return result;
    }

    // Transforme les différents SlotData en mémoire à écrire dans le potager
    public byte[] makeMemoryValues() {
        // All zeros when there are not exactly four slots.
        final byte[] result = new byte[80];
        // On attend précisément 4 slots !!!
        if (slots == null || slots.size() != 4) {
            return result;
        }
        int offset = 0;
        for (VPSlotData2 vdata : slots) {
            boolean done = false;
            if (vdata.getStatus() == VPSlotData2.SLOT_STATUS_IN_USE) {
                // Resolves the stored id against DataManager2's current catalogue at write time.
                VPVegetable2 vegetal = DataManager2.getInstance().getVegetableById(vdata.getVegetableID());
                Date startDate = vdata.getStartDate();
                if (vegetal != null && startDate != null) {
                    final String articleCode = vegetal.getArticleCode();
                    if (articleCode != null && articleCode.length() == 15) {
                        final byte[] tmpArticleCode = articleCode.getBytes();
                        GregorianCalendar cal = new GregorianCalendar();
                        cal.setTime(startDate);
                        final byte year = (byte) (cal.get(Calendar.YEAR) - 2000);
                        final byte month = (byte) (cal.get(Calendar.MONTH) + 1);
                        // 14 March 2024 encodes as 14, 3, 24. The signed year byte holds 2000 to
                        // 2127 for a correct round trip.
                        final byte day = (byte) cal.get(Calendar.DAY_OF_MONTH);
                        result[offset] = 2;
                        System.arraycopy(tmpArticleCode, 0, result, offset + 1, 15);
                        result[offset + 16] = day;
                        result[offset + 17] = month;
                        result[offset + 18] = year;
                        result[offset + 19] = 0;
                        done = true;
                    }
                }
            }
            // Status 1 marks every slot that could not be fully encoded.
            if (!done) {
                result[offset] = 1;
            }
            offset += 20;
        }
        return result;
    }
}
