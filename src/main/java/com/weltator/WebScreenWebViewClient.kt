/*
 * Drives the app's WebView through each page load and keeps shared Compose state in step with it:
 * loading, error, logout, login, token-sent and back-navigation flags. Each navigation runs
 * onPageStarted, then onPageCommitVisible, then onPageFinished. Login checks run once the page
 * becomes visible, again when it finishes, and again 1200 ms later. On the app's own domain,
 * onPageCommitVisible also injects a script that stretches side menus to full height.
 * shouldOverrideUrlLoading decides whether a main-frame link stays in the WebView, triggers the
 * app's logout, or opens outside the app.
 */
package com.weltator

import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.content.Context
import androidx.compose.runtime.MutableState

// The WebViewClient for WebScreen. It handles page lifecycle, login/logout detection, the
// side-menu JS injection, and opening links in the browser. All long-lived view state is
// passed in as mutable state so it survives recomposition.
class WebScreenWebViewClient(
    private val isLoading: MutableState<Boolean>,
    private val hasError: MutableState<Boolean>,
    private val loggingOut: MutableState<Boolean>,
    private val isLoggedIn: MutableState<Boolean>,
    private val context: Context,
    private val tokenSent: MutableState<Boolean>,
    private val handler: Handler,
    private val canGoBack: MutableState<Boolean>
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        isLoading.value = true
        hasError.value = false
        // This is a plain substring test, so any URL with "logout" anywhere in it, including its
        // query, sets the logout flags before the page loads.
        if (url?.contains("logout") == true) {
            loggingOut.value = true
            isLoggedIn.value = false
        }
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        // This runs the login check as soon as the new page is first drawn, ahead of the later
        // checks in onPageFinished.
        checkLogin(loggingOut, isLoggedIn, context, tokenSent, view, true)
        // A null or unparsable URL gives an empty host, so no script is injected.
        val host = Uri.parse(url ?: "").host ?: ""
        // The domain itself or any subdomain matches. The leading dot keeps a host such as
        // othersamplepanel.example from matching.
        if ((host == SITE_HOST || host.endsWith("." + SITE_HOST)) && view != null) {
            // The window.__efMenuBound flag limits setup to once per document, so later commits
            // only rescan. The scan marks a visible fixed element without form fields as a menu
            // when it is at the top, taller than 150 and wider than 120, and either narrower than
            // 95% of the viewport or shorter than it. On a 400x800 viewport, a 300x500 panel at
            // top 0 qualifies, while a 400x800 overlay does not. Marked elements get top and
            // bottom 0 with important priority. Rescans run on class or style changes and after
            // touches, to catch menus that animate open.
            view.evaluateJavascript("""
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
""", null)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        isLoading.value = false
        // This is read after each load so the back control matches the WebView's current history.
        canGoBack.value = view?.canGoBack() ?: false

        // The page has loaded and is not a logout page, so stop showing the logout splash.
        if (url?.contains("logout") != true) {
            // A null URL also clears the flag, because the comparison is not true for null.
            loggingOut.value = false
        }
        // After logout the page is not checked for login, and cached pages
        // and back history from the session are dropped.
        if (loggingOut.value) {
            // Logout ke baad page load hua — cache aur history saaf karo
            view?.clearCache(true)
            view?.clearHistory()
            return
        }

        // Check the login state now.
        runChecks(loggingOut, isLoggedIn, context, tokenSent, view)

        // Run this check again because URL/cookies may update after the page is loaded
        handler.postDelayed({
            // The closure keeps this WebView, so the check runs 1200 ms later even if another page
            // has started loading by then.
            runChecks(loggingOut, isLoggedIn, context, tokenSent, view)
        }, 1200)

        // Google sign-in ne WebView ko reject kiya to page bahar browser me kholo
        // aur app me home par wapas aao
        if (url != null && url.contains("accounts.google.com/v3/signin/rejected", true)) {
            openExternal(context, url)
            view?.stopLoading()
            view?.loadUrl(HOME_URL)
        }
    }

    // Flag an error only for main-frame failures
    override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
    ) {
        // Subresource failures, such as a broken image, leave the page usable and do not show the
        // error screen.
        if (request?.isForMainFrame == true) {
            hasError.value = true
        }
    }

    override fun onRenderProcessGone(
            view: WebView?,
            detail: RenderProcessGoneDetail?
    ): Boolean {
        // The WebView renderer is gone. Show the error screen and report the event as
        // handled (true) so the app itself is not killed.
        hasError.value = true
        // Clearing the loading flag keeps the spinner from staying over the error screen.
        isLoading.value = false
        return true
    }

    override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
    ): Boolean {
        // With no request URL, returning false lets the WebView handle the load itself.
        val url = request?.url ?: return false

        // Keep normal redirects and subframes inside the WebView.
        if (!request.isForMainFrame) return false

        val urlS = url.toString()
        val host = url.host.orEmpty()

        // Only the text prefix is checked, so schemes such as mailto: or tel: count as non-HTTP
        // and are sent outside.
        val isHttp = urlS.startsWith("http://") || urlS.startsWith("https://")
        val isInAppHost = isInsideHost(host)

        // Logout links on the app's own host: reset the login state and run the app's logout.
        if (isHttp && isInAppHost &&
                        (urlS.contains("logout") ||
                                urlS.contains("signout"))
        ) {
            // The flags are set before logoutAndForgetPhone runs, and returning true cancels the
            // WebView's own load of the logout URL. "signout" is matched here as well as "logout".
            loggingOut.value = true
            isLoggedIn.value = false
            tokenSent.value = false  // allow token to be re-sent on the next login
            logoutAndForgetPhone(view, urlS)
            return true
        }

        // Normal behavior: allow same-host URLs, open external links outside the app.
        if (!isHttp || !isInAppHost) {
            // Whatever openExternal returns becomes the result: true cancels the load in the
            // WebView.
            return openExternal(context, urlS)
        }

        // Same-host http(s) pages load in the WebView as usual.
        return false
    }

}
