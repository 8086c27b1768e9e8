package com.valrinia.android.potagerconnecte.veritable.Models;

import android.util.Log;

import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

public class VPGarden implements Serializable
{
    private String              id;
    private String              deviceName;         // Nom du périphérique
    private String              deviceMac;          // Adresse MAC du périphérique
    private String              name;               // Nom du potager
    private Date                lastConnection;     // Date de dernière connexion
    /**
     * makeMemoryValues works only when this holds exactly four slots; the no-arg constructor
     * creates them with indexes 0 to 3.
     */
    private ArrayList<VPSlotData> slots;
    private boolean             isFake;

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

    /**
     * A null or empty name reads back as the placeholder, so callers never get null here even
     * though the field may hold it.
     */
    public String getName() {
        if (name == null || name.length() == 0) {
            return "** no name **";
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<VPSlotData> getSlots() {
        return slots;
    }

    public void setSlots(ArrayList<VPSlotData> slots) {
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

    public VPGarden() {
        this.id = UUID.randomUUID().toString();
        this.slots = new ArrayList<VPSlotData>();
        this.slots.add(new VPSlotData(0));
        this.slots.add(new VPSlotData(1));
        this.slots.add(new VPSlotData(2));
        this.slots.add(new VPSlotData(3));
    }

    /**
     * Stores the given list reference as is, with no count check. A null list counts as empty in
     * isEmpty and yields an all-zero image in makeMemoryValues.
     */
    public VPGarden(String id, final String deviceName, final String deviceMac, final String name, ArrayList<VPSlotData> slots, Date lastConnection) {
        this.id = id;
        this.deviceName = deviceName;
        this.deviceMac = deviceMac;
        this.name = name;
        this.slots = slots;
        this.lastConnection = lastConnection;
    }

    /**
     * True when slots is null, empty, or every slot has the empty status; one slot in any other
     * state makes it false.
     */
    public boolean isEmpty() {
        if (slots != null) {
            for (VPSlotData slot : slots) {
                if (slot.getStatus() != VPSlotData.SLOT_STATUS_EMPTY) {
                    return false;
                }
            }
        }
        return true;
    }

    // Transforme la mémoire du potager en 4 objets VPSlotData
    public ArrayList<VPSlotData> dispatchMemory(byte[] memory) {
        // Builds four fresh slots and never touches this.slots; the caller decides whether to
        // store the result.
        final ArrayList<VPSlotData> result = new ArrayList<>();
        result.add(new VPSlotData(0));
        result.add(new VPSlotData(1));
        result.add(new VPSlotData(2));
        result.add(new VPSlotData(3));
        // On attend précisément 80 octets
        if (memory == null || memory.length != 80) {
            return result;
        }
        int offset = 0;
        for (VPSlotData vdata : result) {
            // Status byte 2 marks an occupied record, as makeMemoryValues writes it. Any other
            // value leaves the slot at its default.
            if (memory[offset + 0] == 2) {
                final byte[] tmpArticleCode = new byte[15];
                System.arraycopy(memory, offset + 1, tmpArticleCode, 0, 15);
                // Decoded with the platform default charset. Zero bytes after a short code become
                // NUL characters, which lines up with the padding added when the catalogue is
                // loaded.
                final String articleCode = new String(tmpArticleCode);
                VPVegetable vegetal = DataManager.getInstance().getVegetableByArticleCode(articleCode);
                // An unknown article code leaves the slot at its default, the same as an
                // unoccupied record.
                if (vegetal != null) {
                    final byte day = memory[offset + 16];
                    final byte month = memory[offset + 17];
                    // The byte is signed, so a stored 24 gives 2024, while values from 128 to 255
                    // read back as negative and give years before 2000.
                    final int year = 2000 + memory[offset + 18];
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.set(Calendar.YEAR, year);
                    // Calendar months are zero-based, so a stored 3 (March) becomes MONTH 2. The
                    // calendar is lenient, so a day of 0 rolls back to the last day of the
                    // previous month.
                    cal.set(Calendar.MONTH, month - 1);
                    cal.set(Calendar.DAY_OF_MONTH, day);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    final Date startDate = cal.getTime();
                    vdata.setStatus(VPSlotData.SLOT_STATUS_IN_USE);
                    vdata.setStartDate(startDate);
                    vdata.setVegetable(vegetal);
                }
                Log.i("", "");
            }
            offset += 20;
        }
        return result;
    }

    // Transforme les différents SlotData en mémoire à écrire dans le potager
    public byte[] makeMemoryValues() {
        // Zero-filled. With a null list or a count other than four, all status bytes stay 0
        // instead of 1.
        final byte[] result = new byte[80];
        // On attend précisément 4 slots !!!
        if (slots == null || slots.size() != 4) {
            return result;
        }
        int offset = 0;
        for (VPSlotData vdata : slots) {
            boolean done = false;
            if (vdata.getStatus() == VPSlotData.SLOT_STATUS_IN_USE) {
                VPVegetable vegetal = vdata.getVegetable();
                Date startDate = vdata.getStartDate();
                if (vegetal != null && startDate != null) {
                    final String articleCode = vegetal.getArticleCode();
                    // Only codes of exactly 15 characters are written; shorter codes from the
                    // catalogue arrive already NUL-padded.
                    if (articleCode != null && articleCode.length() == 15) {
                        final byte[] tmpArticleCode = articleCode.getBytes();
                        GregorianCalendar cal = new GregorianCalendar();
                        cal.setTime(startDate);
                        // 14 March 2024 gives day 14, month 3, year 24. A year reads back
                        // correctly through dispatchMemory only from 2000 to 2127, because the
                        // year byte is signed.
                        final byte year = (byte) (cal.get(Calendar.YEAR) - 2000);
                        final byte month = (byte) (cal.get(Calendar.MONTH) + 1);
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
            // Any slot not written as occupied gets status 1, with its other 19 bytes left at
            // zero.
            if (!done) {
                result[offset] = 1;
            }
            offset += 20;
        }
        return result;
    }
}
