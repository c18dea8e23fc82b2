/*
 * Holds a device's name and address as plain properties; both are null until their setters are
 * called.
 */
package com.android.mltcode.blecorelib.bean;

/**
 * 设备: a band's Bluetooth name and MAC address.
 */
public class DeviceBean {
    private String name;
    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
