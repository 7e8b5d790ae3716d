// Does the game's part: the calls that the game engine makes on the plug-in and the ad-view
// utilities, with Robolectric as Android. Not a test: it asserts nothing and prints what comes back.
// Run: mvn -q test -Pexample -Dtest=GameExample

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.elvovia.ad.AdViewUpdateTimer;
import com.elvovia.ad.BitmapFactoryUtil;
import com.elvovia.ad.Result;
import com.elvovia.ad.UpdateListener;
import com.elvovia.ad.internal.CachedFile;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.syvivex.localnotification.NativeAlermLocalNotificationManager;
import com.syvivex.localnotification.NativeLocalNotification;
import com.syvivex.localnotification.NotificationReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * NATIVE graphics mode lets Bitmap.compress and BitmapFactory work on real pixels, so the PNG
 * written at the end decodes to its true size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameExample {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

    /**
     * Prints every notification the shadow still holds, not only the newest, so each call shows
     * the state so far.
     */
    private void printPosted(String when) {
        System.out.println(when + ":");
        for (Notification n : shadowOf(notificationManager).getAllNotifications()) {
            System.out.println("  channel=" + n.getChannelId()
                    + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void play() throws Exception {
        // setup() runs the activity up to resumed. The plug-in calls get a real Activity, which
        // showSystemDialog needs in order to start the settings screen.
        Activity game = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
        NativeLocalNotification plugin = new NativeLocalNotification();
        NativeAlermLocalNotificationManager scheduler = new NativeAlermLocalNotificationManager();

        plugin.createChannel(game, "events", "Events", "Game events", -1);
        plugin.createChannel(game, "rewards", "Rewards", "Daily rewards", NotificationManager.IMPORTANCE_HIGH);
        System.out.println("channels: " + notificationManager.getNotificationChannels().size());

        plugin.createNotification(game, 1, "events", "Welcome", "The event has started",
                Notification.PRIORITY_DEFAULT, Notification.CATEGORY_EVENT);
        printPosted("posted now");

        // Schedules an RTC_WAKEUP alarm for 60 000 ms from now; nothing is posted until the
        // alarm's intent is delivered.
        scheduler.createAlermLocalNotification(game, 60, 5, "rewards", "Reward", "Your reward is ready",
                0, Notification.CATEGORY_REMINDER);
        scheduler.createAlermLocalNotification(game, 120, 6, "rewards", "Later", "Never shown",
                0, Notification.CATEGORY_REMINDER);
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        System.out.println("alarms scheduled: " + shadowOf(alarmManager).getScheduledAlarms().size());
        // Only the alarm for ID 6 is removed, so index 0 below is the alarm for ID 5.
        scheduler.cancelAlermLocalNotification(game, 6);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getScheduledAlarms().get(0);
        System.out.println("alarms after cancelling 6: " + shadowOf(alarmManager).getScheduledAlarms().size()
                + ", firing in " + (alarm.triggerAtTime - System.currentTimeMillis()) / 1000 + " s");
        // Robolectric does not fire alarms on its own, so sending the PendingIntent delivers the
        // broadcast now. idle() then runs the receiver, which posts Reward before the next print.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        printPosted("after the alarm fired");

        plugin.cancelNotification(game, 1);
        printPosted("after removing 1");

        System.out.println("isPermission(events): " + plugin.isPermission(game, "events"));
        plugin.showSystemDialog(game, "events");
        // Returns and removes the intent that showSystemDialog started, with the package and the
        // channel ID as extras.
        Intent settings = shadowOf(game).getNextStartedActivity();
        System.out.println("settings intent: " + settings + " extras=" + settings.getExtras());
        plugin.deleteChannel(game, "events");
        System.out.println("channels after deleting events: " + notificationManager.getNotificationChannels().size());

        // The receiver posts REQUEST_CODE 9 as notification 9, on the channel named by the string
        // resource notification_channel_id.
        context.sendBroadcast(new Intent(context, NotificationReceiver.class)
                .putExtra("TITLE", "Stamina").putExtra("MESSAGE", "Stamina is full").putExtra("REQUEST_CODE", 9));
        shadowOf(Looper.getMainLooper()).idle();
        printPosted("after NotificationReceiver's broadcast");

        AtomicInteger ticks = new AtomicInteger();
        // Keeping the listener in a local holds it strongly while ticks are counted; the timer
        // keeps listeners only weakly.
        UpdateListener listener = ticks::incrementAndGet;
        new AdViewUpdateTimer().addListener(listener);
        Thread.sleep(1000);
        // Ticks wait on the main looper, so only idle() runs them and lets them be counted.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ad view updates in 1 s: " + ticks.get());

        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "banner.png"))) {
            Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A text file does not decode, so its Result fails with
        // BITMAP_FACTORY_DECODE_FAIL_INVALID_IMAGE.
        Files.write(new File(context.getCacheDir(), "banner.txt").toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        for (String name : new String[] {"banner.png", "banner.txt"}) {
            // CachedFile resolves the bare name under the same cache directory the files were
            // written to.
            Result<Bitmap> result = BitmapFactoryUtil.decodeBitmap(new CachedFile(context, name));
            System.out.println(name + ": " + (result.isSuccess()
                    ? "Bitmap " + result.getValue().getWidth() + "x" + result.getValue().getHeight()
                    : "failure " + result.getError()));
        }
    }
}
