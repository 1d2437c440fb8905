/*
 * A plain bean that extends JsonClass, with one private field per device property, a setter for
 * each, and a getter for all but versionCode.
 */
package com.elleno.data;

import com.elleno.util.JsonClass;

/**
 * The device as reported to the server and the web pages: maker, model, device id and the
 * Android release (name and SDK level).
 */
public class DeviceInfo extends JsonClass {
    private String brand;
    private String model;
    private String imei;
    /**
     * The Android release name, paired with the SDK level held in versionCode.
     */
    private String versionName;
    /**
     * Write-only in this class, because setVersionCode is its only accessor.
     */
    private int versionCode;

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
