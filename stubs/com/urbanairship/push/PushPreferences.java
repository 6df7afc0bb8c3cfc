/* Stand-in for the push service's preferences: reads what PushManager keeps. */
package com.urbanairship.push;

public class PushPreferences {
    static final String PUSH_ENABLED = "push_enabled";

    public boolean isPushEnabled() {
        return PushManager.store().getBoolean(PUSH_ENABLED, false);
    }
}
