/*
 * Keeps app settings and login state in one private SharedPreferences file, each value read
 * through a getter that supplies a fallback and written by a setter that applies one edit. The
 * server address comes from two keys: a center code, which builds a URL on a fixed base, and a
 * full URL. setCenterCode writes both keys, while setServerUrl drops the code so the raw URL is
 * returned. clearLoginData removes login fields and stored credentials as a group and leaves
 * server and notification settings, whereas clearAll wipes every key.
 */
package com.peltevio.servicebay.data.preferences

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Manages app preferences and settings storage.
 */
class PreferencesManager(context: Context) {

    /**
     * Every getter and setter goes through this one file, so each key constant in the companion
     * must stay distinct.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * Get the full server URL from center code
     * Dynamic URL format: https://center-host.example/{centerCode}/
     */
    fun getServerUrl(): String {
        // The center code wins: with code "lane7" the result is BASE_URL + "lane7/".
        val centerCode = getCenterCode()
        return if (centerCode.isNotEmpty()) {
            "$BASE_URL$centerCode/"
        } else {
            // Reached only when no code is stored; returns the raw URL, or "" if neither key is
            // set.
            prefs.getString(KEY_SERVER_URL, "") ?: ""
        }
    }

    fun setServerUrl(url: String) {
        // Both changes sit in one edit block, so they are applied together.
        prefs.edit {
            putString(KEY_SERVER_URL, url)
            // A raw URL replaces the center code, which getServerUrl would otherwise prefer
            remove(KEY_CENTER_CODE)
        }
    }

    /**
     * Get the center code
     */
    fun getCenterCode(): String {
        return prefs.getString(KEY_CENTER_CODE, "") ?: ""
    }

    /**
     * Set custom center code and auto-generate server URL
     */
    fun setCenterCode(code: String) {
        // Trim and validate - only allow alphanumeric and hyphens
        val cleanCode = code.lowercase().trim().replace(Regex("[^a-z0-9-]"), "")
        // Example: " My Center_1 " is lowercased, trimmed and stripped of the space and
        // underscore, giving "mycenter1" and the URL BASE_URL + "mycenter1/". The code and the URL
        // go in one edit, so both sources read by getServerUrl agree.
        prefs.edit { 
            putString(KEY_CENTER_CODE, cleanCode)
            // Auto-generate full URL
            putString(KEY_SERVER_URL, "$BASE_URL$cleanCode/")
        }
    }

    fun getLocationName(): String {
        // The same fallback appears on both sides of ?:, so a missing key and a null read give the
        // same name.
        return prefs.getString(KEY_LOCATION_NAME, "Bowling Center") ?: "Bowling Center"
    }

    fun setLocationName(name: String) {
        prefs.edit { putString(KEY_LOCATION_NAME, name) }
    }

    fun getTechnicianName(): String {
        // Uses the public companion constant, so other code can compare against the same fallback.
        return prefs.getString(KEY_TECHNICIAN_NAME, DEFAULT_TECHNICIAN_NAME)
            ?: DEFAULT_TECHNICIAN_NAME
    }

    fun setTechnicianName(name: String) {
        prefs.edit { putString(KEY_TECHNICIAN_NAME, name) }
    }

