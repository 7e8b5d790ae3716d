/*
 * Carries one notification's fields, unpacked from the alarm intent, to
 * NativeLocalNotification.createNotification.
 */
package com.syvivex.localnotification

data class NativeNotificationData(
    val notificationId: Int,
    val requestCode: Int,
    val channelId: String,
    val textTitle: String,
    val textContent: String,
    val priority: Int,
    val category: String
)
