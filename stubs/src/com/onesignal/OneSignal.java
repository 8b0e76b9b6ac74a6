// Stand-in for the OneSignal push SDK's OneSignal (com.onesignal), see README.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Plain stand-in for the push service: this install's player id is a UUID made once and kept
 * in the "onesignal" SharedPreferences of the context given to startInit.
 */
public class OneSignal {
    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    private static final String PREFS = "onesignal";
    private static final String KEY_PLAYER_ID = "playerId";
    private static Context appContext;

    public static class Builder {
        // No notifications are shown here, so both display settings change nothing.
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public void init() {
            playerId();
        }
    }

    public static Builder startInit(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        return new Builder();
    }

    public static void idsAvailable(final IdsAvailableHandler handler) {
        final String playerId = playerId();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(playerId, null);
            }
        });
    }

    private static synchronized String playerId() {
        if (appContext == null) {
            return null;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_PLAYER_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_PLAYER_ID, id).commit();
        }
        return id;
    }
}
