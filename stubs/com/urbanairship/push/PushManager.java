/*
 * Stand-in for the push service's PushManager: no push service is contacted; it keeps the
 * push state and tags it is given in the app's SharedPreferences.
 */
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.UAirship;

import java.util.Set;

public class PushManager {
    public static final String PREFERENCES = "com.urbanairship.push";
    private static final PushManager SHARED = new PushManager();

    public static PushManager shared() {
        return SHARED;
    }

    static SharedPreferences store() {
        return UAirship.getApplication().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void enablePush() {
        // Only the flag is stored here; the real PushManager also registers with the push service.
        store().edit().putBoolean(PushPreferences.PUSH_ENABLED, true).commit();
    }

    public void disablePush() {
        store().edit().putBoolean(PushPreferences.PUSH_ENABLED, false).commit();
    }

    public PushPreferences getPreferences() {
        return new PushPreferences();
    }

    public void setTags(Set<String> tags) {
        store().edit().putStringSet("tags", tags).commit();
    }
}
