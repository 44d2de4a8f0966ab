package ru.solnono.chat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;

import example.messenger.MessengerServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The app's jobs, run through its own wiring with Robolectric as the host (see AppRun). */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String DM = "type=direct_message&conversationId=conv1&senderName=Аня&body=Привет&serverId=s1&memberId=m1";
    private static final String CALL = "type=incoming_call&callId=c9&conversationId=conv1&callerName=Боб&mediaType=video"
            + "&serverId=s1&memberId=m+2&callerProfileId=p1&calleeProfileId=p2";
    private static final String ACCEPTED = "https://messenger.example/servers/s1/conversations/m%202?video=true&accepted=1&incomingAccepted=1&callId=c9";

    private final NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        MessengerServer.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CookieManager.getInstance().setCookie("https://messenger.example", "session=abc");
    }

    // 1, with the message keyed by its conversationId
    @Test
    public void directMessageShowsReplaceableNotificationThatOpensConversation() throws Exception {
        AppRun.push(DM);
        Notification shown = shadowOf(manager).getNotification(Math.abs("conv1".hashCode()));
        assertEquals("default", shown.getChannelId());
        assertEquals("Аня", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Привет", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ответить", shown.actions[0].title);
        assertNotNull(shown.actions[0].getRemoteInputs());
        assertEquals("Прочитано", shown.actions[1].title);

        AppRun.tap(shown, "open", "");
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://messenger.example/servers/s1/conversations/m1", opened.getStringExtra("targetUrl"));

        AppRun.push(DM.replace("Привет", "Ещё"));
        assertEquals(1, manager.getActiveNotifications().length);
        assertEquals("Ещё", AppRun.shown("conv1").extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void directMessageFallbacks() throws Exception {
        AppRun.push("type=direct_message&conversationId=conv2&message=Текст&serverId=s1");
        Notification shown = AppRun.shown("conv2");
        assertEquals("Новое сообщение", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Текст", shown.extras.getString(Notification.EXTRA_TEXT));
        AppRun.tap(shown, "open", "");
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasExtra("targetUrl"));
    }

    // 2, with the call keyed by its callId
    @Test
    public void incomingCallShowsRingingFullScreenNotification() {
        AppRun.push(CALL);
        Notification shown = shadowOf(manager).getNotification(Math.abs("c9".hashCode()));
        assertEquals("incoming_calls_v2", shown.getChannelId());
        assertTrue(manager.getNotificationChannel("incoming_calls_v2").getSound().toString().endsWith("/raw/voice_call"));
        assertEquals("Входящий видеозвонок", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Боб звонит вам", shown.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(shown.fullScreenIntent);
        assertEquals("Ответить", shown.actions[0].title);
        assertEquals("Сбросить", shown.actions[1].title);
        assertEquals(ACCEPTED, shadowOf(shown.actions[0].actionIntent).getSavedIntent().getStringExtra("targetUrl"));
    }

    @Test
    public void audioCallWithoutCallerOrServerRoutesToCallerProfile() throws Exception {
        AppRun.push("type=incoming_call&conversationId=conv3&callerProfileId=p1");
        Notification shown = AppRun.shown("conv3");
        assertEquals("Входящий звонок", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Кто-то звонит вам", shown.extras.getString(Notification.EXTRA_TEXT));
        AppRun.tap(shown, "open", "");
        assertEquals("https://messenger.example/channels/me/conversations/p1",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("targetUrl"));
    }

    // 3
    @Test
    public void callCancelRemovesCallNotification() {
        AppRun.push(CALL);
        AppRun.push("type=call_cancel&callId=c9");
        assertEquals(0, manager.getActiveNotifications().length);
    }

    // 4
    @Test
    public void dmReadRemovesMessageNotifications() {
        for (String id : new String[]{"a", "b", "c", "d"}) AppRun.push(DM.replace("conv1", id));
        AppRun.push("type=dm_read&conversationIds=a, b,,c&conversationId=d");
        assertEquals(1, manager.getActiveNotifications().length);
        assertNotNull(AppRun.shown("d"));
        AppRun.push("type=dm_read&conversationId=d");
        assertEquals(0, manager.getActiveNotifications().length);
    }

    // 5 and 6
    @Test
    public void pushesAndTokensReachThePlugin() {
        AppRun.push("type=unknown&conversationId=conv1");
        AppRun.push("conversationId=conv1");
        assertEquals(0, manager.getActiveNotifications().length);
        Robolectric.buildService(IntroFirebaseMessagingService.class).create().get().onNewToken("t1");
        String logs = ShadowLog.getLogsForTag("PushNotificationsPlugin").toString();
        assertTrue(logs, logs.contains("type=unknown"));
        assertTrue(logs, logs.contains("{conversationId=conv1}"));
        assertTrue(logs, logs.contains("token t1"));
    }

    // 7, where a reply that the server turns away keeps its notification
    @Test
    public void replyPostsMessageWithSessionCookie() throws Exception {
        AppRun.push(DM);
        CookieManager.getInstance().removeAllCookies(null);
        AppRun.tap(AppRun.shown("conv1"), "Ответить", "да");
        assertNull(MessengerServer.poll(5000).cookie);
        assertNotNull(AppRun.shown("conv1"));

        CookieManager.getInstance().setCookie("https://messenger.example", "session=abc");
        AppRun.tap(AppRun.shown("conv1"), "Ответить", "Скажи \"да\"\nпока");
        assertNull(AppRun.shown("conv1"));
        MessengerServer.Request request = MessengerServer.poll(5000);
        assertEquals("POST /api/direct-messages?conversationId=conv1", request.method + " " + request.path);
        assertEquals("session=abc", request.cookie);
        assertEquals("{\"content\":\"Скажи \\\"да\\\"\\nпока\"}", request.body);
    }

    @Test
    public void blankReplyIsDropped() throws Exception {
        AppRun.push(DM);
        AppRun.tap(AppRun.shown("conv1"), "Ответить", "  ");
        assertNotNull(AppRun.shown("conv1"));
        assertNull(MessengerServer.poll(0));
    }

    // 8
    @Test
    public void readPostsRead() throws Exception {
        AppRun.push(DM);
        AppRun.tap(AppRun.shown("conv1"), "Прочитано", "");
        assertNull(AppRun.shown("conv1"));
        MessengerServer.Request request = MessengerServer.poll(5000);
        assertEquals("/api/direct-messages/read {\"conversationId\":\"conv1\"}", request.path + " " + request.body);
    }

    // 9 and 11
    @Test
    public void acceptOpensAcceptedCallAndPostsAccept() throws Exception {
        ActivityController<MainActivity> main = start(new Intent());
        assertEquals("https://messenger.example", AppRun.url(main.get()));
        AppRun.push(CALL);
        AppRun.tap(AppRun.shown("c9"), "Ответить", "");
        AppRun.deliver(main);
        assertNull(AppRun.shown("c9"));
        assertEquals(ACCEPTED, AppRun.url(main.get()));
        MessengerServer.Request request = MessengerServer.poll(5000);
        assertEquals("/api/calls/dm-notification-action/accept session=abc", request.path + " " + request.cookie);
        assertEquals("{\"conversationId\":\"conv1\",\"callerProfileId\":\"p1\",\"calleeProfileId\":\"p2\","
                + "\"callId\":\"c9\",\"mediaType\":\"video\"}", request.body);
    }

    @Test
    public void acceptWithoutRouteOnlyPostsAccept() throws Exception {
        AppRun.push("type=incoming_call&callId=c8");
        AppRun.tap(AppRun.shown("c8"), "Ответить", "");
        Robolectric.buildActivity(MainActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        shadowOf(getMainLooper()).idle();
        assertNull(AppRun.shown("c8"));
        assertEquals("{\"conversationId\":\"\",\"callerProfileId\":\"\",\"calleeProfileId\":\"\",\"callId\":\"c8\","
                + "\"mediaType\":\"audio\"}", MessengerServer.poll(5000).body);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // 10
    @Test
    public void declinePostsDecline() throws Exception {
        AppRun.push(CALL);
        AppRun.tap(AppRun.shown("c9"), "Сбросить", "");
        assertNull(AppRun.shown("c9"));
        MessengerServer.Request request = MessengerServer.poll(5000);
        assertEquals("/api/calls/dm-notification-action/decline {\"conversationId\":\"conv1\",\"callerProfileId\":\"p1\","
                + "\"calleeProfileId\":\"p2\",\"callId\":\"c9\"}", request.path + " " + request.body);
    }

    // 11
    @Test
    public void mainActivityShowsTargetUrl() {
        ActivityController<MainActivity> main = start(new Intent().putExtra("targetUrl", "https://messenger.example/a"));
        assertEquals("https://messenger.example/a", AppRun.url(main.get()));
        main.newIntent(new Intent().putExtra("targetUrl", "https://messenger.example/b"));
        assertEquals("https://messenger.example/b", AppRun.url(main.get()));
    }

    private static ActivityController<MainActivity> start(Intent extras) {
        RuntimeEnvironment.getApplication().startActivity(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.solnono.chat").putExtras(extras));
        return AppRun.deliver(null);
    }
}
