/*
 * Login response carrying the session token and the language ISO code chosen for the user.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

public class LoginModel extends HttpModel {

    private String token;
    private String userLangIso;

    public String getToken() {
        return token;
    }

    public String getUserLangIso() {
        return userLangIso;
    }
}
