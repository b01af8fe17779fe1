/*
 * Holds the shared language list, stores and applies the current language, and looks up UI text in
 * the language JSON held by MyApplication, falling back to the key itself. setText and setHint
 * apply that lookup to views. getVersionAllLangs reduces a stored language array to an
 * iso-to-version map.
 */
package com.melnotra.melnotra_zh.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.model.LanguageModel;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 多语言工具：界面文字来自服务器下发的语言包（{iso, version, name, langs:{key:text}}）
 */
public final class LanguageUtil {

    /**
     * Shared static list; setLanguageList swaps in the caller's list reference rather than copying
     * it.
     */
    private static List<LanguageModel> languageList = new ArrayList<>();

    private LanguageUtil() {
    }

    public static List<LanguageModel> getLanguageList() {
        return languageList;
    }

    public static void setLanguageList(List<LanguageModel> list) {
        languageList = list;
    }

    /**
     * 当前语言简写，未设置时取系统语言
     */
    public static String getCurrLanguage(Context context) {
        String language = (String) SharedPreferencesUtil.get(context, "language");
        // An empty or missing stored value falls back to the default locale, which
        // changeAppLanguage also sets. So after a switch with nothing stored, this returns the
        // switched-to iso.
        return TextUtils.isEmpty(language) ? Locale.getDefault().getLanguage() : language;
    }

    public static String getCurrLanguageName(String iso) {
        for (LanguageModel model : languageList) {
            if (model.getIso().equals(iso)) {
                return model.getName();
            }
        }
        // An unknown iso, or an empty list before setLanguageList runs, returns the iso itself.
        return iso;
    }

    public static void changeAppLanguage(Context context, String iso) {
        if (TextUtils.isEmpty(iso)) return;
        // Locale.setDefault changes the process-wide default, and updateConfiguration applies the
        // locale to this context's resources. An empty iso is ignored.
        Locale locale = new Locale(iso);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * 按key取当前语言包文字，没有时返回key
     */
    public static String getLanguageByKey(Context context, String key) {
        JSONObject languageJson = MyApplication.getApplication().getLanguageJson();
        JSONObject langs = languageJson == null ? null : languageJson.optJSONObject("langs");
        // A missing language JSON, a missing "langs" object or a missing key each yield the key,
        // so "login_title" would be shown as is.
        return langs == null ? key : langs.optString(key, key);
    }

    public static void setText(Context context, View view, String key) {
        // Views that aren't TextViews are ignored. EditText and Button are TextView subclasses, so
        // they do get text.
        if (view instanceof TextView) {
            ((TextView) view).setText(getLanguageByKey(context, key));
        }
    }

    public static void setHint(Context context, EditText editText, String key) {
        editText.setHint(getLanguageByKey(context, key));
    }

    /**
     * 本地语言包版本，{iso: version}，用于检测更新
     */
    public static String getVersionAllLangs(String allLanguages) {
        JsonObject versions = new JsonObject();
        if (!TextUtils.isEmpty(allLanguages)) {
            try {
                // Input like [{"iso":"en","version":"3"}] becomes {"en":"3"}. A later duplicate
                // iso overwrites an earlier one, a non-array gives "{}", and a parse error keeps
                // the entries added before it.
                JsonElement element = JsonParser.parseString(allLanguages);
                if (element.isJsonArray()) {
                    for (JsonElement lang : (JsonArray) element) {
                        JsonObject object = lang.getAsJsonObject();
                        versions.addProperty(object.get("iso").getAsString(), object.get("version").getAsString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return versions.toString();
    }
}
