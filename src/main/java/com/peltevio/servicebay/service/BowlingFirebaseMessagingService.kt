/*
 * Receives push messages and turns them into alerts for service calls, front-desk messages and
 * other notifications, sorted by priority. onMessageReceived checks the user's settings, takes a
 * wake lock, then routes on the "type" data key to a handler. Each handler may play a sound and
 * vibrate, then posts a notification through showNotification on the channel for its priority. The
 * single mediaPlayer and wakeLock fields are shared across messages, and delayed main-looper
 * callbacks later stop the sound and release the lock. Channels are created in onCreate so they
 * exist before any message is posted; new tokens are saved and sent to the server when the user is
 * logged in.
 */
package com.peltevio.servicebay.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.peltevio.servicebay.R
import com.peltevio.servicebay.data.preferences.PreferencesManager
import com.peltevio.servicebay.data.repository.BowlingRepository
import com.peltevio.servicebay.ui.MainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Firebase Cloud Messaging Service for Bowling Chatter
 * Handles service call notifications, messages, and full-screen intents for emergencies
 */
class BowlingFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "FCMService"
        
        // Notification channel IDs
        const val CHANNEL_ID_EMERGENCY = "bowling_emergency"
        /**
         * Channel IDs are how the system looks up the channels registered in
         * createNotificationChannels, so a notification posted with an ID not registered there has
         * no channel.
         */
        const val CHANNEL_ID_URGENT = "bowling_urgent"
        const val CHANNEL_ID_ROUTINE = "bowling_routine"
        const val CHANNEL_ID_MESSAGES = "bowling_messages"
    }

    /**
     * Created on first access, which is in onNewToken or onMessageReceived.
     */
    private val prefs by lazy { PreferencesManager(this) }
    /**
     * Holds at most one player: playAlarmSound releases the old one before making a new one, and
     * stopAlarmSound and onDestroy set it to null.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * One lock is shared by all message handlers; each new message replaces it, and a handler's
     * delayed callback or handleGenericNotification releases it.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        // Runs on every service start; registering an ID that already exists does not reset the
        // sound, vibration or importance the system already holds for that channel.
        createNotificationChannels()
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "New FCM token: $token")
        // The token is stored whether or not the user is logged in; only the server call below
        // depends on login.
        prefs.setFcmToken(token)
        
        // Register with server if logged in
        if (prefs.isLoggedIn()) {
            // The network call runs on the IO dispatcher so onNewToken returns at once; a failure
            // is only logged and is not retried here.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val repository = BowlingRepository(applicationContext)
                    repository.registerFcmToken(token)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to register token: ${e.message}")
                }
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d(TAG, "FCM message received: ${message.data}")

        // Returning here skips everything: no wake lock, sound, vibration or notification.
        if (!prefs.areNotificationsEnabled()) {
            Log.d(TAG, "Notifications disabled, ignoring")
            return
        }

        // Keep the CPU awake while the notification is handled
        acquireWakeLock()

        val data = message.data
        // A missing "type" becomes "notification", which falls to the else branch just like any
        // unknown type.
        val type = data["type"] ?: "notification"

        when (type) {
            "service_call" -> handleServiceCallNotification(data)
            "message" -> handleMessageNotification(data)
            else -> handleGenericNotification(message)
        }
    }

    @Synchronized
    private fun acquireWakeLock() {
        try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            // PARTIAL_WAKE_LOCK ensures CPU stays on but screen can stay off
            wakeLock?.release()
            // Any earlier lock is released first so the field never loses track of a held lock.
            // The 30 s timeout is an upper bound: the system drops the lock even if no release
            // runs, while handlers normally release sooner (service call after 10 s, message after
            // 5 s, generic at once).
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "PelteVio:NotificationWakeLock"
            ).apply {
                acquire(30_000L) // 30 seconds
            }
            Log.d(TAG, "Wake lock acquired")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to acquire wake lock: ${e.message}")
        }
    }

    /** Releases [lock] if it is still the current one; a lock a newer message has taken is left to it. */
    @Synchronized
    private fun releaseWakeLock(lock: PowerManager.WakeLock? = wakeLock) {
        if (wakeLock !== lock) return
        try {
            wakeLock?.let {
                // isHeld is false once the timeout has expired or the lock was already released;
                // the field is cleared in either case.
                if (it.isHeld) {
                    it.release()
                    Log.d(TAG, "Wake lock released")
                }
            }
            wakeLock = null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to release wake lock: ${e.message}")
        }
    }

    private fun handleServiceCallNotification(data: Map<String, String>) {
        // Missing fields get defaults. A "priority" that is absent or not a number, such as "abc",
        // becomes 1 and so goes to the routine channel; only 2 and 3 are treated as urgent or
        // emergency.
        val lane = data["lane"] ?: "?"
        val serviceType = data["service_type"] ?: "Service Call"
        val priority = data["priority"]?.toIntOrNull() ?: 1
        // With a server notification_id, its hashCode is the system ID, so a repeat of the same ID
        // replaces the shown notification instead of adding another one.
        val notificationId = data["notification_id"] ?: System.currentTimeMillis().toString()
        val notes = data["notes"]

        // Build notification title and body
        val title = when (priority) {
            3 -> "\ud83d\udea8 EMERGENCY - Lane $lane"
            2 -> "\u26a0\ufe0f URGENT - Lane $lane"
            else -> "\ud83d\udce2 Lane $lane"
        }

        // Known slugs get fixed names; anything else has dashes turned into spaces and only its
        // first letter capitalized, e.g. "ball-jam-left" becomes "Ball jam left".
        val serviceTypeName = when (serviceType) {
            "pin-jam" -> "Pin Jam"
            "sweep" -> "Sweep Required"
            "deadwood" -> "Deadwood Removal"
            "setup-pins" -> "Pin Setup"
            "ball-return-back" -> "Ball Return (Back)"
            "ball-return-front" -> "Ball Return (Front)"
            else -> serviceType.replace("-", " ").replaceFirstChar { it.uppercase() }
        }

        val pins = data["pins"]

        // For setup-pins, append the requested pins to the message  
        val body = buildString {
            append(serviceTypeName)
            if (serviceType == "setup-pins" && !pins.isNullOrBlank()) {
                append("\nPins: ")
                // Pins are split on commas, trimmed and empty entries dropped, so "1, 3,,7 " is
                // shown as "1, 3, 7".
                append(pins.split(",").map { it.trim() }.filter { it.isNotEmpty() }.joinToString(", "))
            }
            // Only null or empty notes are skipped; notes made of whitespace are still appended on
            // their own line.
            if (!notes.isNullOrEmpty()) {
                append("\n")
                append(notes)
            }
        }

        // Select notification channel based on priority
        val channelId = when (priority) {
            3 -> CHANNEL_ID_EMERGENCY
            2 -> CHANNEL_ID_URGENT
            else -> CHANNEL_ID_ROUTINE
        }

        // Play sound if enabled
        if (prefs.isSoundEnabled()) {
            // The sound and vibration come from the app itself, separately from the channel, and
            // are governed by the user's settings.
            playAlarmSound(priority)
        }

        // Vibrate if enabled
        if (prefs.isVibrationEnabled()) {
            vibrate(priority)
        }

        // Show notification
        showNotification(
            channelId = channelId,
            notificationId = notificationId.hashCode(),
            title = title,
            body = body,
            priority = priority,
            serviceCallId = data["notification_id"]
        )

        // Schedule wake lock release
        val lock = wakeLock
        Handler(Looper.getMainLooper()).postDelayed({
            // The release is posted to the main looper, so it runs 10 s later even though this
            // method has already returned.
            releaseWakeLock(lock)
        }, 10_000L)
    }

    private fun handleMessageNotification(data: Map<String, String>) {
        // Messages always use routine strength for sound and vibration and always go to the
        // messages channel.
        val senderName = data["sender_name"] ?: "Front Desk"
        val messageText = data["message"] ?: "New message"
        
        if (prefs.isSoundEnabled()) {
            playAlarmSound(1)
        }
        
        if (prefs.isVibrationEnabled()) {
            vibrate(1)
        }
        
        showNotification(
            channelId = CHANNEL_ID_MESSAGES,
            notificationId = System.currentTimeMillis().toInt(),
            title = "\ud83d\udcac Message from $senderName",
            body = messageText,
            priority = 1
        )

        val lock = wakeLock
        Handler(Looper.getMainLooper()).postDelayed({
            releaseWakeLock(lock)
        }, 5_000L)
    }

    private fun handleGenericNotification(message: RemoteMessage) {
        // Only messages that carry a notification payload are shown; a data-only message of
        // unknown type shows nothing. The wake lock is released at once because no sound or
        // vibration is started here.
        message.notification?.let { notification ->
            showNotification(
                channelId = CHANNEL_ID_ROUTINE,
                notificationId = System.currentTimeMillis().toInt(),
                title = notification.title ?: "Bowling Chatter",
                body = notification.body ?: "",
                priority = 1
            )
        }
        releaseWakeLock()
    }

    @Synchronized
    private fun playAlarmSound(priority: Int) {
        try {
            // Stop any existing sound
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null

            // Use different sounds for different priorities
            val soundUri = when (priority) {
                // Emergencies prefer the default alarm tone and fall back to the notification tone
                // if the device has none.
                3 -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                2 -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                else -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            }

            MediaPlayer().apply {
                // Held in the field from the start, so a tone that fails to load is released below
                mediaPlayer = this
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(
                            if (priority == 3) AudioAttributes.USAGE_ALARM
                            else AudioAttributes.USAGE_NOTIFICATION
                        )
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(applicationContext, soundUri)
                // prepare() is synchronous, so start() runs only once the tone has loaded.
                prepare()
                isLooping = (priority == 3) // Loop only for emergencies
                start()
            }

            // Stop sound after duration
            val duration = when (priority) {
                // Only emergencies loop, so only they really last the full 10 s; shorter tones may
                // end before their timer, and the later stop then just releases the player.
                3 -> 10_000L  // 10 seconds for emergencies
                2 -> 3_000L   // 3 seconds for urgent
                else -> 1_500L // 1.5 seconds for routine
            }

            val player = mediaPlayer
            Handler(Looper.getMainLooper()).postDelayed({
                stopAlarmSound(player)
            }, duration)

            Log.d(TAG, "Alarm sound started for priority $priority")
        } catch (e: Exception) {
            // Any exception from player setup, such as no default tone being found, is logged and
            // the sound skipped; vibration and the notification still go ahead.
            Log.e(TAG, "Failed to play alarm sound: ${e.message}")
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    /** Stops [player] if it is still the current one; a newer sound, such as an emergency's loop, keeps playing. */
    @Synchronized
    private fun stopAlarmSound(player: MediaPlayer? = mediaPlayer) {
        if (mediaPlayer !== player) return
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
            Log.d(TAG, "Alarm sound stopped")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop alarm sound: ${e.message}")
        }
    }

    private fun vibrate(priority: Int) {
        val pattern = when (priority) {
            // Each pattern starts with a 0 ms delay and then alternates on and off times in ms; -1
            // plays it once. The strong pattern runs 1000+500+1000+500+1000+500+1000 = 5500 ms,
            // the medium 2000 ms and the light 750 ms.
            3 -> longArrayOf(0, 1000, 500, 1000, 500, 1000, 500, 1000)  // Strong
            2 -> longArrayOf(0, 500, 250, 500, 250, 500)               // Medium
            else -> longArrayOf(0, 300, 150, 300)                      // Light
        }

        try {
            // From Android S the vibrator is reached through VibratorManager; older versions get
            // the Vibrator service directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = ContextCompat.getSystemService(this, VibratorManager::class.java)
                vibratorManager?.defaultVibrator?.vibrate(
                    VibrationEffect.createWaveform(pattern, -1)
                )
            } else {
                val vibrator = ContextCompat.getSystemService(this, Vibrator::class.java)
                vibrator?.vibrate(
                    VibrationEffect.createWaveform(pattern, -1)
                )
            }
            Log.d(TAG, "Vibration started for priority $priority")
        } catch (e: Exception) {
            Log.e(TAG, "Vibration failed: ${e.message}")
        }
    }

    private fun showNotification(
        channelId: String,
        notificationId: Int,
        title: String,
        body: String,
        priority: Int,
        serviceCallId: String? = null
    ) {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("from_notification", true)
            putExtra("priority", priority)
            putExtra("notification_id", serviceCallId)
        }

        // Using the notification ID as the request code gives each notification its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras when an ID is reused, and
        // FLAG_IMMUTABLE is required from Android S on.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // This priority only affects devices without notification channels; on newer devices the
        // channel's importance decides how the alert shows.
        val notificationPriority = when (priority) {
            3 -> NotificationCompat.PRIORITY_MAX
            2 -> NotificationCompat.PRIORITY_HIGH
            else -> NotificationCompat.PRIORITY_DEFAULT
        }

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(notificationPriority)
            .setCategory(
                if (priority == 3) NotificationCompat.CATEGORY_ALARM
                else NotificationCompat.CATEGORY_MESSAGE
            )
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_LIGHTS)

        // Full-screen intent for emergencies
        if (priority == 3) {
            // The same PendingIntent opens MainActivity both on tap and as the full-screen intent
            // for emergencies.
            builder.setFullScreenIntent(pendingIntent, true)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, builder.build())
        
        Log.d(TAG, "Notification shown: $title")
    }

    private fun createNotificationChannels() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Emergency channel
        val emergencyChannel = NotificationChannel(
            CHANNEL_ID_EMERGENCY,
            "Emergency Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Emergency service calls requiring immediate attention"
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            // Only the emergency channel asks to bypass Do Not Disturb and plays the alarm tone
            // through the alarm stream.
            setBypassDnd(true)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }

        // Urgent channel
        val urgentChannel = NotificationChannel(
            CHANNEL_ID_URGENT,
            "Urgent Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Urgent service calls"
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 500, 250, 500)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }

        // Routine channel
        val routineChannel = NotificationChannel(
            CHANNEL_ID_ROUTINE,
            "Routine Alerts",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Routine service calls"
            enableVibration(true)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }

        // Messages channel
        val messagesChannel = NotificationChannel(
            CHANNEL_ID_MESSAGES,
            "Messages",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Messages from front desk"
            enableVibration(true)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }

        notificationManager.createNotificationChannels(
            listOf(emergencyChannel, urgentChannel, routineChannel, messagesChannel)
        )
        
        Log.d(TAG, "Notification channels created")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ensures neither the sound nor the lock outlives the service; delayed callbacks that
        // still fire afterwards find null fields and do nothing.
        stopAlarmSound()
        releaseWakeLock()
    }
}
