/*
 * One page of first-chat messages, with page and totalPage telling the caller whether another page
 * exists.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

public class ChatUpModel extends HttpModel {

    private int page;
    private int totalPage;
    private FirstChatModel[] firstChat;

    public int getPage() {
        return page;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public FirstChatModel[] getFirstChat() {
        return firstChat;
    }
}
