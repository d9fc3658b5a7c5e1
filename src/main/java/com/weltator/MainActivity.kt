/*
 * Hosts the app's single web screen: a WebView that keeps the site and Google hosts in-app,
 * injects page-cleanup scripts, detects login state and switches between guest and user bottom
 * bars. Page events from the WebViewClient update shared Compose state (loading, error, login,
 * back), and that state drives the progress bar, the error screen and which bar is shown. Push
 * tokens are posted to the site once per login and removed before logout, using the same cookie
 * session. The welcome screen and the bar items are plain Compose views driven by callbacks.
 */
package com.weltator

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

// ---------------- Activity ----------------
// Welcome screen until its tap, then the web screen. A "url" extra, from the start intent or a
// new one (the notification's SINGLE_TOP|CLEAR_TOP intent), waits here until WebScreen takes it.
class MainActivity : ComponentActivity() {
    private var pendingUrl by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        pendingUrl = intent?.getStringExtra("url")
        // The service drops its notifications quietly while this is not granted.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent {
            MaterialTheme {
                var started by remember { mutableStateOf(false) }
                if (started) WebScreen(pendingUrl, onUrlHandled = { pendingUrl = null })
                else WelcomeScreen(onGetStarted = { started = true })
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra("url")?.let { pendingUrl = it }
    }
}

// ---------------- WebView screen ----------------
// Land URL = website ka home page.
internal const val HOME_URL = "https://samplepanel.example/"
private const val SITE_URL = "https://samplepanel.example/"
private const val SIGNIN_URL = "https://samplepanel.example/"
private const val SIGNUP_URL = "https://samplepanel.example/signup"
private const val CONTACT_URL = "https://samplepanel.example/contact-us"
private const val ABOUT_URL = "https://samplepanel.example/about"
private const val ADDFUNDS_URL = "https://samplepanel.example/addfunds"
private const val ORDERS_URL = "https://samplepanel.example/orders"
private const val SUPPORT_URL = "https://samplepanel.example/tickets"
private const val LOGOUT_URL = "https://samplepanel.example/logout"

internal const val SITE_HOST = "samplepanel.example"
/**
 * These hosts are treated as in-app by isInsideHost, so navigation to them stays in the WebView
 * instead of going to an external app.
 */
private val GOOGLE_HOSTS = listOf(
    "google.com",
    "gstatic.com",
    "googleusercontent.com",
    "googleapis.com",
    "youtube.com"
)

/**
 * Shared by both bottom bars so guest and user modes look the same.
 */
private val BarColor = Color(0xFF424242)

// Page me logout/signout link ho to true deta hai
private const val CHECK_LOGIN_JS = """
(function() {
  return document.querySelector('a[href*="logout"], a[href*="signout"]') !== null;
})();
"""

private const val HIDE_FOOTER_JS = """
(function() {
  function clean() {
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
    var node;
    while (node = walker.nextNode()) {
      var t = node.nodeValue || '';
      if (t.indexOf('©') !== -1 && t.indexOf('Sample Panel') !== -1) {
        node.nodeValue = '';
        if (node.parentElement && node.parentElement.textContent.trim() === '') {
          node.parentElement.style.display = 'none';
        }
      }
    }
  }
  clean();
  setTimeout(clean, 700);
  setTimeout(clean, 1800);
})();
"""

/**
 * The window flag makes the script idempotent: a second injection on the same page only rescans. A
 * fixed, visible element without form fields counts as a menu when it starts within 5 px of the
 * top, is taller than 150 px, wider than 120 px, and is not full-screen. On a 400x800 viewport, a
 * 300x600 panel qualifies, while a 400x800 overlay fails isMenu and is skipped. Matches are tagged
 * data-ef-menu and pinned top and bottom, and later scans re-apply this. Class/style mutations,
 * touches, clicks and resizes trigger new scans.
 */
