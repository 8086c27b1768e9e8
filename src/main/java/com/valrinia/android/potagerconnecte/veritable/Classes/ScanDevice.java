package com.valrinia.android.potagerconnecte.veritable.Classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A garden board seen by a scan or taken from a saved garden. It travels between activities as
 * the "device" extra, so every field, known included, is written to the Parcel.
 */
public class ScanDevice implements Parcelable
{
    private String      name;           // nom affiché (nom du jardin si connu)
    private String      deviceName;     // nom Bluetooth de la carte
    private String      address;        // adresse MAC
    private boolean     fake;
    private boolean     known;          // la carte correspond à un jardin enregistré

    public ScanDevice(String name, String deviceName, String address, boolean isFake)
    {
        this.name       = name;
        this.deviceName = deviceName;
        this.address    = address;
        this.fake       = isFake;
        this.known      = false;
    }

    protected ScanDevice(Parcel in)
    {
        this.name       = in.readString();
        this.deviceName = in.readString();
        this.address    = in.readString();
        this.fake       = in.readByte() != 0;
        this.known      = in.readByte() != 0;
    }

    public static final Creator<ScanDevice> CREATOR = new Creator<ScanDevice>()
    {
        @Override
        public ScanDevice createFromParcel(Parcel in)
        {
            return(new ScanDevice(in));
        }

        @Override
        public ScanDevice[] newArray(int size)
        {
            return(new ScanDevice[size]);
        }
    };

    @Override
    public int describeContents()
    {
        return(0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Same order as the Parcel constructor.
        dest.writeString(this.name);
        dest.writeString(this.deviceName);
        dest.writeString(this.address);
        dest.writeByte((byte)(this.fake ? 1 : 0));
        dest.writeByte((byte)(this.known ? 1 : 0));
    }

    public String getName()
    {
        return(this.name);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDeviceName()
    {
        return(this.deviceName);
    }

    public String getAddress()
    {
        return(this.address);
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public boolean isFake()
    {
        return(this.fake);
    }

    public boolean isKnown()
    {
        return(this.known);
    }

    public void setKnown(boolean known)
    {
        this.known = known;
    }
}
