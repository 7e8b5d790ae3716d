/*
 * Holds the shared keys and codes that link the alarm scheduler, the alarm receiver and the
 * notification builder. The PARAM names are intent extra keys written by
 * createAlermLocalNotification and read by NativeAlarmReceiver, so changing one affects both
 * sides.
 */
package com.syvivex.localnotification

class NativeConstant {
    companion object {
        /**
         * The group key passed to setGroup for every notification that NativeLocalNotification
         * posts.
         */
        const val LOCAL_NOTIFICATION_GROUP = "com.com.syvivex.localnotification.R2"
        const val LOCAL_NOTIFICATION_GROUP_ID = 0

        /**
         * Added to a notification id to form the alarm PendingIntent request code; for example, id
         * 7 gives 107.
         */
        const val REQUEST_CODE_LOCAL_NOTIFICATION = 100

        const val REQUEST_TYPE_KEY = "RequestType"
        const val REQUEST_TYPE_LOCAL_NOTIFICATION = "requestLocalNotification"

        const val PARAM_LOCAL_NOTIFICATION_CHANNEL_ID = "paramLocalNotificationChannelId"
        const val PARAM_LOCAL_NOTIFICATION_TEXT_TITLE = "paramLocalNotificationTextTitle"
        const val PARAM_LOCAL_NOTIFICATION_TEXT_CONTENT = "paramLocalNotificationTextContent"
        const val PARAM_LOCAL_NOTIFICATION_NOTIFICATION_ID = "paramLocalNotificationNotificationId"
        const val PARAM_LOCAL_NOTIFICATION_REQUEST_CODE = "paramLocalNotificationRequestCode"
        const val PARAM_LOCAL_NOTIFICATION_PRIORITY = "paramLocalNotificationPriority"
        const val PARAM_LOCAL_NOTIFICATION_CATEGORY = "paramLocalNotificationCategory"

    }
}