private const val FIX_MENU_JS = """
(function() {
  if (window.__efMenuBound) {
    if (window.__efScan) window.__efScan();
    return;
  }
  window.__efMenuBound = true;

  // Set a style only if it is different (avoids endless MutationObserver loops)
  function force(el, prop, val) {
    if (el.style.getPropertyValue(prop) !== val ||
        el.style.getPropertyPriority(prop) !== 'important') {
      el.style.setProperty(prop, val, 'important');
    }
  }

  function stretch(el) {
    force(el, 'top', '0px');          // stay at the top (like before)
    force(el, 'bottom', '0px');       // reach the bottom of the screen
    force(el, 'height', 'auto');      // top + bottom decide the height
    force(el, 'max-height', 'none');  // remove any height limit
    // NOTE: overflow is NOT touched, so the X button stays visible
  }

  function scan() {
    if (!document.body) return;
    var h = window.innerHeight;
    var w = window.innerWidth;
    var all = document.body.getElementsByTagName('*');
    for (var i = 0; i < all.length; i++) {
      var el = all[i];

      // Already found: re-apply in case the site reset its style
      if (el.hasAttribute('data-ef-menu')) {
        stretch(el);
        continue;
      }

      var cs = window.getComputedStyle(el);
      if (cs.position !== 'fixed' || cs.display === 'none') continue;
      // Never touch the live chat panel (or any fixed box that has input fields)
      if (el.querySelector('input, textarea, form')) continue;
      var r = el.getBoundingClientRect();

      var atTop  = Math.abs(r.top) <= 5;           // menu starts at the top
      var tall   = r.height > 150;                 // real menu, not a small bar
      var wideOk = r.width > 120;
      // side menu (narrower than screen) OR cut-short menu;
      // full-width + full-height = dark overlay -> skip it
      var isMenu = r.width < w * 0.95 || r.height < h - 2;

      if (atTop && tall && wideOk && isMenu) {
        el.setAttribute('data-ef-menu', '1');
        stretch(el);
      }
    }
  }

  window.__efScan = scan;
  scan();

  new MutationObserver(scan).observe(document.documentElement, {
    attributes: true,
    subtree: true,
    attributeFilter: ['class', 'style']
  });

  function onTouch() {
    scan();
    setTimeout(scan, 50);
    setTimeout(scan, 150);
    setTimeout(scan, 350);
    setTimeout(scan, 600);
  }
  document.addEventListener('touchstart', onTouch, true);
  document.addEventListener('click', onTouch, true);
  window.addEventListener('resize', scan);
})();
"""

/**
 * Hides fixed, wide, short elements whose bottom edge is within 4 px of the viewport bottom. For
 * example, on a 400 px wide screen, a 380x60 bar at the bottom is hidden, but a 380x200 panel is
 * not. Elements tagged by FIX_MENU_JS and boxes containing form fields are skipped, which depends
 * on runChecks injecting the menu script first.
 */
private const val HIDE_SITE_BOTTOM_BAR_JS = """
(function() {
  function hideBar() {
    var h = window.innerHeight;
    var w = window.innerWidth;
    var all = document.body.getElementsByTagName('*');
    for (var i = 0; i < all.length; i++) {
      var el = all[i];
      if (el.hasAttribute('data-ef-menu')) continue;   // never hide the side menu
      var cs = window.getComputedStyle(el);
      if (cs.position !== 'fixed') continue;
      // Never hide the live chat panel (or any fixed box that has input fields)
      if (el.querySelector('input, textarea, form')) continue;
      var r = el.getBoundingClientRect();
      var atBottom = Math.abs(r.bottom - h) <= 4;
      var wide = r.width >= w * 0.9;
      var bar = r.height > 30 && r.height < 130;
      if (atBottom && wide && bar) {
        el.style.setProperty('display', 'none', 'important');
      }
    }
  }
  hideBar();
  setTimeout(hideBar, 700);
  setTimeout(hideBar, 1800);
})();
"""

// Apni site ya Google ke hosts app ke andar hi khulte hain
internal fun isInsideHost(host: String): Boolean {
    // The leading dot in the suffix check stops unrelated hosts that merely end with the same
    // letters from matching. Comparison is case-sensitive here, unlike safeSiteUrl.
    if (host == SITE_HOST || host.endsWith("." + SITE_HOST)) return true
    return GOOGLE_HOSTS.any { host == it || host.endsWith(".$it") }
}

// Sirf apni site wali URL lautata hai, baaki ke liye null
private fun safeSiteUrl(url: String?): String? {
    // Null, empty and whitespace-only input all return null, and LaunchedEffect then loads
    // nothing.
    if (url.isNullOrBlank()) return null
    val uri = Uri.parse(url)
    val scheme = uri.scheme?.lowercase() ?: return null
    if (scheme != "https" && scheme != "http") return null
    val host = uri.host?.lowercase() ?: return null
    if (host != SITE_HOST && !host.endsWith("." + SITE_HOST)) return null
    return url
}

