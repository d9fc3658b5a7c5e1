/*
 * Holds findWebView, a depth-first search of a view tree that returns the first WebView it meets,
 * and a test that launches MainActivity through the compose rule. The test taps through the
 * welcome screen and expects the guest bar, an indeterminate progress indicator and a WebView
 * whose last loaded url is the site's home page.
 */
package com.weltator

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The WebView inside [view], or null. */
fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}

// The app's start, as Android starts it.
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun welcomeTapOpensWebScreenOnHomeWithGuestBar() {
        // Before the tap the guest bar is not yet composed, so its Sign In item is absent.
        rule.onNodeWithText("Sign In").assertDoesNotExist()
        // The middle of the drawn "Get Started" button.
        rule.onRoot().performTouchInput { click(percentOffset(0.5f, 0.75f)) }
        rule.onNodeWithText("Sign In").assertExists()
        // Right after opening, the web screen shows a progress indicator with no set value.
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        val web = findWebView(rule.activity.window.decorView)!!
        // The web screen starts on the site root when no url extra was given.
        assertEquals("https://samplepanel.example/", shadowOf(web).lastLoadedUrl)
    }
}
