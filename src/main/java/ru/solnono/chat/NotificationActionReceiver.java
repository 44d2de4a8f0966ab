/*
 * Handles taps on the notification actions posted by IntroFirebaseMessagingService. onReceive
 * dispatches by action; reply, read, accept and decline each read string extras copied from the
 * push payload, cancel the matching notification with the same id rule, and POST a JSON body to
 * the server on a background thread kept alive by goAsync. Requests carry the WebView's cookies
 * for the base URL. Accept also opens MainActivity on a targetUrl for the call.
 */
package ru.solnono.chat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;

import androidx.core.app.RemoteInput;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationActionReceiver extends BroadcastReceiver {
    public static final String ACTION_DM_REPLY = "ru.solnono.chat.action.DM_REPLY";
    public static final String ACTION_DM_READ = "ru.solnono.chat.action.DM_READ";
    public static final String ACTION_CALL_ACCEPT = "ru.solnono.chat.action.CALL_ACCEPT";
    public static final String ACTION_CALL_DECLINE = "ru.solnono.chat.action.CALL_DECLINE";
    /**
     * Key under which the inline reply text is stored in the RemoteInput results.
     */
    public static final String KEY_INLINE_REPLY = "inline_reply";

    private static final String BASE_URL = "https://messenger.example";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;

        try {
            String action = intent.getAction();
            // Uses startsWith because the service appends ":" plus the notification key to the
            // accept action, e.g. "...CALL_ACCEPT:c1".
            if (action != null && action.startsWith(ACTION_CALL_ACCEPT)) {
                handleCallAccept(context, intent);
                return;
            }
            if (ACTION_DM_REPLY.equals(action)) {
                handleDmReply(context, intent);
                return;
            }
            if (ACTION_DM_READ.equals(action)) {
                handleDmRead(context, intent);
                return;
            }
            if (ACTION_CALL_DECLINE.equals(action)) {
                handleCallDecline(context, intent);
            }
        } catch (Exception ignored) {}
    }

    private void handleDmReply(Context context, Intent intent) {
        String conversationId = value(intent, "conversationId");
        CharSequence reply = null;
        try {
            // A missing result bundle or any exception leaves reply null, which ends the method
            // below.
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            reply = results == null ? null : results.getCharSequence(KEY_INLINE_REPLY);
        } catch (Exception ignored) {}

        String message = reply == null ? "" : reply.toString().trim();
        // An empty or whitespace-only reply, or no conversation, does nothing: no request is made
        // and the notification stays.
        if (message.isEmpty() || conversationId.isEmpty()) return;

        runAsync(() -> {
            String url = BASE_URL + "/api/direct-messages?conversationId=" + Uri.encode(conversationId);
            // The JSON is built by hand; e.g. say "hi" becomes {"content":"say \"hi\""}.
            String body = "{\"content\":\"" + jsonEscape(message) + "\"}";
            // The notification is cancelled only once the server took the reply. After a failure it
            // stays, so the reply is not lost unseen and can be sent again.
            if (postJson(url, body)) cancelNotification(context, notificationId(conversationId));
        });
    }

    private void handleDmRead(Context context, Intent intent) {
        String conversationId = value(intent, "conversationId");
        if (conversationId.isEmpty()) return;

        // Cancelled right away, before the request; the request's outcome is not checked.
        cancelNotification(context, notificationId(conversationId));

        runAsync(() -> {
            String url = BASE_URL + "/api/direct-messages/read";
            String body = "{\"conversationId\":\"" + jsonEscape(conversationId) + "\"}";
            postJson(url, body);
        });
    }

    private void handleCallAccept(Context context, Intent intent) {
        String conversationId = value(intent, "conversationId");
        String serverId = value(intent, "serverId");
        String memberId = value(intent, "memberId");
        String callerProfileId = value(intent, "callerProfileId");
        String calleeProfileId = value(intent, "calleeProfileId");
        String callId = value(intent, "callId");
        String mediaType = value(intent, "mediaType");
        if (mediaType.isEmpty()) mediaType = "audio";
        String notificationKey = value(intent, "notificationKey");
        // Mirrors the service's key rule, so the id matches the notification that was posted.
        if (notificationKey.isEmpty()) notificationKey = callId.isEmpty() ? conversationId : callId;

        cancelNotification(context, notificationId(notificationKey));

        // The lambda needs an effectively final variable, and mediaType was reassigned above.
        final String mediaTypeFinal = mediaType;
        runAsync(() -> {
            String url = BASE_URL + "/api/calls/dm-notification-action/accept";
            String body = "{\"conversationId\":\"" + jsonEscape(conversationId) + "\"," +
                    "\"callerProfileId\":\"" + jsonEscape(callerProfileId) + "\"," +
                    "\"calleeProfileId\":\"" + jsonEscape(calleeProfileId) + "\"," +
                    "\"callId\":\"" + jsonEscape(callId) + "\"," +
                    "\"mediaType\":\"" + jsonEscape(mediaTypeFinal) + "\"}";
            postJson(url, body);
        });

        Intent openIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is required because the receiver's context is not an activity.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String acceptedTargetUrl = null;
        if (!serverId.isEmpty() && !memberId.isEmpty()) {
            acceptedTargetUrl = BASE_URL + "/servers/" + Uri.encode(serverId) + "/conversations/" + Uri.encode(memberId) + "?" + ("video".equals(mediaType) ? "video" : "audio") + "=true&accepted=1&incomingAccepted=1" + (callId.isEmpty() ? "" : "&callId=" + Uri.encode(callId));
        } else if (!callerProfileId.isEmpty()) {
            acceptedTargetUrl = BASE_URL + "/channels/me/conversations/" + Uri.encode(callerProfileId) + "?" + ("video".equals(mediaType) ? "video" : "audio") + "=true&accepted=1&incomingAccepted=1" + (callId.isEmpty() ? "" : "&callId=" + Uri.encode(callId));
        }
        // With neither a server nor a caller link, no activity is started, but the accept request
        // has already been queued.
        if (acceptedTargetUrl != null && !acceptedTargetUrl.isEmpty()) {
            openIntent.putExtra("targetUrl", acceptedTargetUrl);
            openIntent.putExtra("notificationAction", ACTION_CALL_ACCEPT);
            openIntent.putExtra("conversationId", conversationId);
            openIntent.putExtra("callerProfileId", callerProfileId);
            openIntent.putExtra("calleeProfileId", calleeProfileId);
            openIntent.putExtra("callId", callId);
            openIntent.putExtra("notificationKey", notificationKey);
            // A failed launch is ignored; the notification is already cancelled and the request is
            // still sent.
            try {
                context.startActivity(openIntent);
            } catch (Exception ignored) {}
        }
    }

    private void handleCallDecline(Context context, Intent intent) {
        String conversationId = value(intent, "conversationId");
        String callerProfileId = value(intent, "callerProfileId");
        String calleeProfileId = value(intent, "calleeProfileId");
        String callId = value(intent, "callId");
        // Same key fallback as at posting time, so the ringing notification is the one removed.
        cancelNotification(context, notificationId(callId.isEmpty() ? conversationId : callId));

        runAsync(() -> {
            String url = BASE_URL + "/api/calls/dm-notification-action/decline";
            String body = "{\"conversationId\":\"" + jsonEscape(conversationId) + "\"," +
                    "\"callerProfileId\":\"" + jsonEscape(callerProfileId) + "\"," +
                    "\"calleeProfileId\":\"" + jsonEscape(calleeProfileId) + "\"," +
                    "\"callId\":\"" + jsonEscape(callId) + "\"}";
            postJson(url, body);
        });
    }

    /**
     * Returns true only for a 2xx response; a bad URL, a timeout or any I/O error gives false.
     */
    private static boolean postJson(String urlString, String body) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Up to 8 seconds to connect and another 8 to read, which bounds how long runAsync
            // holds the broadcast.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            // Reuse the WebView session so the request is authenticated.
            String cookie = CookieManager.getInstance().getCookie(BASE_URL);
            if (cookie != null && !cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }

            try (OutputStream os = connection.getOutputStream()) {
                // UTF-8 bytes, matching the charset declared in the header.
                os.write(body.getBytes("UTF-8"));
            }

            // Reading the response code is what actually sends the request. Only a 2xx answer counts
            // as sent.
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                // Runs on every path, including after an exception.
                connection.disconnect();
            }
        }
        return false;
    }

    private void runAsync(Runnable task) {
        // A thread per request. goAsync keeps the broadcast open until it finishes, so the process
        // is not ended before the request completes.
        final PendingResult pendingResult = goAsync();
        new Thread(() -> {
            try {
                task.run();
            } finally {
                // Finishes the pending result even if the task throws. Each handler calls runAsync
                // at most once per broadcast, which goAsync requires since it hands out the
                // broadcast's single pending result.
                pendingResult.finish();
            }
        }).start();
    }

    private static String value(Intent intent, String key) {
        String value = intent.getStringExtra(key);
        return value == null ? "" : value;
    }

    // Empty keys share a fixed fallback id.
    private static int notificationId(String key) {
        // Must stay identical to IntroFirebaseMessagingService.notificationId, or cancels here
        // would miss the notifications posted there.
        if (key == null || key.isEmpty()) {
            return 3000;
        }
        return Math.abs(key.hashCode());
    }

    /**
     * Any failure is ignored; a missing manager simply leaves the notification in place.
     */
    private static void cancelNotification(Context context, int id) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(id);
        } catch (Exception ignored) {}
    }

    /**
     * Backslashes are replaced first, so the backslashes added for quotes and control characters
     * are not doubled again.
     */
    private static String jsonEscape(String value) {
        if (value == null) return "";
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }
}
