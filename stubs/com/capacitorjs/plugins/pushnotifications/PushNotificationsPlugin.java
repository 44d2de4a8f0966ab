// Stand-in for Capacitor's push notifications plugin, which can't be built here: it stands for the
// hand-off to the web layer and logs what it is handed.
package com.capacitorjs.plugins.pushnotifications;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

public class PushNotificationsPlugin {
    private static final String TAG = "PushNotificationsPlugin";

    public static void sendRemoteMessage(RemoteMessage remoteMessage) {
        Log.i(TAG, "message " + remoteMessage.getData());
    }

    public static void onNewToken(String token) {
        Log.i(TAG, "token " + token);
    }
}
