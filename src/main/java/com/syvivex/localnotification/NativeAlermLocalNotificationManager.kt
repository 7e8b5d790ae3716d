/*
 * Schedules and cancels exact wake-up alarms whose broadcast goes to NativeAlarmReceiver, which
 * then posts the notification. createAlermLocalNotification puts every notification field into the
 * extras of an explicit intent. It wraps that intent in a broadcast PendingIntent whose request
 * code is notificationId plus REQUEST_CODE_LOCAL_NOTIFICATION, then registers it for now plus
 * delaySeconds. cancelAlermLocalNotification builds a PendingIntent with the same target and
 * request code, so AlarmManager matches it to the earlier alarm. On API 23 and up both paths use
 * FLAG_IMMUTABLE and setExactAndAllowWhileIdle.
 */
package com.syvivex.localnotification

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.Calendar

class NativeAlermLocalNotificationManager {
    @JvmField
    val tag = NativeAlermLocalNotificationManager::class.simpleName

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @SuppressLint("NewApi")
    private fun alarmKitkat(pending: PendingIntent, am: AlarmManager, calendar: Calendar) {
        // setExact fires at the exact time, but the system may hold it back while the device is in
        // Doze; the API 23 path avoids that.
        am.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pending)
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("NewApi")
    private fun alarmM(pending: PendingIntent, am: AlarmManager, calendar: Calendar) {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pending)
    }

    private fun createPendingIntent(context: Context, requestCode: Int, intent: Intent): PendingIntent {
        // FLAG_UPDATE_CURRENT makes a second scheduling with the same request code replace the
        // extras of the existing PendingIntent instead of keeping the old ones.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("NewApi")
    private fun createPendingIntentM(context: Context, requestCode: Int, intent: Intent): PendingIntent {
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun cancelAlermLocalNotification(context: Context, notificationId: Int) {
        // The offset must match the one used when scheduling; for example, id 5 gives request code
        // 105. PendingIntent matching ignores extras, so a bare intent to the same receiver finds
        // the alarm.
        val requestCode = notificationId + NativeConstant.REQUEST_CODE_LOCAL_NOTIFICATION
        val intent = Intent(context, NativeAlarmReceiver::class.java)

        val pending =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            createPendingIntentM(context, requestCode, intent)
        } else {
            createPendingIntent(context, requestCode, intent)
        }

        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pending)
    }

    fun createAlermLocalNotification(
        context: Context,
        delaySeconds: Int,
        notificationId: Int,
        channelId: String,
        textTitle: String,
        textContent: String,
        priority: Int = 0,
        category: String = NotificationCompat.CATEGORY_EVENT
    ) {
        // The trigger time is wall-clock based (RTC_WAKEUP). For example, a delaySeconds of 60
        // means one minute after this call.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        calendar.add(Calendar.SECOND, delaySeconds)

        // Int addition wraps around for ids near Int.MAX_VALUE. Distinct ids still map to distinct
        // request codes.
        val requestCode = notificationId + NativeConstant.REQUEST_CODE_LOCAL_NOTIFICATION
        // The extras keys are the NativeConstant names that NativeAlarmReceiver reads back, so
        // both sides must use the same constants.
        val intent = Intent(context, NativeAlarmReceiver::class.java).apply {
            putExtra(NativeConstant.REQUEST_TYPE_KEY, NativeConstant.REQUEST_TYPE_LOCAL_NOTIFICATION)

            putExtra(NativeConstant.PARAM_LOCAL_NOTIFICATION_NOTIFICATION_ID, notificationId)
            putExtra( NativeConstant.PARAM_LOCAL_NOTIFICATION_REQUEST_CODE, requestCode)
            putExtra( NativeConstant.PARAM_LOCAL_NOTIFICATION_CHANNEL_ID, channelId)
            putExtra( NativeConstant.PARAM_LOCAL_NOTIFICATION_TEXT_TITLE, textTitle)
            putExtra( NativeConstant.PARAM_LOCAL_NOTIFICATION_TEXT_CONTENT, textContent)
            putExtra( NativeConstant.PARAM_LOCAL_NOTIFICATION_PRIORITY, priority)
            putExtra( NativeConstant.PARAM_LOCAL_NOTIFICATION_CATEGORY, category)
        }

        val pending = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            createPendingIntentM(context, requestCode, intent)
        } else {
            createPendingIntent(context, requestCode, intent)
        }

        // If the alarm service lookup returns null, the method returns without scheduling and
        // without logging.
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            alarmM(pending, am, calendar)
        } else {
            alarmKitkat(pending, am, calendar)
        }

        Log.d(tag, "start: $notificationId: calendar: $calendar")
    }
}
