// Stand-in for the game framework's preferences (zf3): the app's default SharedPreferences.
package com.zf3.preferences;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zf3.core.a;

public class AndroidPreferences {
    private final SharedPreferences m_preferences = PreferenceManager.getDefaultSharedPreferences(a.e().d());

    public boolean hasKey(String key) {
        return m_preferences.contains(key);
    }

    public String getString(String key, String defaultValue) {
        return m_preferences.getString(key, defaultValue);
    }
}
