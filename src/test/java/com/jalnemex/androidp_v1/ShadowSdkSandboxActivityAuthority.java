/*
 * Robolectric shadow that answers false for every intent, so LocalActivityManager can start tab
 * activities on SDK 35 where no sandbox exists.
 */
package com.jalnemex.androidp_v1;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host gap: on SDK 35 Robolectric has no SDK sandbox, and ActivityGroup's LocalActivityManager
 * fails asking it about every intent. No intent here is for the sandbox.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
