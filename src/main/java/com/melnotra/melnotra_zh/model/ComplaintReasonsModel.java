/*
 * Holds one response field, complaintReasons, as a raw Gson JsonElement whose structure callers
 * must inspect. toString shows its JSON text.
 */
package com.melnotra.melnotra_zh.model;

import com.google.gson.JsonElement;
import com.melnotra.melnotra_zh.http.HttpModel;

public class ComplaintReasonsModel extends HttpModel {

    private JsonElement complaintReasons;

    @Override
    public String toString() {
        return "ComplaintReasonsModel{" +
                "complaintReasons=" + complaintReasons +
                '}';
    }

    public JsonElement getComplaintReasons() {
        return complaintReasons;
    }

    public void setComplaintReasons(JsonElement complaintReasons) {
        this.complaintReasons = complaintReasons;
    }

}
