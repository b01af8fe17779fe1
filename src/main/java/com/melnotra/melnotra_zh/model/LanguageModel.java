/*
 * Immutable description of a language pack, built only through the constructor; the three strings
 * have no setters.
 */
package com.melnotra.melnotra_zh.model;

/**
 * 语言包信息（不含文字内容 langs）
 */
public class LanguageModel {

    private String iso;
    /**
     * Kept as a String, so comparisons are textual unless the caller parses it.
     */
    private String version;
    private String name;

    public LanguageModel(String iso, String version, String name) {
        this.iso = iso;
        this.version = version;
        this.name = name;
    }

    public String getIso() {
        return iso;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }
}
