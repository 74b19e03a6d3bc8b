/*
 * Persists one session token under the key "token" in the private "session" preferences; load
 * gives an empty string, not null, when none is saved, and save and clear write asynchronously
 * through apply.
 */
package com.selnelor.mobile;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the session token in the app's private preferences.
 */
final class TokenStore {
    private final SharedPreferences prefs;

    TokenStore(Context context) { prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE); }

    String load() { return prefs.getString("token", ""); }

    void save(String token) { prefs.edit().putString("token", token).apply(); }

    void clear() { prefs.edit().remove("token").apply(); }
}