// Token me se sirf safe characters rakh kar site par bhejne wali JS banata hai
private fun pushTokenJs(action: String, token: String): String {
    // Anything other than letters, digits and _ : - . is dropped. For example, "ab c/1:x" becomes
    // "abc1:x", so the token cannot break out of the JS string or the form body.
    val safe = token.filter { it.isLetterOrDigit() || it in "_:-." }
    // The path is relative, so the POST goes to whatever origin the WebView is showing. The
    // same-origin credentials send the site session cookie, which ties the token to the logged-in
    // account. Network errors are swallowed by the empty catch.
    return "fetch('/app-token.php',{method:'POST',credentials:'same-origin',headers:{'Content-Type':'application/x-www-form-urlencoded'},body:'action=$action&token=$safe'}).catch(function(){});"
}

// Token ko site se hata kar phir logout page kholo
internal fun logoutAndForgetPhone(view: WebView?, url: String) {
    if (view == null) return
    // With no stored token there is nothing to remove on the site, so the logout page loads
    // immediately.
    val token = MyFirebaseMessagingService.getToken(view.context)
    if (token == null) {
        view.loadUrl(url)
        return
    }
    view.evaluateJavascript(pushTokenJs("remove", token), null)
    // The 700 ms delay lets the removal request go out from the current page before loadUrl
    // replaces it.
    view.postDelayed({ view.loadUrl(url) }, 700)
}

// Login hone par push token site par save karo (session me ek hi baar)
private fun sendPushToken(
    loggingOutState: MutableState<Boolean>, ctx: Context, tokenSentState: MutableState<Boolean>,
    view: WebView?
) {
    val loggingOut by loggingOutState
    var tokenSent by tokenSentState
    // tokenSent is set before the script runs, so repeated page loads in
    // one login send only once. Logout resets it so the next login sends
    // again.
    if (tokenSent || loggingOut) return
    val urlNow = view?.url ?: ""
    val host = Uri.parse(urlNow).host ?: ""
    // The token is posted only while the page is on the site, because the
    // fetch URL resolves against the current origin.
    if (host != SITE_HOST && !host.endsWith("." + SITE_HOST)) return
    val token = MyFirebaseMessagingService.getToken(ctx) ?: return
    tokenSent = true
    view?.evaluateJavascript(pushTokenJs("save", token), null)
}

// Login check JS — logout link mile to true return karta hai
internal fun checkLogin(
    loggingOutState: MutableState<Boolean>, isLoggedInState: MutableState<Boolean>, ctx: Context,
    tokenSentState: MutableState<Boolean>, view: WebView?, strayOnly: Boolean
) {
    val loggingOut by loggingOutState
    var isLoggedIn by isLoggedInState
    if (loggingOut) return
    // evaluateJavascript returns the result JSON-encoded, so a boolean
    // true arrives as the string "true".
    view?.evaluateJavascript(CHECK_LOGIN_JS) { result ->
        if (loggingOut) return@evaluateJavascript
        if (result == "true") {
            isLoggedIn = true
            sendPushToken(loggingOutState, ctx, tokenSentState, view)
        } else {
            // With strayOnly true, a negative result leaves the current
            // login state alone. runChecks passes false, so every
            // checked page can log the bar out.
            if (!strayOnly) isLoggedIn = false
        }
    }
}

