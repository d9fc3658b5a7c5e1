/*
 * Drives MyFirebaseMessagingService and MainActivity under Robolectric to check that push messages
 * become notifications and that a url extra reaches the web screen. The first test feeds three
 * RemoteMessages straight into the service and reads the posted notifications back from the shadow
 * NotificationManager. The second starts MainActivity with a url extra, opens the web screen, then
 * sends new intents and reads what the WebView last loaded.
 */
package com.weltator

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// The push path, from the service's message to the page that MainActivity loads.
@RunWith(AndroidJUnit4::class)
class PushTest {
    /**
     * An empty rule launches nothing, so the second test can build MainActivity itself with a
     * start Intent and still drive its Compose content.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val site = "https://samplepanel.example/"

    @Test fun messageWithTitleNotifiesOnAlertsChannelAndOpensMainActivityWithItsUrl() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Grants the runtime notification permission before any message arrives.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // Title and body sit under gcm.n. keys here, so this message carries them as its
        // notification part, with url as a plain data field.
        val notificationPayload = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Order done")
            putString("gcm.n.body", "Order 7 completed")
            putString("url", site + "orders")
        }
        val dataPayload = Bundle().apply {
            putString("title", "Low balance")
            putString("url", site + "addfunds")
        }
        service.onMessageReceived(RemoteMessage(notificationPayload))
        service.onMessageReceived(RemoteMessage(dataPayload))
        // A message with no title: the two-item list checked below shows that it posts nothing.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("body", "no title") }))

        val manager = app.getSystemService(NotificationManager::class.java)
        assertEquals("ef_alerts", manager.getNotificationChannel("ef_alerts").id)
        // Sorting by title fixes the order, since "Low balance" sorts before "Order done".
        val shown = shadowOf(manager).allNotifications.sortedBy { it.extras.getString(Notification.EXTRA_TITLE) }
        assertEquals(listOf("Low balance", "Order done"), shown.map { it.extras.getString(Notification.EXTRA_TITLE) })
        // The data-only message has no body, so its notification text comes out as an empty
        // string.
        assertEquals(listOf("", "Order 7 completed"), shown.map { it.extras.getString(Notification.EXTRA_TEXT) })
        for ((notification, url) in shown.zip(listOf(site + "addfunds", site + "orders"))) {
            assertEquals("ef_alerts", notification.channelId)
            // The saved Intent behind the content intent is what a tap on the notification would
            // start.
            val open = shadowOf(notification.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, open.component!!.className)
            assertEquals(url, open.getStringExtra("url"))
        }
    }

    @Test fun siteUrlFromStartOrNewIntentLoadsOnceTheWebScreenIsOpenOthersDoNot() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("url", site + "orders")).setup()
        // Taps Get Started on the welcome screen, at the same point StartTest uses.
        rule.onRoot().performTouchInput { click(percentOffset(0.5f, 0.75f)) }
        rule.waitForIdle()
        val web = shadowOf(findWebView(controller.get().window.decorView)!!)
        assertEquals(site + "orders", web.lastLoadedUrl)
        // Each pair is a new url and the url expected as last loaded: another host and a
        // javascript: url leave the orders page in place, while a subdomain of the site loads.
        for ((url, loaded) in listOf("https://other.example/x" to site + "orders",
                "javascript:alert(1)" to site + "orders",
                "https://m.samplepanel.example/tickets" to "https://m.samplepanel.example/tickets")) {
            controller.newIntent(Intent().putExtra("url", url))
            rule.waitForIdle()
            assertEquals(url, loaded, web.lastLoadedUrl)
        }
    }
}
