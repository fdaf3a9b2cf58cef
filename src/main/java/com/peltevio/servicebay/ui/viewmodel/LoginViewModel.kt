/*
 * Holds the login screen's state as LiveData: a loading flag, the login outcome, the server URL
 * and the auth mode, all backed by stored preferences and the repository. fetchAuthMode refreshes
 * the mode from the server and falls back to the stored mode on failure. login checks the input
 * locally against the current mode, then calls either PIN login or password login. A successful
 * login stores the accepted credential. testConnection emits a result only when the server is
 * reachable and preferences already show a session. Work runs in viewModelScope, so it is
 * cancelled when the ViewModel is cleared.
 */
package com.peltevio.servicebay.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.peltevio.servicebay.data.preferences.PreferencesManager
import com.peltevio.servicebay.data.repository.BowlingRepository
import kotlinx.coroutines.launch

class LoginViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = BowlingRepository(application)
    private val prefs = PreferencesManager(application)

    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading

    private val _loginResult = MutableLiveData<LoginResult>()
    val loginResult: LiveData<LoginResult> = _loginResult

    private val _serverUrl = MutableLiveData(prefs.getServerUrl())
    val serverUrl: LiveData<String> = _serverUrl

    // Auth mode ("pin" selects PIN login); refreshed by fetchAuthMode()
    private val _authMode = MutableLiveData(prefs.getAuthMode())
    val authMode: LiveData<String> = _authMode

    /**
     * Observers branch on these three outcomes; both Success and AlreadyAuthenticated carry the
     * location name read from preferences.
     */
    sealed class LoginResult {
        data class Success(val locationName: String) : LoginResult()
        data class Error(val message: String) : LoginResult()
        data class AlreadyAuthenticated(val locationName: String) : LoginResult()
    }

    fun isServerConfigured(): Boolean = prefs.getServerUrl().isNotEmpty()
    fun isAlreadyLoggedIn(): Boolean = prefs.isLoggedIn()

    /**
     * postValue is used in both branches, and on failure the stored mode is re-posted, so
     * observers still receive a mode even when the server cannot be reached.
     */
    fun fetchAuthMode() {
        viewModelScope.launch {
            repository.getAuthMode()
                .onSuccess { mode ->
                    prefs.setAuthMode(mode)
                    _authMode.postValue(mode)
                }
                .onFailure {
                    // Keep last known value from prefs
                    _authMode.postValue(prefs.getAuthMode())
                }
        }
    }

    fun login(credential: String) {
        // Falls back to the stored mode if the LiveData holds no value.
        val mode = _authMode.value ?: prefs.getAuthMode()

        // A whitespace-only entry such as "   " counts as blank, and the message wording follows
        // the mode.
        if (credential.isBlank()) {
            _loginResult.value = LoginResult.Error(
                if (mode == "pin") "Please enter your PIN" else "Please enter a password"
            )
            return
        }
        // In PIN mode, "1234" passes and "12a4" is rejected before any network call; isDigit also
        // accepts non-ASCII digits.
        if (mode == "pin" && !credential.all { it.isDigit() }) {
            _loginResult.value = LoginResult.Error("PIN must contain only numbers")
            return
        }

        viewModelScope.launch {
            // The loading flag is set before the request, and each outcome branch clears it.
            _isLoading.value = true
            val result = if (mode == "pin") repository.loginWithPin(credential)
                else repository.login(credential)
            result.onSuccess {
                _isLoading.value = false
                // Store the credential that was accepted, clearing the other kind
                if (mode == "pin") {
                    prefs.setStoredPin(credential)
                    prefs.setStoredPassword(null)
                } else {
                    prefs.setStoredPassword(credential)
                    prefs.setStoredPin(null)
                }
                val name = prefs.getLocationName()
                _loginResult.value = LoginResult.Success(name)
            }.onFailure {
                _isLoading.value = false
                // Falls back to a generic message when the failure has no message.
                _loginResult.value = LoginResult.Error(it.message ?: "Login failed")
            }
        }
    }

    fun testConnection() {
        viewModelScope.launch {
            _isLoading.value = true
            repository.testConnection()
                .onSuccess {
                    _isLoading.value = false
                    // A reachable server alone emits nothing, and a failure only clears loading
                    // without posting an Error result.
                    if (prefs.isLoggedIn()) {
                        val name = prefs.getLocationName()
                        _loginResult.value = LoginResult.AlreadyAuthenticated(name)
                    }
                }
                .onFailure { _isLoading.value = false }
        }
    }

    fun setServerUrl(url: String) {
        // The URL is persisted unchanged, with no validation, before observers are updated, so
        // isServerConfigured reflects it at once.
        prefs.setServerUrl(url)
        _serverUrl.value = url
    }
}