// Site ke page par cleanup JS chalao aur login check karo
internal fun runChecks(
    loggingOut: MutableState<Boolean>, isLoggedIn: MutableState<Boolean>, ctx: Context,
    tokenSent: MutableState<Boolean>, view: WebView?
) {
    val host = Uri.parse(view?.url ?: "").host ?: ""
    // Off-site pages, including Google sign-in, get no scripts and no
    // login check, so isLoggedIn keeps its last value there.
    val onSite = (host == SITE_HOST || host.endsWith("." + SITE_HOST))
    if (!onSite) return   // sirf apni site par hi chhedo

    // Site ke footer ka © wala text chhupao
    view?.evaluateJavascript(HIDE_FOOTER_JS, null)
    // Side menu ko poori height tak stretch karo
    view?.evaluateJavascript(FIX_MENU_JS, null)
    // Site ka fixed bottom bar chhupao
    view?.evaluateJavascript(HIDE_SITE_BOTTOM_BAR_JS, null)

    // Runs after the cleanup scripts on each finished site page. A
    // positive result then triggers sendPushToken.
    checkLogin(loggingOut, isLoggedIn, ctx, tokenSent, view, false)
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebScreen(pendingUrl: String? = null, onUrlHandled: () -> Unit = {}) {
    // Set inside the AndroidView factory. Button callbacks, the back handler and the deep-link
    // effect all reach the WebView through this state and do nothing while it is still null.
    var webViewState by remember { mutableStateOf<WebView?>(null) }
    // Is session me push token site ko bheja ja chuka hai ya nahi
    val tokenSentState = remember { mutableStateOf(false) }
    var tokenSent by tokenSentState
    // Cleared in onPageFinished and when the renderer is gone. It controls only the progress bar.
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    // Refreshed after every finished page. While false, BackHandler is disabled and the system
    // back action leaves the screen as usual.
    val canGoBackState = remember { mutableStateOf(false) }
    var canGoBack by canGoBackState
    val hasErrorState = remember { mutableStateOf(false) }
    var hasError by hasErrorState
    // Set only by the login-check script result and cleared on logout. It chooses which bottom bar
    // is shown.
    val isLoggedInState = remember { mutableStateOf(false) }
    var isLoggedIn by isLoggedInState
    // Once true, page callbacks skip login checks and token sends, so a late script result cannot
    // mark the user logged in again during logout.
    val loggingOutState = remember { mutableStateOf(false) }
    var loggingOut by loggingOutState
    // Holds the WebView's pending file-chooser callback between onShowFileChooser and the picker
    // result, and is reset to null once answered.
    val fileCallbackState = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    var fileCallback by fileCallbackState

    // Picker ke result ke baad file URIs ko WebView ko wapas bhejta hai (file input k liye)
    val fileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        // A cancelled picker or a missing intent gives null, which tells the page that no file was
        // chosen.
        val uris = if (result.resultCode == android.app.Activity.RESULT_OK && data != null) {
            val clip = data.clipData
            val single = data.data
            when {
                // clipData is checked first because it carries multi-select results. data.data
                // covers a single picked file.
                clip != null -> Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                single != null -> arrayOf(single)
                else -> null
            }
        } else null
        fileCallback?.onReceiveValue(uris)
        // Cleared so the same callback is never answered twice.
        fileCallback = null
    }

    // Notification / deep-link se jo URL aaya hai
    // use WebView me wahi load kar do.
    // Keyed on the WebView too, so a URL that arrives before the factory runs is loaded as soon as
    // webViewState is set.
    LaunchedEffect(pendingUrl, webViewState) {
        val view = webViewState
        if (pendingUrl != null && view != null) {
            safeSiteUrl(pendingUrl)?.let { view.loadUrl(it) }
            // Called even when safeSiteUrl rejects the URL, so the caller clears a bad link
            // instead of retrying it.
            onUrlHandled()
        }
    }

    BackHandler(enabled = canGoBack) { webViewState?.goBack() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()   // Top ka safe area (status bar me na ghuse)
            .imePadding()
    ) {
        // Weight 1 lets the WebView take all height left over by the bottom bar.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {

            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        // WebView debugging sirf debug build me ON rahegi (release me nahi)
                        WebView.setWebContentsDebuggingEnabled(
                            (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                        )
                        // The cleanup and login-check scripts below need JavaScript, and the
                        // site's pages need DOM storage.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.loadWithOverviewMode = true
                        settings.useWideViewPort = true
                        settings.allowFileAccess = true
                        settings.setSupportZoom(false)
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                        settings.javaScriptCanOpenWindowsAutomatically = true
                        settings.setSupportMultipleWindows(false)
                        // WebView ka default user-agent jisme "; wv" aa jaata hai —
                        // use hata kar normal Chrome jaisa UA bano.
                        try {
                            val ua = settings.userAgentString
                            if (!ua.isNullOrBlank()) settings.userAgentString = ua.replace("; wv", "")
                        } catch (_: Throwable) { }
                        try {
                            CookieManager.getInstance().setAcceptCookie(true)
                            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                        } catch (_: Throwable) {
                        }

                        val mainHandler = Handler(Looper.getMainLooper())

                        webViewClient = WebScreenWebViewClient(
                            isLoadingState, hasErrorState, loggingOutState, isLoggedInState, ctx,
                            tokenSentState, mainHandler, canGoBackState
                        )
                        webChromeClient = WebScreenChromeClient(
                            loggingOutState, isLoggedInState, ctx, tokenSentState, fileLauncher,
                            fileCallbackState
                        )

                        // The first load starts before webViewState is published. Publishing it
                        // then triggers the deep-link effect, which may replace this page.
                        loadUrl(HOME_URL)
                        webViewState = this
                    }
                },
                modifier = Modifier.fillMaxSize()
            )

            // The progress bar is hidden while the error screen covers the page.
            if (isLoading && !hasError)
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter))

            // Retry clears the flag at once and reloads. onPageStarted clears it again, and a new
            // main-frame error sets it back.
            if (hasError) ErrorScreen(onRetry = {
                hasError = false
                webViewState?.reload()
            })
        }

        // Both bars are hidden on the error screen, so navigation waits until a page loads.
        if (!hasError) {
            // Bottom bar → website pages pe jaata hai
            if (isLoggedIn) {
                UserBottomBar(
                    onHome = { webViewState?.loadUrl(HOME_URL) },
                    onAddFund = { webViewState?.loadUrl(ADDFUNDS_URL) },
                    onOrder = { webViewState?.loadUrl(ORDERS_URL) },
                    onSupport = { webViewState?.loadUrl(SUPPORT_URL) },
                    onLogout = {
                        loggingOut = true
                        isLoggedIn = false
                        tokenSent = false
                        // Token ko site se hata kar hi logout page kholo
                        logoutAndForgetPhone(webViewState, LOGOUT_URL)
                    }
                )
            } else {
                GuestBottomBar(
                    onSignIn  = { webViewState?.loadUrl(SIGNIN_URL) },
                    onSignUp  = { webViewState?.loadUrl(SIGNUP_URL) },
                    onContact = { webViewState?.loadUrl(CONTACT_URL) },
                    onAbout   = { webViewState?.loadUrl(ABOUT_URL) }
                )
            }
        }
    }
}


