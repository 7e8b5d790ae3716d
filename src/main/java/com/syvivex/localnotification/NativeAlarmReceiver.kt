/*
 * Posts the notification that an alarm scheduled by NativeAlermLocalNotificationManager asked for,
 * at the moment its broadcast arrives. The request-type extra decides the action. Only the
 * local-notification type is handled; any other value, including a missing one, falls through the
 * when and does nothing.
 */
package com.syvivex.localnotification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log

class NativeAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("ContentValues", "Received intent : $intent")

        val pid = Process.myPid()
        val requestType = intent.getStringExtra(NativeConstant.REQUEST_TYPE_KEY)
        Log.d("BroadcastReceiver", "onReceive() pid=$pid requestType=$requestType")

        when (requestType) {
            NativeConstant.REQUEST_TYPE_LOCAL_NOTIFICATION -> {
                // A missing string extra becomes an empty string and a missing int becomes 0. An
                // empty title later makes createNotification skip the content title.
                val channelId = intent.getStringExtra(NativeConstant.PARAM_LOCAL_NOTIFICATION_CHANNEL_ID) ?: ""
                val title = intent.getStringExtra(NativeConstant.PARAM_LOCAL_NOTIFICATION_TEXT_TITLE) ?: ""
                val content = intent.getStringExtra(NativeConstant.PARAM_LOCAL_NOTIFICATION_TEXT_CONTENT) ?: ""
                val notificationId = intent.getIntExtra(NativeConstant.PARAM_LOCAL_NOTIFICATION_NOTIFICATION_ID, 0)
                val requestCode = intent.getIntExtra(NativeConstant.PARAM_LOCAL_NOTIFICATION_REQUEST_CODE, 0)
                val priority = intent.getIntExtra(NativeConstant.PARAM_LOCAL_NOTIFICATION_PRIORITY, 0)
                val category = intent.getStringExtra(NativeConstant.PARAM_LOCAL_NOTIFICATION_CATEGORY) ?: ""

                val data = NativeNotificationData(
                    notificationId,
                    requestCode,
                    channelId,
                    title,
                    content,
                    priority,
                    category)
                // A new instance is made for each broadcast; the class keeps no state other than
                // its tag.
                val localNotificationManager = NativeLocalNotification()
                localNotificationManager.createNotification(context, data)
            }
        }
    }

}
