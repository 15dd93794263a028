/*
 * Wraps a private SharedPreferences file named APPLICATION_PREFERENCES behind typed getters and
 * setters. Each construction registers itself as the global instance, so getInstance returns null
 * until one has been built and afterwards the latest one. Every put commits synchronously, and a
 * null value removes the key instead of storing it. Getters return null, -1 or the caller's
 * default when a key is absent. Lists of strings and longs are stored as single comma-joined
 * strings and split back on read.
 */
package com.zenmeren.commons;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Preferences {

    /**
     * Holds the most recently constructed instance; each new construction replaces it.
     */
    private static Preferences instance;
    protected final String preferencesName = "APPLICATION_PREFERENCES";
    protected SharedPreferences prefs;
    protected Context context;

    /**
     * Protected, so instances come from subclasses or code in this package.
     */
    protected Preferences(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        Preferences.instance = this;
    }

    public static Preferences getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setLanguage(String language) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LANGUAGE", language);
        // commit writes synchronously and blocks the caller until the write finishes, unlike
        // apply.
        editor.commit();
    }

    public String getLanguage() {
        if (prefs.contains("LANGUAGE")) {
            return prefs.getString("LANGUAGE", null);
        } else {
            return null;
        }
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    public void putString(String key, String value) {
        // Null means delete, so a later getString returns null just as if the key had never been
        // set.
        if (value == null) {
            remove(key);
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getString(String key) {
        if (prefs.contains(key)) {
            return prefs.getString(key, null);
        } else {
            return null;
        }
    }

    public void putInteger(String key, Integer value) {
        if (value == null) {
            remove(key);
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }


    /**
     * Absence also yields -1, so a stored -1 cannot be told apart from a missing key.
     */
    public int getInteger(String key) {
        if (prefs.contains(key)) {
            return prefs.getInt(key, -1);
        } else {
            return -1;
        }
    }

    public void putDate(String key, Date value) {
        if (value == null) {
            remove(key);
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as epoch milliseconds, so it reads back through getLong.
        editor.putLong(key, value.getTime());
        editor.commit();
    }

    public void putLong(String key, Long value) {
        if (value == null) {
            remove(key);
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public Long getLong(String key) {
        if (prefs.contains(key)) {
            // The fallback is never used because contains was checked first; a missing key gives
            // null, not Long.MIN_VALUE.
            return prefs.getLong(key, Long.MIN_VALUE);
        } else {
            return null;
        }
    }

    public void putBoolean(String key, Boolean value) {
        if (value == null) {
            remove(key);
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void putStringList(String key, ArrayList<String> list) {
        if (list == null) {
            remove(key);
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // getStringList splits on commas and drops empty pieces; for example ["a", "", "b"] is
        // stored as "a,,b" and reads back as ["a", "b"].
        editor.putString(key, joinStrings(list));
        editor.commit();
    }

    public ArrayList<String> getStringList(String key) {
        // An empty list is stored as "" and reads back as an empty list, while a missing key
        // returns null.
        String joinedValue = getString(key);
        if (joinedValue == null) {
            return null;
        } else {
            return splitStrings(joinedValue);
        }
    }

    public ArrayList<Long> getLongList(String key) {
        String joinedValue = getString(key);
        if (joinedValue == null) {
            return null;
        } else {
            return splitLongs(joinedValue);
        }
    }

    public void putLongList(String key, ArrayList<Long> list) {
        if (list == null) {
            remove(key);
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, joinLongs(list));
        editor.commit();
    }


    public boolean getBoolean(String key, boolean defaultValue) {
        if (prefs.contains(key)) {
            return prefs.getBoolean(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public void putJson(String key, JSONObject json) {
        if (json == null) {
            remove(key);
            return;
        }
        String jsonString = json.toString();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, jsonString);
        editor.commit();
    }

    public JSONObject getJson(String key) {
        if (prefs.contains(key)) {
            String jsonString = prefs.getString(key, null);
            try {
                // A stored value that does not parse as JSON is rethrown unchecked as a
                // RuntimeException.
                return new JSONObject(jsonString);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else {
            return null;
        }
    }

    protected static String joinStrings(ArrayList<String> strings) {
        StringBuilder joinedValues = new StringBuilder();
        for (int i = 0; i < strings.size(); i++) {
            joinedValues.append(strings.get(i));
            if (i < strings.size() - 1) {
                joinedValues.append(",");
            }
        }
        return joinedValues.toString();
    }

    protected static ArrayList<String> splitStrings(String source) {
        ArrayList<String> values = new ArrayList<String>();
        if (source != null) {
            if (source.length() > 0) {
                // String.split already drops trailing empty strings; the length check removes
                // empty ones in the middle.
                String[] splittedValues = source.split(",");
                for (String splittedValue : splittedValues) {
                    if (splittedValue.length() != 0) {
                        values.add(splittedValue);
                    }
                }
            }
        }
        return values;
    }

    protected static String joinLongs(ArrayList<Long> strings) {
        StringBuilder joinedValues = new StringBuilder();
        for (int i = 0; i < strings.size(); i++) {
            joinedValues.append(String.valueOf(strings.get(i)));
            if (i < strings.size() - 1) {
                joinedValues.append(",");
            }
        }
        return joinedValues.toString();
    }

    protected static ArrayList<Long> splitLongs(String source) {
        ArrayList<Long> values = new ArrayList<Long>();
        if (source != null) {
            if (source.length() > 0) {
                String[] splittedValues = source.split(",");
                for (String splittedValue : splittedValues) {
                    if (splittedValue.length() != 0) {
                        // Long.valueOf throws NumberFormatException on any piece that is not a
                        // number, such as a key that holds a string list.
                        values.add(Long.valueOf(splittedValue));
                    }
                }
            }
        }
        return values;
    }

}