// ---------------- Welcome ----------------
@Composable
fun WelcomeScreen(onGetStarted: () -> Unit) {
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF070B2A))) {
        Image(
            painter = painterResource(id = R.drawable.welcome),
            contentDescription = "Welcome",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds   // pura screen bhar do
        )
        // Koi overlay text nahi — sirf image ke button ke upar ek click area
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // The weights add up to 1.0, so the invisible tap area covers 7.4 percent of the
            // height starting 71.5 percent down, and 70 percent of the width. This lines it up
            // with the button drawn in the stretched image.
            Spacer(modifier = Modifier.weight(0.715f))
            Box(
                modifier = Modifier
                    .weight(0.074f)
                    .fillMaxWidth(0.70f)
                    .align(Alignment.CenterHorizontally)
                    .clip(RoundedCornerShape(50))
                    .clickable { onGetStarted() }
            )
            Spacer(modifier = Modifier.weight(0.211f))
        }
    }
}

// ---------------- Guest bottom bar ----------------
@Composable
fun GuestBottomBar(
    onSignIn: () -> Unit,
    onSignUp: () -> Unit,
    onContact: () -> Unit,
    onAbout: () -> Unit
) {
    // Background comes before the nav-bar and vertical padding, so the bar color also fills the
    // space under the system buttons.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(BarColor)
            .navigationBarsPadding()   // neeche system buttons k liye safe area
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceAround
    ) {
        BarItem("Sign In",    "\uD83D\uDD11", onSignIn)
        BarItem("Sign Up",    "\uD83D\uDC64", onSignUp)
        BarItem("Contact Us", "\u2709\uFE0F", onContact)
        BarItem("About",      "\u2139\uFE0F", onAbout)
    }
}

// ---------------- User bottom bar ----------------
@Composable
fun UserBottomBar(
    onHome: () -> Unit,
    onAddFund: () -> Unit,
    onOrder: () -> Unit,
    onSupport: () -> Unit,
    onLogout: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(BarColor)
            .navigationBarsPadding()   // neeche system buttons k liye safe area
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceAround
    ) {
        BarItem("Home",    "\uD83C\uDFE0", onHome)
        BarItem("Add Fund","\uD83D\uDCB0", onAddFund)
        BarItem("Order",   "\uD83D\uDED2", onOrder)
        BarItem("Support", "\uD83C\uDFA7", onSupport)
        BarItem("Logout",  "\uD83D\uDEAA", onLogout)
    }
}

// ---------------- Single bar item ----------------
@Composable
fun BarItem(label: String, emoji: String, onClick: () -> Unit) {
    // Clipping before clickable keeps the touch ripple inside the rounded corners.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable { onClick() }
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(emoji, fontSize = 20.sp)
        Text(
            label,
            color      = Color.White,
            fontSize   = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

// ---------------- Error screen ----------------
@Composable
fun ErrorScreen(onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(Color.White).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("No Internet Connection", style = MaterialTheme.typography.titleLarge)
        Text(
            "Please check your internet and try again.",
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp)
        )
        Button(onClick = onRetry) { Text("Retry") }
    }
}

// ---------------- Open external link ----------------
internal fun openExternal(context: Context, url: String): Boolean {
    // A missing app is swallowed, so the result is always true no matter whether anything opened.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: Exception) { }
    return true
}
