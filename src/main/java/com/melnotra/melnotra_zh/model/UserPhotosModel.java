/*
 * Describes one profile photo: its URL and a sex flag. It implements Serializable so it can be
 * written with Java serialization.
 */
package com.melnotra.melnotra_zh.model;

import java.io.Serializable;

public class UserPhotosModel implements Serializable {

    private String url;
    private int sex;//是否性感图（按viewSex模糊）

    public String getUrl() {
        return url;
    }

    public int getSex() {
        return sex;
    }
}