    fun areNotificationsEnabled(): Boolean {
        // Notifications, vibration and sound default to on; auto-acknowledge defaults to off.
        return prefs.getBoolean(KEY_NOTIFICATIONS_ENABLED, true)
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        prefs.edit { putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled) }
    }

    fun isVibrationEnabled(): Boolean {
        return prefs.getBoolean(KEY_VIBRATION_ENABLED, true)
    }

    fun setVibrationEnabled(enabled: Boolean) {
        prefs.edit { putBoolean(KEY_VIBRATION_ENABLED, enabled) }
    }

    fun isSoundEnabled(): Boolean {
        return prefs.getBoolean(KEY_SOUND_ENABLED, true)
    }

    fun setSoundEnabled(enabled: Boolean) {
        prefs.edit { putBoolean(KEY_SOUND_ENABLED, enabled) }
    }

    fun isAutoAcknowledgeEnabled(): Boolean {
        return prefs.getBoolean(KEY_AUTO_ACKNOWLEDGE, false)
    }

    fun setAutoAcknowledgeEnabled(enabled: Boolean) {
        prefs.edit { putBoolean(KEY_AUTO_ACKNOWLEDGE, enabled) }
    }

    fun getPollingInterval(): Long {
        // Read with getLong, so the key must be written through setPollingInterval; a value of
        // another type under this key would make getLong throw. Falls back to
        // DEFAULT_POLLING_INTERVAL.
        return prefs.getLong(KEY_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL)
    }

    fun setPollingInterval(interval: Long) {
        prefs.edit { putLong(KEY_POLLING_INTERVAL, interval) }
    }

    fun getFcmToken(): String? {
        // Null until a token is stored.
        return prefs.getString(KEY_FCM_TOKEN, null)
    }

    fun setFcmToken(token: String?) {
        // Passing null to putString inside an edit removes the key, so setFcmToken(null) clears
        // the token; the other nullable setters behave the same way.
        prefs.edit { putString(KEY_FCM_TOKEN, token) }
    }

    fun isLoggedIn(): Boolean {
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false)
    }

    fun setLoggedIn(loggedIn: Boolean) {
        prefs.edit { putBoolean(KEY_IS_LOGGED_IN, loggedIn) }
    }

    fun getUsername(): String? {
        return prefs.getString(KEY_USERNAME, null)
    }

    fun setUsername(username: String?) {
        prefs.edit { putString(KEY_USERNAME, username) }
    }

    fun getUserId(): Int {
        // -1 stands for no stored id, as after clearLoginData removes the key.
        return prefs.getInt(KEY_USER_ID, -1)
    }

    fun setUserId(id: Int) {
        prefs.edit { putInt(KEY_USER_ID, id) }
    }

    /**
     * Stored password for auto-login
     */
    fun getStoredPassword(): String? {
        // Null when nothing is stored or after clearLoginData.
        return prefs.getString(KEY_STORED_PASSWORD, null)
    }

    fun setStoredPassword(password: String?) {
        prefs.edit { putString(KEY_STORED_PASSWORD, password) }
    }

    /**
     * Stored PIN for auto-login
     */
    fun getStoredPin(): String? {
        return prefs.getString(KEY_STORED_PIN, null)
    }

    fun setStoredPin(pin: String?) {
        prefs.edit { putString(KEY_STORED_PIN, pin) }
    }

    /**
     * Get authentication mode (defaults to "password")
     */
    fun getAuthMode(): String {
        // Falls back to "password" when unset; setAuthMode stores any string it is given.
        return prefs.getString(KEY_AUTH_MODE, "password") ?: "password"
    }

    fun setAuthMode(mode: String) {
        prefs.edit { putString(KEY_AUTH_MODE, mode) }
    }

    /**
     * Get the logged-in user's display name
     */
    fun getUserDisplayName(): String? {
        return prefs.getString(KEY_USER_DISPLAY_NAME, null)
    }

    fun setUserDisplayName(name: String?) {
        prefs.edit { putString(KEY_USER_DISPLAY_NAME, name) }
    }

    /**
     * Get the logged-in user's role name
     */
    fun getUserRole(): String? {
        return prefs.getString(KEY_USER_ROLE, null)
    }

    fun setUserRole(role: String?) {
        prefs.edit { putString(KEY_USER_ROLE, role) }
    }

    /**
     * Clear all login data while keeping the server settings
     */
    fun clearLoginData() {
        // The flag is set to false rather than removed; either way isLoggedIn reads false. Auth
        // mode, FCM token, server keys and notification settings are kept.
        prefs.edit { 
            putBoolean(KEY_IS_LOGGED_IN, false)
            remove(KEY_USERNAME)
            remove(KEY_USER_ID)
            // Clear credentials
            remove(KEY_STORED_PASSWORD)
            remove(KEY_STORED_PIN)
            remove(KEY_USER_DISPLAY_NAME)
            remove(KEY_USER_ROLE)
        }
    }

    fun clearAll() {
        // Also removes the center code and server URL, so getServerUrl then returns "" and every
        // getter falls back to its default.
        prefs.edit { clear() }
    }

    /**
     * Get notification sound name (defaults to "default")
     */
    fun getNotificationSound(): String {
        return prefs.getString(KEY_NOTIFICATION_SOUND, "default") ?: "default"
    }

    fun setNotificationSound(sound: String) {
        prefs.edit { putString(KEY_NOTIFICATION_SOUND, sound) }
    }

    fun getVolume(): Int {
        // Defaults to 100; setVolume stores any Int as given.
        return prefs.getInt(KEY_VOLUME, 100)
    }

    fun setVolume(volume: Int) {
        prefs.edit { putInt(KEY_VOLUME, volume) }
    }

    companion object {
        /**
         * Changing this name would open a different, empty file, so earlier stored values would no
         * longer be read.
         */
        private const val PREFS_NAME = "bowling_chatter_prefs"
        private const val SECURE_PREFS_NAME = "bowling_chatter_secure_prefs"

        /**
         * Already ends in "/", so getServerUrl and setCenterCode append only the code and a
         * trailing slash.
         */
        private const val BASE_URL = "https://center-host.example/"
        private const val KEY_CENTER_CODE = "center_code"
        private const val KEY_SERVER_URL = "server_url"  // Full URL: base + center code + /
        private const val KEY_LOCATION_NAME = "location_name"
        private const val KEY_TECHNICIAN_NAME = "technician_name"
        private const val KEY_NOTIFICATIONS_ENABLED = "notifications_enabled"
        private const val KEY_VIBRATION_ENABLED = "vibration_enabled"
        private const val KEY_SOUND_ENABLED = "sound_enabled"
        private const val KEY_AUTO_ACKNOWLEDGE = "auto_acknowledge"
        private const val KEY_POLLING_INTERVAL = "polling_interval"
        private const val KEY_FCM_TOKEN = "fcm_token"
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
        private const val KEY_USERNAME = "username"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_STORED_PASSWORD = "stored_password"
        private const val KEY_STORED_PIN = "stored_pin"
        private const val KEY_AUTH_MODE = "auth_mode"
        private const val KEY_NOTIFICATION_SOUND = "notification_sound"
        private const val KEY_VOLUME = "notification_volume"
        private const val KEY_USER_DISPLAY_NAME = "user_display_name"
        private const val KEY_USER_ROLE = "user_role"

        /**
         * Public so code outside this class can use the same fallbacks that the getters return.
         */
        const val DEFAULT_POLLING_INTERVAL = 3000L
        const val DEFAULT_TECHNICIAN_NAME = "Service Bay"
    }
}
