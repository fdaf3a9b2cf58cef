/*
 * Sets up the app process when Android starts it. It publishes itself through a companion-held
 * instance, starts Firebase and registers four notification channels. If saved preferences say a
 * user is logged in, it also fetches the Firebase messaging token, stores it locally and sends it
 * to the server on a background coroutine. The channel IDs are public constants, so code that
 * posts notifications can target the same channels. `registerFcmTokenIfLoggedIn` is public and
 * checks the login state fresh on every call, so it can be invoked again after startup.
 */
package com.peltevio.servicebay

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.peltevio.servicebay.data.preferences.PreferencesManager
import com.peltevio.servicebay.data.repository.BowlingRepository
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Application class for PelteVio.
 * Initializes Firebase, notification channels, and FCM token registration.
 */
class PelteVioApp : Application() {

    /**
     * Notifications must be posted with one of these exact channel IDs. Changing a string makes
     * Android create a separate new channel, and the old one stays on the device with whatever
     * settings the user gave it.
     */
    companion object {
        private const val TAG = "PelteVioApp"

        const val CHANNEL_EMERGENCY = "bowling_emergency"
        const val CHANNEL_URGENT = "bowling_urgent"
        const val CHANNEL_ROUTINE = "bowling_routine"
        const val CHANNEL_MESSAGES = "bowling_messages"

        /**
         * This is set in `onCreate`. Reading it before then throws
         * `UninitializedPropertyAccessException`.
         */
        lateinit var instance: PelteVioApp
            private set
    }

    // Application-scoped coroutine scope for background work
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // It is assigned before anything else so that code reached later in `onCreate` can already
        // use `instance`.
        instance = this

        // Initialize Firebase
        try {
            // A failure is only logged, not rethrown, so channel creation and token registration
            // still run.
            FirebaseApp.initializeApp(this)
            Log.d(TAG, "Firebase initialized successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Firebase initialization failed: ${e.message}")
        }

        // Create notification channels (required for Android 8+)
        createNotificationChannels()

        // Register FCM token if user is already logged in
        registerFcmTokenIfLoggedIn()
    }

    /**
     * Registers FCM token with the server if user is logged in.
     */
    fun registerFcmTokenIfLoggedIn() {
        // The preferences object is built on each call, so the login check always reflects the
        // current stored state.
        val preferencesManager = PreferencesManager(this)

        if (!preferencesManager.isLoggedIn()) {
            Log.d(TAG, "User not logged in, skipping FCM registration")
            return
        }

        Log.d(TAG, "User is logged in, getting FCM token...")

        // The token arrives asynchronously through a Task listener, which runs on the main thread.
        // That is why the server call below is moved into `applicationScope` on the IO dispatcher.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                // Only the first 20 characters of the token reach the log.
                Log.d(TAG, "FCM token obtained: ${token.take(20)}...")

                // Save token locally
                preferencesManager.setFcmToken(token)

                // Register with server
                applicationScope.launch {
                    // The catch is needed here. `SupervisorJob` keeps the scope alive for other
                    // work, but an exception escaping a launched coroutine would still go to the
                    // uncaught handler and crash the app.
                    try {
                        val repository = BowlingRepository(this@PelteVioApp)
                        val result = repository.registerFcmToken(token)

                        if (result.isSuccess) {
                            Log.d(TAG, "FCM token registered with server successfully")
                        } else {
                            Log.e(TAG, "FCM token registration failed: ${result.exceptionOrNull()?.message}")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "FCM token registration error: ${e.message}")
                    }
                }
            } else {
                Log.e(TAG, "Failed to get FCM token: ${task.exception?.message}")
            }
        }
    }

    /**
     * If the system returns no `NotificationManager`, no channels are created and the method
     * returns silently. Re-creating a channel with an existing ID only updates its name and
     * description; sound, vibration and importance keep the values first registered on that
     * device.
     */
    private fun createNotificationChannels() {
        val notificationManager =
            ContextCompat.getSystemService(this, NotificationManager::class.java)
                ?: return

        // The alarm tone is for the emergency channel and the notification tone is for the urgent
        // channel.
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        val defaultNotificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // These alarm-usage attributes are used only by the emergency channel's sound.
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // EMERGENCY CHANNEL - Pin Jams, Critical Issues
        // High importance, bypasses DND, alarm sound
        val emergencyChannel = NotificationChannel(
            CHANNEL_EMERGENCY,
            "Emergency Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Critical alerts like pin jams"
            enableVibration(true)
            // The first value is the delay and the rest alternate on and off. This gives three
            // 1000 ms buzzes with 500 ms gaps, 4000 ms in total.
            vibrationPattern = longArrayOf(0, 1000, 500, 1000, 500, 1000)
            enableLights(true)
            lightColor = android.graphics.Color.RED
            setBypassDnd(true)  // CRITICAL: Bypasses Do Not Disturb
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            setSound(defaultSoundUri, audioAttributes)
        }

        // URGENT CHANNEL - Ball Returns, Jams
        val urgentChannel = NotificationChannel(
            CHANNEL_URGENT,
            "Urgent Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Urgent alerts like ball returns"
            enableVibration(true)
            // This gives three 500 ms buzzes separated by 200 ms, 1900 ms in total.
            vibrationPattern = longArrayOf(0, 500, 200, 500, 200, 500)
            enableLights(true)
            lightColor = android.graphics.Color.YELLOW
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            setSound(defaultNotificationUri, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
        }

        // ROUTINE CHANNEL - General Requests
        val routineChannel = NotificationChannel(
            CHANNEL_ROUTINE,
            "Routine Alerts",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            // Unlike the two channels above, this channel calls neither `setSound` nor
            // `enableLights`, and it uses default rather than high importance.
            description = "Routine service requests"
            enableVibration(true)
            // This gives two 300 ms buzzes with a 100 ms gap, 700 ms in total. The messages
            // channel uses the same pattern.
            vibrationPattern = longArrayOf(0, 300, 100, 300)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }

        // MESSAGES CHANNEL - Front Desk Messages
        val messagesChannel = NotificationChannel(
            CHANNEL_MESSAGES,
            "Messages",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            // The channel has high importance like the alert channels, but it has no lights and no
            // custom sound.
            description = "Messages from front desk"
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 300, 100, 300)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }

        // Register all channels
        notificationManager.createNotificationChannels(
            listOf(emergencyChannel, urgentChannel, routineChannel, messagesChannel)
        )

        Log.d(TAG, "Notification channels created")
    }
}
