/*
 * Opens the web screen once per test and then plays the page engine's part by hand: calling the
 * WebViewClient and WebChromeClient callbacks, answering the login-check script, and advancing the
 * main looper clock for delayed work. ScriptRecordingWebView keeps every evaluated script, and
 * kinds turns that list into short labels so a test can assert the order in which scripts ran.
 * Bars, error screen and picked files are read back through Compose semantics, the shadow
 * WebView's counters and the activity's started intents.
 */
package com.weltator

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/** ShadowWebView keeps only the last script; this one keeps them all, in order. */
@Implements(WebView::class)
class ScriptRecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Recorded before delegating, so super still sets the callback that answerLogin reads
        // through lastEvaluatedJavascriptCallback.
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

private const val SITE = "https://samplepanel.example/"
/**
 * Text that only the login-check script contains; kinds and answerLogin recognise that script by
 * it.
 */
private const val LOGIN_CHECK = "a[href*=\"logout\"]"
/**
 * Text that only the menu clean-up script contains.
 */
private const val MENU = "__efMenuBound"

// WebScreen as MainActivity opens it, with page events sent as the engine would.
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ScriptRecordingWebView::class])
class WebScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var web: WebView
    /**
     * Extracted anew on each access; web is lateinit, so using this before openWebScreen has run
     * throws.
     */
    private val shadow get() = Shadow.extract<ScriptRecordingWebView>(web)
    private val scripts get() = shadow.scripts

    @Before fun openWebScreen() {
        rule.onRoot().performTouchInput { click(percentOffset(0.5f, 0.75f)) }
        rule.waitForIdle()
        web = findWebView(rule.activity.window.decorView)!!
        // Runs the client's page-load callbacks for the first page, so the test starts after a
        // complete load.
        shadow.performSuccessfulPageLoadClientCallbacks()
        // MainActivity's notification permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(rule.activity).nextStartedActivity.action)
    }

    private fun load(url: String) {
        web.loadUrl(url)
        rule.waitForIdle()
    }

    /** Answers the last login check as the page would. */
    private fun answerLogin(loggedIn: Boolean) {
        assertTrue(scripts.last().contains(LOGIN_CHECK))
        // The page's answer goes back as the string true or false, the form evaluateJavascript
        // results take.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("$loggedIn")
        rule.waitForIdle()
    }

    private fun idleFor(ms: Long) {
        // Moves the main looper's clock so runnables posted with a delay up to ms run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    /**
     * Labels each recorded script in order; any other script is labelled by its text between
     * body:' and the next quote, e.g. one with body:'action=remove&token=tok' gives
     * action=remove&token=tok.
     */
    private fun kinds() = scripts.map {
        when {
            it.contains(LOGIN_CHECK) -> "check"
            it.contains(MENU) -> "menu"
            it.contains("Sample Panel") -> "footer"
            it.contains("hideBar") -> "bar"
            else -> it.substringAfter("body:'").substringBefore("'")
        }
    }

    /**
     * A bare request: only the url and whether it is for the main frame vary, the rest are fixed.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * False means the WebView keeps the navigation; true means the client took it, e.g. by
     * starting another activity.
     */
    private fun overrides(url: String, mainFrame: Boolean = true) =
        web.webViewClient.shouldOverrideUrlLoading(web, request(url, mainFrame))

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The token store, as FCM hands a new token to the service. */
    private fun storeToken(token: String) =
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken(token)

    private fun logIn() {
        load(SITE + "dashboard")
        answerLogin(true)
        assertTrue(shows("Logout"))
    }

    /**
     * Site, subdomain and Google accounts stay inside; a subframe is never overridden even for a
     * foreign host; every other url is overridden and handed to an ACTION_VIEW intent carrying
     * that url.
     */
    @Test fun navigationKeepsSiteAndGoogleHostsAndSendsOthersOut() {
        val started = shadowOf(rule.activity)
        assertFalse(overrides("https://samplepanel.example/orders"))
        assertFalse(overrides("https://m.samplepanel.example/"))
        assertFalse(overrides("https://accounts.google.com/o/oauth2"))
        assertNull(started.nextStartedActivity)
        assertFalse(overrides("https://ads.example/frame", mainFrame = false))
        // A host that merely ends with the site's letters is not the site.
        for (url in listOf("https://evilsamplepanel.example/", "https://other.example/", "mailto:a@b.c", "tel:123")) {
            assertTrue(url, overrides(url))
            val intent = started.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }

    @Test fun sitePagesGetCleanUpScriptsThenTheLoginCheckOffSitePagesNone() {
        // The engine's order: progress 40 and 80, commit-visible, then finished.
        load(SITE + "orders")
        // On a site page the progress and commit checks are followed by the clean-up scripts and a
        // final check once the page finishes.
        assertEquals(listOf("check", "check", "check", "menu", "footer", "menu", "bar", "check"), kinds())
        scripts.clear()
        load("https://accounts.google.com/signin")
        // A Google page gets only the three checks and no clean-up scripts.
        assertEquals(listOf("check", "check", "check"), kinds())

        web.webChromeClient!!.onConsoleMessage(ConsoleMessage("hi", "page.js", 3, ConsoleMessage.MessageLevel.LOG))
        val log = ShadowLog.getLogsForTag("EFWeb").single()
        assertEquals(Log.DEBUG, log.type)
        // Console messages are logged under EFWeb at debug level as message @source:line.
        assertEquals("hi @page.js:3", log.msg)
    }

    @Test fun loginCheckSwitchesBarsAndProgressChecksOnlyTurnTheUserBarOn() {
        load(SITE)
        answerLogin(true)
        assertTrue(shows("Logout"))
        load(SITE + "page")
        answerLogin(false)
        assertTrue(shows("Sign In"))

        scripts.clear()
        // Progress 20 and 100 run no check, while 30 and 99 below each run one.
        web.webChromeClient!!.onProgressChanged(web, 20)
        web.webChromeClient!!.onProgressChanged(web, 100)
        assertTrue(scripts.isEmpty())
        web.webChromeClient!!.onProgressChanged(web, 30)
        answerLogin(true)
        assertTrue(shows("Logout"))
        web.webChromeClient!!.onProgressChanged(web, 99)
        answerLogin(false)
        // A progress check answering false leaves the user bar on; only page-finish checks switch
        // it off.
        assertTrue(shows("Logout"))

        // The check runs again 1200 ms after a page finishes.
        load(SITE + "later")
        // Cleared so that scripts.last() can only be a check posted during the 1200 ms wait;
        // without one, answerLogin throws on the empty list.
        scripts.clear()
        idleFor(1200)
        answerLogin(false)
        assertTrue(shows("Sign In"))
    }

    @Test fun guestBarLoadsItsPages() {
        for ((label, url) in listOf("Sign In" to SITE, "Sign Up" to SITE + "signup",
                "Contact Us" to SITE + "contact-us", "About" to SITE + "about")) {
            // Loading another page first means a label whose target equals the previous url, such
            // as Sign In going to the root, cannot pass on a stale value.
            load(SITE + "x")
            rule.onNodeWithText(label).performClick()
            assertEquals(url, shadow.lastLoadedUrl)
        }
    }

    @Test fun userBarLoadsItsPages() {
        logIn()
        for ((label, url) in listOf("Home" to SITE, "Add Fund" to SITE + "addfunds",
                "Order" to SITE + "orders", "Support" to SITE + "tickets")) {
            rule.onNodeWithText(label).performClick()
            assertEquals(url, shadow.lastLoadedUrl)
        }
    }

    @Test fun loginPostsTheSanitisedTokenOncePerLoginAndOnlyOnTheSite() {
        // The stored token carries a space and a slash; the saved form abc1:x shows both removed
        // and the colon kept.
        storeToken("ab c/1:x")
        load("https://accounts.google.com/x")
        // A logged-in answer on a Google page posts nothing.
        answerLogin(true)
        logIn()
        load(SITE + "next")
        // A second logged-in answer on the site posts nothing, since the token was sent once for
        // this login.
        answerLogin(true)
        assertEquals(listOf("action=save&token=abc1:x"), kinds().filter { it.startsWith("action") })
    }

    @Test fun logoutRemovesTheTokenThenLoadsLogoutClearsAndSeesTheNextLogin() {
        storeToken("tok")
        logIn()
        scripts.clear()
        rule.onNodeWithText("Logout").performClick()
        assertEquals(listOf("action=remove&token=tok"), kinds())
        assertTrue(shows("Sign In"))
        // Removal and the bar switch happen at once, but the logout page itself is not loaded yet.
        assertEquals(SITE + "dashboard", shadow.lastLoadedUrl)
        idleFor(700)
        // 700 ms later the logout page loads, the cache and history are cleared, and the menu
        // script runs.
        assertEquals(SITE + "logout", shadow.lastLoadedUrl)
        assertTrue(shadow.wasClearCacheCalled() && shadow.wasClearHistoryCalled())
        assertEquals(listOf("action=remove&token=tok", "menu"), kinds())

        load(SITE + "signin")
        answerLogin(true)
        assertTrue(shows("Logout"))
        // After logging out, the next login sends the token again.
        assertEquals("action=save&token=tok", kinds().last())
    }

    @Test fun signoutLinkWithoutTokenLoadsAtOnce() {
        logIn()
        // With no token stored, the signout link is taken over and loaded at once, with no delay.
        assertTrue(overrides(SITE + "signout"))
        assertEquals(SITE + "signout", shadow.lastLoadedUrl)
        rule.waitForIdle()
        assertTrue(shows("Sign In"))
    }

    @Test fun mainFrameErrorOrGoneRendererShowsErrorScreenAndRetryReloads() {
        // A failing subframe resource such as an image leaves the page on screen.
        web.webViewClient.onReceivedError(web, request(SITE + "logo.png", mainFrame = false), null)
        rule.waitForIdle()
        assertFalse(shows("No Internet Connection"))
        web.webViewClient.onReceivedError(web, request(SITE), null)
        rule.waitForIdle()
        assertTrue(shows("No Internet Connection"))
        // The error screen replaces the guest bar.
        assertFalse(shows("Sign In"))
        rule.onNodeWithText("Retry").performClick()
        assertEquals(1, shadow.reloadInvocations)
        assertTrue(shows("Sign In"))
        // Returning true marks the lost renderer as handled; the error screen shows again.
        assertTrue(web.webViewClient.onRenderProcessGone(web, null))
        rule.waitForIdle()
        assertTrue(shows("No Internet Connection"))
    }

    @Test fun backGoesBackInTheWebViewWhileItCanAndThenLeaves() {
        shadow.setCanGoBack(true)
        load(SITE + "orders")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        // While the WebView can go back, back navigates inside it.
        assertEquals(1, shadow.goBackInvocations)
        shadow.setCanGoBack(false)
        load(SITE)
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        // Once it cannot, the count stays at one and the activity finishes.
        assertTrue(rule.activity.isFinishing)
    }

    @Test fun fileChooserAnswersThePageWithPickedFilesOrNothing() {
        val answers = mutableListOf<List<Uri>?>()
        // Records each answer the page gets: a list of picked Uris, or null for nothing.
        val page = ValueCallback<Array<Uri>> { answers += it?.toList() }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
        }
        fun pick(resultCode: Int, data: Intent?) {
            assertTrue(web.webChromeClient!!.onShowFileChooser(web, page, params))
            val started = shadowOf(rule.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadowOf(rule.activity).receiveResult(started.intent, resultCode, data)
            rule.waitForIdle()
        }
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")
        pick(Activity.RESULT_OK, Intent().setData(a))
        // Multiple picks arrive as ClipData items, here a then b.
        pick(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        pick(Activity.RESULT_CANCELED, null)
        // A second chooser answers the first, still open one with nothing.
        web.webChromeClient!!.onShowFileChooser(web, page, params)
        web.webChromeClient!!.onShowFileChooser(web, page, params)
        // Answers in order: a single data Uri, both clip items, a cancel, and the first chooser
        // replaced by the second.
        assertEquals(listOf(listOf(a), listOf(a, b), null, null), answers)
    }

    @Test fun rejectedGoogleSignInOpensOutsideAndGoesHome() {
        val rejected = "https://accounts.google.com/v3/signin/rejected?x=1"
        load(rejected)
        // A rejected Google sign-in page is opened outside the app and the WebView returns to the
        // site root.
        assertEquals(rejected, shadowOf(rule.activity).nextStartedActivity.dataString)
        assertEquals(SITE, shadow.lastLoadedUrl)
    }
}
