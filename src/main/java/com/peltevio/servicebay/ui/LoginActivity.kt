/*
 * Shows a sign-in screen for an already configured server, or sends the user to
 * ServerSetupActivity and closes itself when none is configured. After the layout is inflated, a
 * single masked credential field and the login button feed LoginViewModel. The activity observes
 * its LiveData for loading state, login results, server URL and auth mode. A Success or
 * AlreadyAuthenticated result calls registerFcmTokenIfLoggedIn on the application object and then
 * replaces this screen with MainActivity.
 */
package com.peltevio.servicebay.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.peltevio.servicebay.PelteVioApp
import com.peltevio.servicebay.data.api.ApiClient
import com.peltevio.servicebay.databinding.ActivityLoginBinding
import com.peltevio.servicebay.ui.viewmodel.LoginViewModel
import com.google.android.material.textfield.TextInputLayout

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private val viewModel: LoginViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Check if server is configured first
        if (!ApiClient.isConfigured(this)) {
            // Returning before the binding is inflated leaves the lateinit binding uninitialized,
            // so nothing later in onCreate may run on this path.
            startActivity(Intent(this, ServerSetupActivity::class.java))
            finish()
            return
        }

        // Must run before setupUI and setupObservers, because both read binding.
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupUI()
        setupObservers()

        // Get auth mode and test connection on launch
        viewModel.fetchAuthMode()
        // Both requests run on every onCreate, so recreating the activity, for example on
        // rotation, repeats them.
        viewModel.testConnection()
    }

    private fun setupUI() {
        // Update server display
        updateServerDisplay()

        // Hide username field
        binding.tilUsername.visibility = View.GONE

        // Change server button - opens ServerSetupActivity
        binding.btnChangeServer.setOnClickListener {
            // Finishing here means pressing back in the setup screen does not return to this login
            // instance.
            startActivity(Intent(this, ServerSetupActivity::class.java))
            finish()
        }

        binding.btnLogin.setOnClickListener {
            attemptLogin()
        }

        // Only the IME Done action submits; returning true consumes it, while false leaves other
        // actions to their default handling.
        binding.etPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attemptLogin()
                true
            } else {
                false
            }
        }
    }

    private fun setupObservers() {
        // Disabling the button and the field while a request is loading blocks a second submission
        // until isLoading turns false.
        viewModel.isLoading.observe(this) { isLoading ->
            binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
            binding.btnLogin.isEnabled = !isLoading
            binding.etPassword.isEnabled = !isLoading
        }

        viewModel.loginResult.observe(this) { result ->
            when (result) {
                is LoginViewModel.LoginResult.Success -> {
                    Toast.makeText(this, "Welcome to ${result.locationName}", Toast.LENGTH_SHORT).show()
                    // Register FCM token after successful login
                    (application as PelteVioApp).registerFcmTokenIfLoggedIn()
                    navigateToMain()
                }
                is LoginViewModel.LoginResult.AlreadyAuthenticated -> {
                    Toast.makeText(this, "Welcome back to ${result.locationName}", Toast.LENGTH_SHORT).show()
                    // Also register FCM token when already authenticated
                    (application as PelteVioApp).registerFcmTokenIfLoggedIn()
                    navigateToMain()
                }
                is LoginViewModel.LoginResult.Error -> {
                    Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                    // The rejected credential is wiped so the user must type it again.
                    binding.etPassword.text?.clear()
                }
                // A null result is ignored, so no toast or navigation happens.
                null -> { }
            }
        }

        // Update server display when URL changes
        viewModel.serverUrl.observe(this) {
            updateServerDisplay()
        }

        // Update UI based on auth mode from API
        viewModel.authMode.observe(this) { mode ->
            updateInputForAuthMode(mode)
        }
    }

    /**
     * Configure input field based on authentication mode from the API
     */
    private fun updateInputForAuthMode(mode: String) {
        // Only the exact string "pin" selects the numeric layout; any other mode, including
        // unknown values, gets the password layout.
        if (mode == "pin") {
            // PIN authentication
            binding.tilPassword.hint = "PIN"
            binding.tilPassword.endIconMode = TextInputLayout.END_ICON_NONE
            // Numeric password input shows a number pad and masks the digits, and END_ICON_NONE
            // removes the show-password toggle.
            binding.etPassword.inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                    android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            binding.btnLogin.text = "Sign In"
        } else {
            // Fallback to traditional password
            binding.tilPassword.hint = "Password"
            binding.tilPassword.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
            binding.etPassword.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            binding.btnLogin.text = "Login"
        }
    }

    private fun updateServerDisplay() {
        val url = viewModel.serverUrl.value ?: ""
        if (url.isNotEmpty()) {
            // Extract just the host from the URL for display
            val displayUrl = try {
                val uri = Uri.parse(url)
                uri.host ?: url
            } catch (e: Exception) {
                url
            }
            binding.tvServerUrl.text = "Server: $displayUrl"
        } else {
            binding.tvServerUrl.text = "Server: Not configured"
        }
    }

    private fun attemptLogin() {
        // The text is not trimmed, so a credential made only of spaces passes the empty check and
        // is sent to the view model.
        val credential = binding.etPassword.text.toString()

        binding.tilPassword.error = null

        // Validate PIN or password
        if (credential.isEmpty()) {
            // Before the auth mode has loaded, the value is null and the password wording is used.
            val mode = viewModel.authMode.value ?: "password"
            binding.tilPassword.error = if (mode == "pin") "PIN required" else "Password required"
            return
        }

        viewModel.login(credential)
    }

    private fun navigateToMain() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing keeps the back button in MainActivity from returning to the login screen.
        finish()
    }
}
