/*
 * Wraps one private SharedPreferences file. put stores a value by its runtime type, get reads by
 * the default's type, and string lists round-trip through Gson JSON.
 */
package com.melnotra.melnotra_zh.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地配置存储，一个配置文件
 */
public final class SharedPreferencesUtil {

    private static final String FILE_NAME = "melnotra_zh";

    private SharedPreferencesUtil() {
    }

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 按值的类型保存，null 则删除
     */
    public static void put(Context context, String key, Object object) {
        // put, remove and clear all use apply(), which updates memory at once and writes to disk
        // in the background.
        SharedPreferences.Editor editor = sp(context).edit();
        if (object == null) {
            editor.remove(key);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else {
            // Any other type, such as a Double or a String, is stored as toString() and reads back
            // only as a String.
            editor.putString(key, object.toString());
        }
        editor.apply();
    }

    /**
     * 读取字符串，没有时返回 null
     */
    public static Object get(Context context, String key) {
        return get(context, key, null);
    }

    /**
     * 按默认值的类型读取
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = sp(context);
        // The default's type must match how the key was stored; otherwise SharedPreferences throws
        // ClassCastException.
        if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        }
        return sp.getString(key, (String) defaultObject);
    }

    /**
     * 列表以 JSON 字符串保存，按字符串读取时也能原样取出
     */
    public static void putStringList(Context context, String key, List<String> list) {
        put(context, key, new Gson().toJson(list));
    }

    public static List<String> getStringList(Context context, String key) {
        // A missing key yields an empty list rather than null.
        String json = sp(context).getString(key, null);
        List<String> list = json == null ? null : new Gson().fromJson(json, new TypeToken<List<String>>() {
        }.getType());
        return list == null ? new ArrayList<>() : list;
    }

    public static void remove(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }

    public static void clear(Context context) {
        // Removes every key in this file, including the stored "language".
        sp(context).edit().clear().apply();
    }
}
