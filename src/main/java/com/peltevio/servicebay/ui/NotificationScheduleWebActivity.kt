/*
 * Shows a server-hosted settings page full-screen in a WebView, with a centered spinner over it,
 * and passes the login token in the query string. Both the token and the server URL come from
 * intent extras. The spinner is hidden when the page finishes or when the main page fails to load.
 * A failure also shows a toast. The Up arrow closes the screen.
 */
package com.peltevio.servicebay.ui

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.URLEncoder

class NotificationScheduleWebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both extras are required: if either is missing, the activity finishes and onCreate
        // returns early, before any view is built.
        val token = intent.getStringExtra("token") ?: run { finish(); return }
        val serverUrl = intent.getStringExtra("server_url") ?: run { finish(); return }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Notification Schedule"

        val container = FrameLayout(this).apply {
            setBackgroundColor(Color.WHITE)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        val progress = ProgressBar(this).apply {
            isIndeterminate = true
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
        }
        val webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // Scripts and DOM storage are enabled for the loaded page, and cookies, including
            // third-party cookies for this WebView, are accepted.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // Setting GONE again on later onPageFinished calls changes nothing, so the
                    // spinner stays hidden.
                    progress.visibility = View.GONE
                }
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    // Only the page itself failing is reported; a missing image or icon is not
                    if (request?.isForMainFrame == false) return
                    progress.visibility = View.GONE
                    // The description is put into a string template, so a null error shows as
                    // "Load failed: null".
                    Toast.makeText(this@NotificationScheduleWebActivity, "Load failed: ${error?.description}", Toast.LENGTH_LONG).show()
                }
            }
        }

        // The token is encoded so that it cannot break the query string; for example, "a&b=c"
        // becomes "a%26b%3Dc".
        val encodedToken = URLEncoder.encode(token, "UTF-8")
        val baseUrl = serverUrl.trimEnd('/')
        webView.loadUrl("$baseUrl/mobile-settings.html?token=$encodedToken")

        // The WebView is added before the ProgressBar, so the spinner is drawn on top of the page.
        container.addView(webView)
        container.addView(progress)
        setContentView(container)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true marks the Up arrow as handled after closing the activity.
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }
}
