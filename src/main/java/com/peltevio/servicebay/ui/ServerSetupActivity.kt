/*
 * Lets the user choose the backend either by a center code, which becomes a path under a fixed
 * host, or by a raw URL, and checks it before saving. setupUI fills the fields from stored
 * preferences and wires the listeners. connect validates whichever input the useCustomUrl flag
 * selects, builds the base URL and runs testServerConnection on the IO dispatcher. That call turns
 * the HTTP response or exception into a ConnectionResult. On success the code or URL is stored and
 * the login screen opens; on error a message is shown and the user stays here.
 */
package com.peltevio.servicebay.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.peltevio.servicebay.data.api.ApiClient
import com.peltevio.servicebay.data.preferences.PreferencesManager
import com.peltevio.servicebay.databinding.ActivityServerSetupBinding
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class ServerSetupActivity : AppCompatActivity() {

    private lateinit var binding: ActivityServerSetupBinding
    private val prefs by lazy { PreferencesManager(this) }
    /**
     * Flipped by the advanced button; it decides which field connect reads and whether the center
     * code or the raw URL is stored on success.
     */
    private var useCustomUrl = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityServerSetupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupUI()
    }

    private fun setupUI() {
        // Pre-fill if previously configured
        val existingCode = prefs.getCenterCode()
        if (existingCode.isNotEmpty()) {
            binding.etCenterCode.setText(existingCode)
            updateUrlPreview(existingCode)
        }
        val existingUrl = prefs.getServerUrl()
        // A stored center code takes precedence, so the stored URL is only put back into the URL
        // field when no code was saved.
        if (existingUrl.isNotEmpty() && existingCode.isEmpty()) {
            binding.etServerUrl.setText(existingUrl)
        }

        // Live URL preview
        binding.etCenterCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Trimmed and lowercased here, and stripped inside updateUrlPreview, so typing "Ab
                // 1" previews ".../ab1/".
                val code = s.toString().lowercase().trim()
                updateUrlPreview(code)
                // Any old error text is hidden as soon as the code changes, so it cannot describe
                // a different code.
                binding.tvConnectionStatus.visibility = View.GONE
            }
        })

        // Connect button
        binding.btnConnect.setOnClickListener { connect() }

        // IME done action
        binding.etCenterCode.setOnEditorActionListener { _, _, _ ->
            connect(); true
        }

        // Toggle custom URL panel
        binding.btnAdvanced.setOnClickListener {
            useCustomUrl = !useCustomUrl
            binding.advancedPanel.visibility = if (useCustomUrl) View.VISIBLE else View.GONE
            binding.btnAdvanced.text = if (useCustomUrl) "Use Center Code" else "Advanced Options"
            // Custom mode hides the center code field and the preview, so only one input is
            // visible at a time.
            binding.tilCenterCode.visibility = if (useCustomUrl) View.GONE else View.VISIBLE
            binding.tvUrlPreview.visibility = View.GONE
        }
    }

    private fun updateUrlPreview(code: String) {
        // The length is measured before stripping, so "a!" still shows a preview with just "a",
        // while connect needs three characters after stripping.
        if (code.length >= 2) {
            val sanitized = code.replace(Regex("[^a-z0-9-]"), "")
            binding.tvUrlPreview.text = "center-host.example/$sanitized/"
            binding.tvUrlPreview.visibility = View.VISIBLE
        } else {
            binding.tvUrlPreview.visibility = View.GONE
        }
    }

    private fun connect() {
        val serverUrl: String
        val centerCode: String

        if (useCustomUrl) {
            // Advanced mode: raw URL
            val customUrl = binding.etServerUrl.text.toString().trim()
            if (customUrl.isEmpty()) {
                binding.tilServerUrl.error = "Please enter a server URL"
                return
            }
            binding.tilServerUrl.error = null
            serverUrl = normalizeUrl(customUrl)
            // An empty code is what marks custom mode when the result is saved.
            centerCode = ""
        } else {
            // Normal mode: center code
            val code = binding.etCenterCode.text.toString().trim()
            if (code.isEmpty()) {
                binding.tilCenterCode.error = "Please enter a center code"
                return
            }
            // The same stripping as the preview, so "My Center_1" becomes "mycenter1". The minimum
            // length is checked after stripping, so "a!!b" (two characters) is rejected.
            val sanitized = code.lowercase().replace(Regex("[^a-z0-9-]"), "")
            if (sanitized.length < 3) {
                binding.tilCenterCode.error = "Center code must be at least 3 characters"
                return
            }
            binding.tilCenterCode.error = null
            centerCode = sanitized
            serverUrl = "https://center-host.example/$sanitized/"
        }

        setLoading(true)

        // lifecycleScope cancels this coroutine if the activity is destroyed, so the UI is not
        // touched after that.
        lifecycleScope.launch {
            val result = testServerConnection(serverUrl)
            setLoading(false)

            when (result) {
                is ConnectionResult.Success -> {
                    // Save the center code or the custom URL
                    if (centerCode.isNotEmpty()) {
                        prefs.setCenterCode(centerCode)
                    } else {
                        prefs.setServerUrl(serverUrl)
                    }
                    // Called only after the new value is written to preferences.
                    ApiClient.resetClient()

                    val locationName = result.locationName ?: "Bowling Center"
                    Toast.makeText(this@ServerSetupActivity, "Connected to $locationName", Toast.LENGTH_SHORT).show()
                    startActivity(Intent(this@ServerSetupActivity, LoginActivity::class.java))
                    // Finishing removes the setup screen from the back stack, so Back from login
                    // does not return here.
                    finish()
                }
                is ConnectionResult.Error -> {
                    binding.tvConnectionStatus.text = "❌ ${result.message}"
                    binding.tvConnectionStatus.setTextColor(getColor(android.R.color.holo_red_dark))
                    binding.tvConnectionStatus.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun normalizeUrl(url: String): String {
        var normalized = url.trim()
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            normalized = "https://$normalized"
        }
        if (!normalized.endsWith("/")) {
            normalized += "/"
        }
        return normalized
    }

    /**
     * Test that the server is a valid API endpoint
     */
    private suspend fun testServerConnection(url: String): ConnectionResult = withContext(Dispatchers.IO) {
        // A separate client with 10-second connect and read timeouts is built for each test,
        // independent of ApiClient.
        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()

            // Test with notifications_api.php (no auth needed)
            val testUrl = "${url}notifications_api.php?action=test"
            val request = Request.Builder()
                .url(testUrl)
                .get()
                .build()

            val response = client.newCall(request).execute()

            // For a 2xx response: JSON with success true gives Success with location_name. success
            // false with an "error" field gives Error. success false without an error, an empty
            // body (read as "{}") or a non-JSON body all give Success(null).
            if (response.isSuccessful) {
                val bodyStr = response.body?.string() ?: "{}"
                try {
                    val json = JSONObject(bodyStr)
                    if (json.optBoolean("success", false)) {
                        // A null fallback lets connect use "Bowling Center" when the server sends
                        // no name.
                        val locationName = json.optString("location_name", null)
                        return@withContext ConnectionResult.Success(locationName)
                    }
                    // Server responded but the test failed; report its error if given
                    val error = json.optString("error", "")
                    if (error.isNotEmpty()) {
                        return@withContext ConnectionResult.Error(error)
                    }
                } catch (_: Exception) {
                    // Non-JSON response — still counts as a valid server
                    return@withContext ConnectionResult.Success(null)
                }
                return@withContext ConnectionResult.Success(null)
            } else if (response.code == 404) {
                response.close()
                return@withContext ConnectionResult.Error("Center not found. Check the code and try again.")
            } else {
                response.close()
                return@withContext ConnectionResult.Error("Server returned error: ${response.code}")
            }
        } catch (e: UnknownHostException) {
            // The specific network exceptions must come before the general Exception handler, or
            // they would never reach their own messages.
            ConnectionResult.Error("Cannot find server. Check your internet connection.")
        } catch (e: ConnectException) {
            ConnectionResult.Error("Cannot connect to server.")
        } catch (e: SocketTimeoutException) {
            ConnectionResult.Error("Connection timed out.")
        } catch (e: SSLHandshakeException) {
            ConnectionResult.Error("SSL/Security error. Try using http:// in advanced options.")
        } catch (e: Exception) {
            // Anything else, including a malformed URL from custom mode, is shown with its raw
            // exception message.
            ConnectionResult.Error("Error: ${e.message}")
        }
    }

    /**
     * Every input the user could use to start a second test is disabled together with the button.
     */
    private fun setLoading(loading: Boolean) {
        binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        binding.btnConnect.isEnabled = !loading
        binding.etCenterCode.isEnabled = !loading
        binding.etServerUrl.isEnabled = !loading
        binding.btnAdvanced.isEnabled = !loading
        if (loading) {
            binding.btnConnect.text = "Connecting..."
        } else {
            binding.btnConnect.text = "Connect"
        }
    }

    /**
     * Success carries an optional location name and Error a message ready to show; the when in
     * connect handles both cases.
     */
    sealed class ConnectionResult {
        data class Success(val locationName: String?) : ConnectionResult()
        data class Error(val message: String) : ConnectionResult()
    }
}
