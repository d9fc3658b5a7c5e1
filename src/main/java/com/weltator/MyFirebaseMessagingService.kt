/*
 * Receives push messages, shows each as a notification that reopens MainActivity with an optional
 * URL extra, and saves the messaging token. The companion holds the channel setup and the token
 * store, which is a private SharedPreferences file that other code can read through getToken.
 */
package com.weltator

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives order/balance push notifications and stores the phone's FCM token.
 *
 * Uses the "ef_alerts" notification channel.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        saveToken(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Build and show the alert from the notification payload, falling back to the data payload.
        val title = message.notification?.title ?: message.data["title"] ?: return
        // The title must come from one of the two payloads, or the message is dropped. The body
        // falls back to an empty string.
        val body = message.notification?.body ?: message.data["body"] ?: ""
        val url = message.data["url"]

        // Creating a channel whose ID already exists does not add a second one, so calling this on
        // every message is harmless.
        createChannel(this)
        val open = Intent(this, MainActivity::class.java).apply {
            // With these flags, an existing MainActivity at the top of the task receives the
            // intent instead of a new copy being stacked.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (url != null) putExtra("url", url)
        }
        // A time-based request code gives each notification its own PendingIntent, so their URL
        // extras do not overwrite each other. FLAG_IMMUTABLE is required from Android 12.
        val pending = PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The priority applies before Android 8; from then on, the channel's high importance
        // decides.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Without the notification permission, notify throws, and the alert is dropped without a
        // crash.
        try {
            NotificationManagerCompat.from(this)
                .notify(System.currentTimeMillis().toInt(), notification)
        } catch (e: SecurityException) { /* POST_NOTIFICATIONS not granted */ }
    }

    companion object {
        const val CHANNEL_ID = "ef_alerts"
        private const val PREFS = "ef_push"
        private const val KEY_TOKEN = "fcm_token"

        fun createChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_ID, "Order & balance alerts", NotificationManager.IMPORTANCE_HIGH
                ).apply { description = "Order status, low balance and add funds alerts" }
                context.getSystemService(NotificationManager::class.java)
                    .createNotificationChannel(channel)
            }
        }

        /**
         * apply() writes in the background, and each new token replaces the previous one.
         */
        fun saveToken(context: Context, token: String) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_TOKEN, token).apply()
        }

        /**
         * This returns null until onNewToken has saved a token.
         */
        fun getToken(context: Context): String? =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_TOKEN, null)
    }
}
