/*
 * Receives Firebase push messages, hands each one to the Capacitor push plugin, then posts or
 * removes system notifications according to the payload's "type" field. Direct messages become a
 * notification on the default channel with open, inline-reply and mark-read actions. Incoming
 * calls become an ongoing, full-screen notification on a ringtone channel with accept and decline
 * actions. Call cancels and read receipts remove notifications by recomputing the same ids from
 * the same keys. NotificationActionReceiver computes ids with identical code, so it can cancel
 * what this service posts, and token refreshes are passed on to the plugin.
 */
package ru.solnono.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class IntroFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Same value as NotificationActionReceiver.BASE_URL; every targetUrl extra built here points
     * under it.
     */
    private static final String BASE_URL = "https://messenger.example";
    private static final String DEFAULT_CHANNEL_ID = "default";
    /**
     * On Android O and later, a channel's importance and sound are fixed once it exists, so a
     * different ringtone setup only takes effect under a new channel id.
     */
    private static final String CALL_CHANNEL_ID = "incoming_calls_v2";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Any failure is swallowed, so a malformed payload only skips the notification and does
        // not crash the service.
        try {
            super.onMessageReceived(remoteMessage);

            try {
                // The plugin gets the message first; its failure is ignored so the local
                // notification below is still shown.
                PushNotificationsPlugin.sendRemoteMessage(remoteMessage);
            } catch (Exception ignored) {}

            Map<String, String> data = remoteMessage.getData();
            // A missing type yields null, which matches no branch, so nothing is shown for it.
            String type = data.get("type");

            if ("direct_message".equals(type)) {
                showDirectMessageNotification(data);
                return;
            }

            if ("incoming_call".equals(type)) {
                showIncomingCallNotification(data);
                return;
            }

            if ("call_cancel".equals(type)) {
                cancelIncomingCallNotification(data);
                return;
            }

            if ("dm_read".equals(type)) {
                cancelDirectMessageNotifications(data);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onNewToken(String token) {
        try {
            super.onNewToken(token);
            PushNotificationsPlugin.onNewToken(token);
        } catch (Exception ignored) {}
    }

    /**
     * Builds the direct-message notification from the payload; its id, and the request codes of
     * its three PendingIntents, all derive from conversationId.
     */
    private void showDirectMessageNotification(Map<String, String> data) {
        createDefaultChannel();

        // An empty conversationId still works, but all such messages then share the fallback id
        // 3000 and the same request codes.
        String conversationId = value(data, "conversationId");
        String senderName = value(data, "senderName");
        if (senderName.isEmpty()) senderName = "Новое сообщение";
        String body = value(data, "body");
        // The text falls back to the "message" key when "body" is absent or empty.
        if (body.isEmpty()) body = value(data, "message");

        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String serverId = value(data, "serverId");
        String memberId = value(data, "memberId");
        // targetUrl is set only when both ids are present. Example: serverId "s1" and memberId "m
        // 2" give BASE_URL + "/servers/s1/conversations/m%202".
        if (!serverId.isEmpty() && !memberId.isEmpty()) {
            open.putExtra("targetUrl", BASE_URL + "/servers/" + Uri.encode(serverId) + "/conversations/" + Uri.encode(memberId));
        }
        // With a per-conversation request code and FLAG_UPDATE_CURRENT, a newer message for the
        // same conversation replaces the extras of the earlier PendingIntent instead of reusing
        // stale ones.
        PendingIntent openPendingIntent = PendingIntent.getActivity(
                this,
                requestCode("open:" + conversationId),
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        RemoteInput remoteInput = new RemoteInput.Builder(NotificationActionReceiver.KEY_INLINE_REPLY)
                .setLabel("Ответить")
                .build();

        // FLAG_MUTABLE is needed because the system writes the typed RemoteInput text into this
        // intent; an immutable one would arrive without the reply.
        PendingIntent replyPendingIntent = PendingIntent.getBroadcast(
                this,
                requestCode("reply:" + conversationId),
                actionIntent(NotificationActionReceiver.ACTION_DM_REPLY, data),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );

        PendingIntent readPendingIntent = PendingIntent.getBroadcast(
                this,
                requestCode("read:" + conversationId),
                actionIntent(NotificationActionReceiver.ACTION_DM_READ, data),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_send,
                "Ответить",
                replyPendingIntent
        )
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .build();

        NotificationCompat.Action readAction = new NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_view,
                "Прочитано",
                readPendingIntent
        ).build();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(senderName)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(openPendingIntent)
                .addAction(replyAction)
                .addAction(readAction);

        // Keyed by conversation, so a new message replaces that conversation's earlier
        // notification instead of stacking a second one.
        notify(conversationId, builder);
    }

    private void showIncomingCallNotification(Map<String, String> data) {
        createCallChannel();

        String callId = value(data, "callId");
        String conversationId = value(data, "conversationId");
        // Prefers callId and falls back to conversationId; both cancel paths and the receiver's
        // accept and decline handlers use the same fallback, so they reach the same id.
        String notificationKey = callId.isEmpty() ? conversationId : callId;
        String callerName = value(data, "callerName");
        if (callerName.isEmpty()) callerName = "Кто-то";
        String mediaType = value(data, "mediaType");
        // Any mediaType other than "video", including an empty one, gets the audio wording.
        String title = "Входящий " + ("video".equals(mediaType) ? "видеозвонок" : "звонок");

        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String serverId = value(data, "serverId");
        String memberId = value(data, "memberId");
        String callerProfileId = value(data, "callerProfileId");
        // The server conversation link wins; otherwise the direct link by caller profile; with
        // neither, no targetUrl is attached.
        if (!serverId.isEmpty() && !memberId.isEmpty()) {
            open.putExtra("targetUrl", BASE_URL + "/servers/" + Uri.encode(serverId) + "/conversations/" + Uri.encode(memberId));
        } else if (!callerProfileId.isEmpty()) {
            open.putExtra("targetUrl", BASE_URL + "/channels/me/conversations/" + Uri.encode(callerProfileId));
        }
        PendingIntent openPi = PendingIntent.getActivity(
                this,
                requestCode("call-open:" + notificationKey),
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Accept starts the activity directly. The key is appended to the action because
        // PendingIntents compare action but not extras, so two calls would otherwise share one
        // intent.
        Intent accept = new Intent(this, MainActivity.class);
        accept.setAction(NotificationActionReceiver.ACTION_CALL_ACCEPT + ":" + notificationKey);
        accept.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The same extras, under the same names, that the receiver's handleCallAccept reads.
        accept.putExtra("notificationAction", NotificationActionReceiver.ACTION_CALL_ACCEPT);
        accept.putExtra("conversationId", conversationId);
        accept.putExtra("serverId", serverId);
        accept.putExtra("memberId", memberId);
        accept.putExtra("callerProfileId", callerProfileId);
        accept.putExtra("calleeProfileId", value(data, "calleeProfileId"));
        accept.putExtra("callId", callId);
        accept.putExtra("mediaType", mediaType);
        accept.putExtra("notificationKey", notificationKey);
        if (!serverId.isEmpty() && !memberId.isEmpty()) {
            // Example: mediaType "video" and callId "c1" give
            // "...?video=true&accepted=1&incomingAccepted=1&callId=c1"; an empty callId drops the
            // last parameter.
            accept.putExtra("targetUrl", BASE_URL + "/servers/" + Uri.encode(serverId) + "/conversations/" + Uri.encode(memberId) + "?" + ("video".equals(mediaType) ? "video" : "audio") + "=true&accepted=1&incomingAccepted=1" + (callId.isEmpty() ? "" : "&callId=" + Uri.encode(callId)));
        } else if (!callerProfileId.isEmpty()) {
            accept.putExtra("targetUrl", BASE_URL + "/channels/me/conversations/" + Uri.encode(callerProfileId) + "?" + ("video".equals(mediaType) ? "video" : "audio") + "=true&accepted=1&incomingAccepted=1" + (callId.isEmpty() ? "" : "&callId=" + Uri.encode(callId)));
        }
        PendingIntent acceptPi = PendingIntent.getActivity(
                this,
                requestCode("call-accept:" + notificationKey),
                accept,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        PendingIntent declinePi = PendingIntent.getBroadcast(
                this,
                requestCode("call-decline:" + notificationKey),
                actionIntent(NotificationActionReceiver.ACTION_CALL_DECLINE, data),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Ongoing keeps the user from swiping the call away; the full-screen intent lets the
        // system show openPi full screen, for instance on a locked device.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CALL_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(callerName + " звонит вам")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setOngoing(true)
                .setFullScreenIntent(openPi, true)
                .setContentIntent(openPi)
                .addAction(android.R.drawable.ic_menu_call, "Ответить", acceptPi)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Сбросить", declinePi);

        notify(notificationKey, builder);
    }

    /**
     * Removes the notification under its computed key and also under conversationId. Example: a
     * call posted without callId has id(conversationId); a cancel carrying callId "c" clears
     * id("c") and id(conversationId). The second cancel also removes a direct-message notification
     * for that conversation, since both use the same id.
     */
    private void cancelIncomingCallNotification(Map<String, String> data) {
        String callId = value(data, "callId");
        String conversationId = value(data, "conversationId");
        cancelNotification(notificationId(callId.isEmpty() ? conversationId : callId));
        if (!conversationId.isEmpty()) {
            cancelNotification(notificationId(conversationId));
        }
    }

    /**
     * "conversationIds" takes precedence; when present, "conversationId" is ignored. Example: "a,
     * b,,c" cancels a, b and c, skipping the blank entry.
     */
    private void cancelDirectMessageNotifications(Map<String, String> data) {
        String conversationIds = value(data, "conversationIds");
        if (!conversationIds.isEmpty()) {
            for (String conversationId : conversationIds.split(",")) {
                String trimmed = conversationId.trim();
                if (!trimmed.isEmpty()) {
                    cancelNotification(notificationId(trimmed));
                }
            }
            return;
        }

        String conversationId = value(data, "conversationId");
        if (!conversationId.isEmpty()) {
            cancelNotification(notificationId(conversationId));
        }
    }

    private void cancelNotification(int id) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }

    /**
     * Every payload entry becomes a string extra; the action alone tells the receiver what was
     * tapped.
     */
    private Intent actionIntent(String action, Map<String, String> data) {
        Intent intent = new Intent(this, NotificationActionReceiver.class);
        intent.setAction(action);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        return intent;
    }

    /**
     * Without a NotificationManager, nothing is posted and no error is raised.
     */
    private void notify(String key, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(notificationId(key), builder.build());
        }
    }

    /**
     * Below O channels don't exist and the builder's channel id is ignored. Re-creating an
     * existing channel changes nothing but its name and description, so calling this for every
     * message is harmless.
     */
    private void createDefaultChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel channel = new NotificationChannel(
                DEFAULT_CHANNEL_ID,
                "Сообщения",
                NotificationManager.IMPORTANCE_HIGH
        );

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private void createCallChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel channel = new NotificationChannel(
                CALL_CHANNEL_ID,
                "Входящие звонки",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Уведомления о входящих звонках");
        // The ringtone comes from the raw resource voice_call in this package, played with
        // ringtone usage.
        channel.setSound(
                Uri.parse("android.resource://" + getPackageName() + "/raw/voice_call"),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
        );
        channel.enableVibration(true);

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * A missing key becomes "", so callers only need to test isEmpty.
     */
    private static String value(Map<String, String> data, String key) {
        String value = data.get(key);
        return value == null ? "" : value;
    }

    // Empty keys share a fixed fallback id.
    static int notificationId(String key) {
        // Example: "ab".hashCode() is 97*31+98 = 3105, so its id is 3105. Distinct keys can hash
        // to the same id and then replace each other's notifications.
        if (key == null || key.isEmpty()) {
            return 3000;
        }
        return Math.abs(key.hashCode());
    }

    /**
     * The sign is kept, and the prefixes ("open:", "reply:", "read:", "call-...") give each action
     * of one conversation or call its own code.
     */
    private static int requestCode(String seed) {
        return seed == null ? 0 : seed.hashCode();
    }
}
