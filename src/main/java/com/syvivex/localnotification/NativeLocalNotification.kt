/*
 * Builds and posts notifications, manages notification channels, and reports whether notifications
 * can be shown. createNotification builds a tap intent that opens MessagingUnityPlayerActivity and
 * takes the small icon from the manifest meta-data. It then posts through
 * NotificationManagerCompat under notificationId, the same id the cancel methods use.
 * createChannel reads an optional sound resource from the meta-data and registers the channel. On
 * API 26 and up a notification is only shown on a channel that already exists, so createChannel
 * must run first; below API 26 the channel methods do nothing.
 */
package com.syvivex.localnotification

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.MessagingUnityPlayerActivity

class NativeLocalNotification {

    @JvmField
    val _tag = NativeLocalNotification::class.simpleName

    fun createNotification(context: Context, notificationData: NativeNotificationData) {
        // Posts under data.notificationId, the id that cancelNotification removes; it also serves
        // as the request code of the tap PendingIntent.
        createNotification(
            context,
            notificationData.notificationId,
            notificationData.channelId,
            notificationData.textTitle,
            notificationData.textContent,
            notificationData.priority,
            notificationData.category
        )
    }

    /**
     * Posting again with an id that is already showing replaces that notification, because notify
     * reuses the id.
     */
    @SuppressLint("InlinedApi")
    fun createNotification(
        context: Context,
        notificationId: Int,
        channelId: String,
        textTitle: String,
        textContent: String,
        priority: Int = NotificationCompat.PRIORITY_DEFAULT,
        category: String = NotificationCompat.CATEGORY_EVENT
    ) {
        Log.d("createNotification", "packageName=${context.getPackageName()}")
        // Create an explicit intent for an Activity in your app
        val intent = Intent(context, MessagingUnityPlayerActivity::class.java).apply {
            // Tapping clears the app's existing task and starts the activity as the root of a new
            // one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // Every tap intent is identical, so the notificationId request code is what keeps each
        // notification's PendingIntent separate. With a shared request code, FLAG_UPDATE_CURRENT
        // would make them all one PendingIntent.
        val pendingIntent: PendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                createPendingIntentM(context, notificationId, intent)
            } else {
                createPendingIntent(context, notificationId, intent)
            }

        val builder = NotificationCompat.Builder(context, channelId)

        // From API 33 the flags-object overload of getApplicationInfo is used; older versions use
        // the int-flags overload.
        val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            getApplicationInfoS(context, PackageManager.GET_META_DATA)
        } else {
            getApplicationInfo(context, PackageManager.GET_META_DATA)
        }
        val metaDatas = appInfo.metaData
        // The icon's manifest meta-data, given as a resource reference, is read back as an int
        // resource id. Without any meta-data no small icon is set.
        if (metaDatas != null) {
            // meta-dataに記載したやつ
            val iconId = metaDatas.getInt("com.syvivex.localnotification.localnotification_icon")
            builder.setSmallIcon(iconId)
        }

        // An empty title leaves the title unset instead of showing a blank line.
        if( textTitle != "" ) {
            builder.setContentTitle(textTitle)
        }

        builder.setContentText(textContent)
            .setPriority(priority)
            .setCategory(category)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setGroup(NativeConstant.LOCAL_NOTIFICATION_GROUP)

        val notification: Notification = builder.build()

