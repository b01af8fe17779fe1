/*
 * Holds the emoji list; each entry stores one code point as an int.
 */
package com.melnotra.melnotra_zh.model;

/**
 * assets/EmojiList.json 的表情列表
 */
public class EmojiModel {

    private Emoji[] emoji_list;

    public Emoji[] getEmoji_list() {
        return emoji_list;
    }

    public static class Emoji {
        private int unicode;//码点

        public int getUnicode() {
            return unicode;
        }
    }
}
