/*
 * Holds one page of user search results, in the same page, totalPage and array shape as the other
 * list models.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

public class UserSearchModel extends HttpModel {

    private int page;
    private int totalPage;
    private User[] users;

    public int getPage() {
        return page;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public User[] getUsers() {
        return users;
    }

    /**
     * Adds no members, so each result has exactly the fields and methods of FansFocusModel.User.
     * As an inner class, it needs an enclosing UserSearchModel instance.
     */
    public class User extends FansFocusModel.User {
    }
}
