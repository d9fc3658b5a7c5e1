/*
 * Connects WebView chrome events to shared Compose state. Load progress triggers login checks,
 * console output goes to logcat, and file-chooser requests hand an intent to the launcher. Each
 * chooser's page callback is kept in shared state so the launcher's result can be delivered to it.
 */
package com.weltator

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

// The WebChromeClient for WebScreen. It routes the file <input> picker to the
// activity result launcher hosted in WebScreen, and re-runs the login check while the page
// is between 30% and 99% loaded so a just-completed login is caught early.
class WebScreenChromeClient(
        private val loggingOut: MutableState<Boolean>,
        private val isLoggedIn: MutableState<Boolean>,
        private val context: Context,
        private val tokenSent: MutableState<Boolean>,
        private val fileLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
        private val filePathCallback: MutableState<ValueCallback<Array<Uri>>?>
) : WebChromeClient() {

    /**
     * The range 30..99 is inclusive and fires on every progress step inside it, so one load can
     * run several checks. At 100, WebScreenWebViewClient.onPageFinished takes over.
     */
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        when (newProgress) {
            in 30..99 -> {
                checkLogin(loggingOut, isLoggedIn, context, tokenSent, view, true)
            }
        }
    }

    override fun onConsoleMessage(msg: ConsoleMessage?): Boolean {
        Log.d("EFWeb", "${msg?.message()} @${msg?.sourceId()}:${msg?.lineNumber()}")
        // Returning true marks the message as handled, so the WebView skips its own console
        // logging.
        return true
    }

    override fun onShowFileChooser(
            view: WebView?,
            callback: ValueCallback<Array<Uri>>?,
            params: FileChooserParams?
    ): Boolean {
        // With no params, returning false tells the WebView that no chooser was shown.
        val intent = params?.createIntent() ?: return false
        // Each WebView callback must be answered once. A still-pending one gets null so its
        // earlier input is not left waiting.
        filePathCallback.value?.onReceiveValue(null) // cancel any previous picker
        filePathCallback.value = callback
        return try {
            fileLauncher.launch(intent)
            true
        } catch (e: ActivityNotFoundException) {
            // With no app to pick files, the stored callback is answered with null and cleared.
            filePathCallback.value?.onReceiveValue(null)
            filePathCallback.value = null
            false
        }
    }
}
