package ru.solnono.chat;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import example.messenger.MessengerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the app with Robolectric as its host, on steps from a file:
 * {@code mvn -q test -Dtest=AppRun -Drun=FILE}. It starts MainActivity from the launcher, delivers
 * pushes and tokens to the service as FCM does and presses notification buttons as the system does.
 * The tests use the same host steps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    private static final String BASE_URL = "https://messenger.example";

    private ActivityController<MainActivity> main;
    private String shownUrl;
    private int pluginLogsShown;

    @Test
    public void run() throws Exception {
        MessengerServer.install();
        Context context = RuntimeEnvironment.getApplication();
        context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        main = deliver(null);
        print();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("run")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            String problem;
            try {
                problem = step(line);
            } catch (Exception e) {
                problem = "cannot read this line: " + e;
            }
            if (problem != null) System.out.println("! " + problem);
            join(before);
            print();
        }
    }

    private String step(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "cookie":
                CookieManager.getInstance().setCookie(BASE_URL, rest);
                return null;
            case "push":
                push(rest);
                return null;
            case "token":
                Robolectric.buildService(IntroFirebaseMessagingService.class).create().get().onNewToken(rest);
                return null;
            case "tap":
                String[] args = rest.split("\\s+", 3);
                if (args.length < 2) return "tap needs KEY BUTTON [TEXT]";
                Notification notification = shown(args[0]);
                if (notification == null) return "no notification is showing for " + args[0];
                if (!tap(notification, args[1], args.length > 2 ? args[2] : "")) {
                    return "no button " + args[1] + " on the notification for " + args[0];
                }
                main = deliver(main);
                return null;
            default:
                return "cannot read this line";
        }
    }

    /** An FCM data message of k=v&k=v (URL-encoded) handed to a newly created service, as FCM does. */
    static void push(String query) {
        Bundle data = new Bundle();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            data.putString(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        Robolectric.buildService(IntroFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }

    /** The notification showing for a conversationId or callId, by the service's own id rule. */
    static Notification shown(String key) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(IntroFirebaseMessagingService.notificationId(key));
    }

    /**
     * Sends the notification's button titled button ("open" for the notification itself) as the
     * system does, with text as the inline reply where the button takes one, and waits for the
     * requests it started. False when it has none.
     */
    static boolean tap(Notification notification, String button, String text)
            throws PendingIntent.CanceledException, InterruptedException {
        PendingIntent target = "open".equals(button) ? notification.contentIntent : null;
        Intent fillIn = new Intent();
        for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
            if (!action.title.toString().equals(button)) continue;
            target = action.actionIntent;
            RemoteInput[] inputs = action.getRemoteInputs();
            if (inputs == null) continue;
            Bundle results = new Bundle();
            for (RemoteInput input : inputs) results.putCharSequence(input.getResultKey(), text);
            RemoteInput.addResultsToIntent(inputs, fillIn, results);
        }
        if (target == null) return false;
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        target.send(RuntimeEnvironment.getApplication(), 0, fillIn);
        shadowOf(getMainLooper()).idle();
        join(before);
        return true;
    }

    /** The receiver posts on threads of its own: waits for those started since before, with a timeout. */
    static void join(Set<Thread> before) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) thread.join(10_000);
        }
    }

    /**
     * Hands each activity the app started to MainActivity: created, or onNewIntent when open. Others
     * (the system's permission dialog) are passed over.
     */
    static ActivityController<MainActivity> deliver(ActivityController<MainActivity> main) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                continue;
            }
            if (main == null) {
                main = Robolectric.buildActivity(MainActivity.class, intent).setup();
            } else {
                main.newIntent(intent);
            }
            shadowOf(getMainLooper()).idle();
        }
        return main;
    }

    /** The URL the activity's WebView shows. */
    static String url(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    private void print() throws InterruptedException {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            List<String> buttons = new ArrayList<>();
            if (notification.actions != null) {
                for (Notification.Action action : notification.actions) buttons.add(action.title.toString());
            }
            System.out.println("  notification " + posted.getId() + " [" + notification.getChannelId() + "] "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + buttons);
        }
        MessengerServer.Request request;
        while ((request = MessengerServer.poll(0)) != null) System.out.println("  server got " + request);
        String url = url(main.get());
        if (!url.equals(shownUrl)) System.out.println("  MainActivity shows " + url);
        shownUrl = url;
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PushNotificationsPlugin");
        for (; pluginLogsShown < logs.size(); pluginLogsShown++) {
            System.out.println("  push plugin got " + logs.get(pluginLogsShown).msg);
        }
    }
}