        // now we have to pass the notification to notification manager
        // to delivers it to the user
        NotificationManagerCompat.from(context).apply {
            // notificationId is a unique int for each notification that you must define
            notify(notificationId, notification)
        }
    }

    fun updateNotification(notificationId: Int) {
        
    }

    fun cancelNotification(context: Context, notificationData: NativeNotificationData) {
        cancelNotification(context, notificationData.notificationId)
    }

    /**
     * This removes a notification that is already posted; an alarm still pending is cancelled
     * through cancelAlermLocalNotification.
     */
    fun cancelNotification(context: Context, notificationId: Int) {
        NotificationManagerCompat.from(context).cancel(notificationId)
    }

    /**
     * This clears this app's posted notifications only; alarms already scheduled will still fire
     * and post new ones.
     */
    fun cancelNotificationAll(context: Context) {
        NotificationManagerCompat.from(context).cancelAll()
    }

    /**
     * Convenience overload: a negative importance means IMPORTANCE_DEFAULT, and the sound comes
     * from manifest meta-data. It delegates with vibration, lights, a blue light, private
     * lock-screen visibility and a badge.
     */
    fun createChannel(context: Context, channelId: String, channelName: String, channelDescription: String,
                      importance: Int = -1,) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance_work = if (importance < 0) NotificationManager.IMPORTANCE_DEFAULT else importance
            val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                getApplicationInfoS(context, PackageManager.GET_META_DATA)
            } else {
                getApplicationInfo(context, PackageManager.GET_META_DATA)
            }
            val metaDatas = appInfo.metaData
            var soundUrl: Uri? = null
            if (metaDatas != null) {
                // meta-dataに記載したやつ
                val soundId = metaDatas.getInt("com.syvivex.localnotification.localnotification_sound", 0)
                if (soundId > 0) {
                    soundUrl = Uri.parse("android.resource://" + context.packageName + "/" + soundId)
                    Log.d("createChannel", "audioUri=$soundUrl")
                }
            }
            createChannel(context, channelId, channelName, channelDescription, importance_work,
                true, true, Color.BLUE,
                Notification.VISIBILITY_PRIVATE, true, soundUrl)
        }
    }

    /**
     * Calling createNotificationChannel with an existing channel id only updates properties such
     * as name and description. Importance, vibration, lights and sound stay as first created
     * unless the channel is deleted and created again.
     */
    @SuppressLint("ObsoleteSdkInt")
    @TargetApi(Build.VERSION_CODES.O)
    fun createChannel(context: Context, channelId: String, channelName: String, channelDescription: String,
                      importance: Int = -1,
                      vibration: Boolean = true, light: Boolean = true,
                      lightColor: Int = Color.BLUE, lockScreenVisibility: Int = Notification.VISIBILITY_PRIVATE,
                      showBadge: Boolean = true,
                      soundUrl: Uri?) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Log.d("createChannel", "packageName=${context.getPackageName()}")
            var importance_work = importance
            if (importance_work < 0) {
                importance_work = NotificationManager.IMPORTANCE_DEFAULT
            }

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val channel = NotificationChannel(channelId, channelName, importance_work).apply {
                description = channelDescription
                enableVibration(vibration)
                enableLights(light)
                setLightColor(lightColor)
                lockscreenVisibility = lockScreenVisibility
                setShowBadge(showBadge)

                // When no URI is given, the channel keeps the system's default notification sound.
                if (soundUrl != null){
                    val audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                    setSound(soundUrl, audioAttributes)
                }
            }
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel)
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    @TargetApi(Build.VERSION_CODES.O)
    fun deleteChannel(context: Context, channelId: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Deleting a channel also removes its notifications. Creating it again with the same
            // id brings back the old settings instead of the new ones.
            notificationManager.deleteNotificationChannel(channelId)
        }
    }

    private fun isPermissionNotification(context: Context) : Boolean
    {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
    @TargetApi(Build.VERSION_CODES.O)
    private fun isPermissionNotificationO(context: Context, channelId: String): Boolean {
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // A channel that does not exist has a null importance, which is not IMPORTANCE_NONE. So a
        // missing channel counts as permitted whenever the app's notifications are enabled.
        return notificationManager.areNotificationsEnabled() &&(
                notificationManager.getNotificationChannel(channelId)?.importance != NotificationManager.IMPORTANCE_NONE)
    }

    /**
     * Below API 26 there are no channels, so only the app-wide switch is checked and channelId is
     * ignored.
     */
    fun isPermission(context: Context, channelId: String): Boolean {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return isPermissionNotificationO(context, channelId)
        }else {
            return isPermissionNotification(context)
        }
    }

    @SuppressLint("InlinedApi")
    fun showSystemDialog(context: Context, channelId: String){
        // Opens this package's settings screen for the given channel; this action exists from API
        // 26, so on older versions nothing opens.
        val openSettingsIntent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // No FLAG_ACTIVITY_NEW_TASK is added, so the context must be an Activity; starting an
            // activity from other contexts is rejected by Android.
            context.startActivity(openSettingsIntent)
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private fun createPendingIntent(context: Context, requestCode: Int, intent: Intent): PendingIntent {
        // Below API 23 FLAG_IMMUTABLE does not exist, so only FLAG_UPDATE_CURRENT is passed.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("NewApi")
    private fun createPendingIntentM(context: Context, requestCode: Int, intent: Intent): PendingIntent {
        // Apps targeting Android 12 or later must declare mutability; these tap intents are never
        // changed by the receiver, so they are immutable.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    // ApplicationInfoFlags overload for API level >= TIRAMISU
    @SuppressLint("NewApi")
    private fun getApplicationInfoS(context: Context, flags: Int): ApplicationInfo {
        // ApplicationInfoFlags.of takes a Long, so the int flags are widened first.
        return context.packageManager.getApplicationInfo(context.packageName, PackageManager.ApplicationInfoFlags.of(flags.toLong()))
    }
    /**
     * The int-flags overload is deprecated from API 33 and is only reached below it.
     */
    private fun getApplicationInfo(context: Context, flags: Int): ApplicationInfo {
        return context.packageManager.getApplicationInfo(context.packageName, flags)
    }

}
