/*
 * Wraps the app-private SharedPreferences file "MangaDatabase" in typed get and put calls. Writes
 * use apply(), so later reads see them at once while the disk write happens in the background. A
 * missing string reads as "" and a missing float as 0; MangaRepository relies on the empty string
 * meaning no record.
 */
package com.norlerio.manga_arab.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MangaDatabase {

    private SharedPreferences preferences;

    public MangaDatabase(Context context) {
        preferences = context.getSharedPreferences("MangaDatabase", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public float getFloat(String key) {
        return preferences.getFloat(key, 0);
    }

    public void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    /**
     * A list is stored as one string joined by a fixed separator. An absent key splits to an empty
     * list, and so does a list holding only "", since it joins to the empty string. The result is
     * a new ArrayList that callers may change.
     */
    public List<String> getList(String key) {
        return new ArrayList<String>(Arrays.asList(TextUtils.split(getString(key), "\u201a\u2017\u201a")));
    }

    public void putList(String key, List<String> list) {
        putString(key, TextUtils.join("\u201a\u2017\u201a", list));
    }

    public static String getDeviceKey(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
