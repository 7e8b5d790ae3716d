/*
 * Drives NativeLocalNotification, NativeAlermLocalNotificationManager and the two broadcast
 * receivers against Robolectric's notification and alarm managers, then reads back what those
 * managers recorded. Robolectric never fires alarms on its own, so a test fires one by sending the
 * alarm's PendingIntent and then idling the main looper so the receiver runs. Robolectric gives
 * each test a fresh application, so IDs and channel names repeat freely between tests.
 */
package com.syvivex.localnotification

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings
import com.google.firebase.MessagingUnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NativeLocalNotificationTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val notificationManager = context.getSystemService(NotificationManager::class.java)
    private val alarmManager = context.getSystemService(AlarmManager::class.java)
    private val plugin = NativeLocalNotification()
    private val scheduler = NativeAlermLocalNotificationManager()

    /**
     * Looks up a drawable's resource ID by name. Resources.getIdentifier returns 0 when no
     * drawable has that name.
     */
    private fun drawable(name: String) = context.resources.getIdentifier(name, "drawable", context.packageName)

    @Test
    fun createChannelKeepsItsSettingsAndDefaultsANegativeImportance() {
        plugin.createChannel(context, "news", "News", "Daily news", NotificationManager.IMPORTANCE_HIGH)
        // No importance is passed here, so the parameter's default value is used; the assertion
        // below shows the channel ends up at IMPORTANCE_DEFAULT.
        plugin.createChannel(context, "plain", "Plain", "No importance given")

        val news = notificationManager.getNotificationChannel("news")
        assertEquals("News", news.name)
        assertEquals("Daily news", news.description)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, news.importance)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notificationManager.getNotificationChannel("plain").importance)
    }

    @Test
    fun createChannelTakesTheSoundFromTheAppsMetaData() {
        val soundId = drawable("notification_icon")
        // Puts the sound key into the app's meta-data, the place createChannel reads it from. Any
        // resource ID works here, so an existing drawable is used.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .applicationInfo!!.metaData.putInt("com.syvivex.localnotification.localnotification_sound", soundId)

        plugin.createChannel(context, "sound", "Sound", "With sound")

        assertEquals(Uri.parse("android.resource://${context.packageName}/$soundId"),
            notificationManager.getNotificationChannel("sound").sound)
    }

    @Test
    fun createNotificationPostsWithTheIconFromMetaDataAndOpensTheGame() {
        // Priority is left at its default value; only the category is given, by name.
        plugin.createNotification(context, 7, "news", "Title", "Text", category = Notification.CATEGORY_REMINDER)

        val notification = shadowOf(notificationManager).getNotification(7)
        assertEquals("news", notification.channelId)
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(Notification.CATEGORY_REMINDER, notification.category)
        // The small icon is the drawable named notification_icon.
        assertEquals(drawable("notification_icon"), notification.smallIcon.resId)
        assertEquals(NativeConstant.LOCAL_NOTIFICATION_GROUP, notification.group)
        // Kotlin's infix and binds tighter than !=, so this line tests only the auto-cancel bit.
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
        // The tap intent targets the game's activity, so tapping the notification opens the game.
        assertEquals(MessagingUnityPlayerActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun createNotificationLeavesAnEmptyTitleUnset() {
        plugin.createNotification(context, 8, "news", "", "Text only")

        // An empty title leaves EXTRA_TITLE unset, so it reads as null rather than as an empty
        // string.
        assertNull(shadowOf(notificationManager).getNotification(8).extras.getCharSequence(Notification.EXTRA_TITLE))
    }

    @Test
    fun aScheduledAlarmPostsTheNotificationWhenItFires() {
        val before = System.currentTimeMillis()
        scheduler.createAlermLocalNotification(context, 60, 5, "news", "Later", "A minute on")

        val alarm = shadowOf(alarmManager).scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // The trigger time is 60 s × 1000 = 60 000 ms after the call. Time passes during the call
        // itself, so the check allows any value from the time before the call plus 60 000 up to
        // the time after the call plus 60 000.
        assertTrue(alarm.triggerAtTime in before + 60_000..System.currentTimeMillis() + 60_000)

        // Sending the PendingIntent delivers the broadcast that the alarm would send at its
        // trigger time. idle() then runs the receiver, which posts notification 5.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()

        val notification = shadowOf(notificationManager).getNotification(5)
        assertEquals("news", notification.channelId)
        assertEquals("Later", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("A minute on", notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun theAlarmReceiverIgnoresAnotherRequestType() {
        // Any request type other than the alarm's own makes NativeAlarmReceiver post nothing.
        context.sendBroadcast(Intent(context, NativeAlarmReceiver::class.java)
            .putExtra(NativeConstant.REQUEST_TYPE_KEY, "other"))
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }

    @Test
    fun cancelAlermRemovesOnlyThatIdsAlarm() {
        scheduler.createAlermLocalNotification(context, 60, 5, "news", "Five", "")
        scheduler.createAlermLocalNotification(context, 60, 6, "news", "Six", "")

        // Cancelling ID 5 must leave the alarm for ID 6, so each ID needs its own PendingIntent.
        scheduler.cancelAlermLocalNotification(context, 5)

        val left = shadowOf(alarmManager).scheduledAlarms.single()
        // ID 6 gives request code 106, which is the ID plus 100.
        assertEquals(106, shadowOf(left.operation).requestCode)
    }

    @Test
    fun cancelNotificationRemovesByIdByDataAndAll() {
        val data = NativeNotificationData(5, 105, "news", "Five", "", 0, Notification.CATEGORY_EVENT)
        plugin.createNotification(context, data)
        plugin.createNotification(context, 6, "news", "Six", "")
        plugin.createNotification(context, 7, "news", "Seven", "")

        // Removing a notification by its data and removing one by ID 6 both work, which leaves
        // only Seven.
        plugin.cancelNotification(context, data)
        plugin.cancelNotification(context, 6)
        assertEquals(listOf("Seven"), shadowOf(notificationManager).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TITLE) })

        // cancelNotificationAll then clears every notification that is left.
        plugin.cancelNotificationAll(context)
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }

    @Test
    fun deleteChannelRemovesIt() {
        plugin.createChannel(context, "news", "News", "Daily news")

        plugin.deleteChannel(context, "news")

        assertNull(notificationManager.getNotificationChannel("news"))
    }

    @Test
    fun isPermissionFollowsTheChannelAndTheAppSwitch() {
        plugin.createChannel(context, "news", "News", "Daily news")
        // A channel at IMPORTANCE_NONE counts as not permitted.
        plugin.createChannel(context, "muted", "Muted", "Never shown", NotificationManager.IMPORTANCE_NONE)

        assertTrue(plugin.isPermission(context, "news"))
        assertFalse(plugin.isPermission(context, "muted"))
        // Turning notifications off for the whole app makes even the enabled channel report false.
        shadowOf(notificationManager).setNotificationsEnabled(false)
        assertFalse(plugin.isPermission(context, "news"))
    }

    @Test
    fun showSystemDialogOpensTheChannelSettingsFromApi26Only() {
        // The shadow of an Activity records the intents it starts, and nextStartedActivity returns
        // the next one and removes it.
        val activity = Robolectric.buildActivity(MessagingUnityPlayerActivity::class.java).setup().get()

        plugin.showSystemDialog(activity, "news")

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, started.action)
        assertEquals(context.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertEquals("news", started.getStringExtra(Settings.EXTRA_CHANNEL_ID))

        val sdk = Build.VERSION.SDK_INT
        // Setting SDK_INT to N_MR1, API 25, one level below O, shows that nothing is started. The
        // finally block puts the real value back so later tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            plugin.showSystemDialog(activity, "news")
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun notificationReceiverPostsOnTheAppsChannelAndOpensTheLaunchActivity() {
        context.sendBroadcast(Intent(context, NotificationReceiver::class.java)
            .putExtra("TITLE", "Hello").putExtra("MESSAGE", "From the game").putExtra("REQUEST_CODE", 3))
        shadowOf(Looper.getMainLooper()).idle()

        val notification = shadowOf(notificationManager).getNotification(3)
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("From the game", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(drawable("notification_icon"), notification.smallIcon.resId)
        val channelId = context.getString(context.resources.getIdentifier("notification_channel_id", "string", context.packageName))
        assertEquals(channelId, notification.channelId)
        // The channel exists after the broadcast, so the receiver created it with the name and
        // description asserted below.
        val channel = notificationManager.getNotificationChannel(channelId)
        assertEquals("Notifications", channel.name)
        assertEquals("Notifications from the game", channel.description)
        assertEquals(MessagingUnityPlayerActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // The content intent is also checked to be immutable.
        assertTrue(shadowOf(notification.contentIntent).isImmutable)
    }
}
