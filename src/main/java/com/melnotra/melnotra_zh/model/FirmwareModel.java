/*
 * Holds a firmware response as five strings: action, fwVersion, fwData, fwPass and productId.
 * Nothing is parsed or checked here, so fwData stays in whatever text form it arrived in until a
 * caller converts it.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

public class FirmwareModel extends HttpModel {

    private String action;
    /**
     * Held as a String, so ordering versions needs explicit parsing. Plain string comparison would
     * rank "1.10" before "1.9".
     */
    private String fwVersion;
    private String fwData;
    private String fwPass;
    private String productId;

    @Override
    public String toString() {
        return "FirmwareModel{" +
                "action='" + action + '\'' +
                ", fwVersion='" + fwVersion + '\'' +
                ", fwData='" + fwData + '\'' +
                ", fwPass='" + fwPass + '\'' +
                ", productId='" + productId + '\'' +
                '}';
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public String getFwData() {
        return fwData;
    }

    public void setFwData(String fwData) {
        this.fwData = fwData;
    }

    public String getFwPass() {
        return fwPass;
    }

    public void setFwPass(String fwPass) {
        this.fwPass = fwPass;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
    
}
