/*
 * Decides whether an update is needed using Firebase Remote Config. Build with with(context),
 * attach a listener with onUpdateNeeded, then call check. check reads the values currently active
 * in the config and does not fetch or activate any itself. It calls the listener with the update
 * URL only when the required flag is true and the configured version text differs from the
 * installed versionName.
 */
package com.torvonix.tataji.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Compares the app's version with the one the remote configuration requires.
 */
public class ForceUpdateChecker {
    /**
     * These keys must match the parameter names defined in the remote configuration, or the
     * lookups return defaults.
     */
    public static final String KEY_UPDATE_REQUIRED = "force_update_required";
    public static final String KEY_CURRENT_VERSION = "force_update_current_version";
    public static final String KEY_UPDATE_URL = "force_update_store_url";

    private final Context context;
    /**
     * Optional. While it is null, check does nothing even when an update would be required.
     */
    private OnUpdateNeededListener onUpdateNeededListener;

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl);
    }

    private ForceUpdateChecker(Context context) {
        this.context = context;
    }

    public static ForceUpdateChecker with(Context context) {
        return new ForceUpdateChecker(context);
    }

    /**
     * Returns this checker so setup can be chained, as in
     * with(context).onUpdateNeeded(listener).check().
     */
    public ForceUpdateChecker onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener) {
        this.onUpdateNeededListener = onUpdateNeededListener;
        return this;
    }

    public void check() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        if (remoteConfig.getBoolean(KEY_UPDATE_REQUIRED)) {
            String currentVersion = remoteConfig.getString(KEY_CURRENT_VERSION);
            String updateUrl = remoteConfig.getString(KEY_UPDATE_URL);
            // The comparison is exact text equality, not version ordering. An installed "1.3"
            // against a configured "1.2" also triggers the listener.
            if (!TextUtils.equals(currentVersion, getAppVersion()) && onUpdateNeededListener != null) {
                onUpdateNeededListener.onUpdateNeeded(updateUrl);
            }
        }
    }

    /**
     * Reads versionName for this package. If the package lookup fails, it returns an empty version
     * name instead.
     */
    private String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
