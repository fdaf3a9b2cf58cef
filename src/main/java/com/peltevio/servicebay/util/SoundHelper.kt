/*
 * Plays short alert tones on the alarm stream through a ToneGenerator, based on stored preferences
 * for whether sound is on and which tone is chosen. playNotificationSound checks both preferences,
 * picks a tone from the chosen sound key and a duration from the priority, then plays it.
 * testSound plays a given key for a fixed time and does not read the preferences. Both methods
 * share one ToneGenerator field and call stopSound first, so each new tone releases the previous
 * generator before a new one is built.
 */
package com.peltevio.servicebay.util

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.peltevio.servicebay.data.preferences.PreferencesManager

class SoundHelper(private val context: Context) {

    companion object {
        private const val TAG = "SoundHelper"
        
        // Available sound options
        const val SOUND_DEFAULT = "default"
        const val SOUND_URGENT = "urgent"
        const val SOUND_EMERGENCY = "emergency"
        const val SOUND_CHIME = "chime"
        const val SOUND_BELL = "bell"
        const val SOUND_NONE = "none"
        
        /**
         * Pairs each sound key with a display label, in the order listed here.
         */
        val SOUND_OPTIONS = listOf(
            SOUND_DEFAULT to "Default",
            SOUND_URGENT to "Urgent Beep",
            SOUND_EMERGENCY to "Emergency Alarm",
            SOUND_CHIME to "Chime",
            SOUND_BELL to "Bell",
            SOUND_NONE to "None (Silent)"
        )
    }

    private val prefs = PreferencesManager(context)
    /**
     * Holds at most one generator at a time. Each play replaces it, and stopSound releases it and
     * sets it back to null.
     */
    private var toneGenerator: ToneGenerator? = null

    /**
     * A priority of 3 also plays a second tone. Any priority other than 2 or 3 plays for 1500 ms.
     */
    fun playNotificationSound(priority: Int = 1) {
        Log.d(TAG, "playNotificationSound called with priority: $priority")
        
        try {
            // Check if sound is enabled
            val soundEnabled = prefs.isSoundEnabled()
            Log.d(TAG, "Sound enabled: $soundEnabled")
            
            if (!soundEnabled) {
                Log.d(TAG, "Sound disabled in preferences, skipping")
                return
            }

            // Check sound type
            val soundType = prefs.getNotificationSound()
            Log.d(TAG, "Sound type: $soundType")
            
            if (soundType == SOUND_NONE) {
                Log.d(TAG, "Sound type is NONE, skipping")
                return
            }

            // Stop any currently playing sound
            stopSound()

            val volume = ToneGenerator.MAX_VOLUME // Always full volume
            
            // Create tone generator on the alarm stream with maximum volume
            toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, volume)
            Log.d(TAG, "ToneGenerator created with volume: $volume")

            // Select tone based on sound type
            val toneType = when (soundType) {
                // Any key not matched here, including SOUND_DEFAULT, falls through to
                // TONE_PROP_BEEP.
                SOUND_URGENT -> ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD
                SOUND_EMERGENCY -> ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK
                SOUND_CHIME -> ToneGenerator.TONE_PROP_ACK
                SOUND_BELL -> ToneGenerator.TONE_PROP_BEEP2
                else -> ToneGenerator.TONE_PROP_BEEP
            }

            // Play duration based on priority
            val duration = when (priority) {
                // For example, a priority of 0, 1 or 4 all reach the else branch and play for 1500
                // ms.
                2 -> 2000 // 2 seconds
                3 -> 3000 // 3 seconds
                else -> 1500 // 1.5 seconds
            }
            
            Log.d(TAG, "Playing tone type: $toneType for duration: $duration ms")
            // startTone returns right away, and the tone stops on its own once the duration has
            // passed.
            toneGenerator?.startTone(toneType, duration)
            
            // For the highest priority, repeat the sound
            if (priority == 3) {
                // Repeat once more after a delay
                Handler(Looper.getMainLooper()).postDelayed({
                    // Runs on the main looper 3500 ms after the first tone starts, which is 500 ms
                    // after the 3000 ms tone ends. It uses whatever generator the field holds at
                    // that moment. If stopSound has set the field to null by then, nothing plays.
                    try {
                        toneGenerator?.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 2000)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error playing repeat tone: ${e.message}")
                    }
                }, 3500)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error playing sound: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Does nothing when no generator exists, because the null field skips both calls.
     */
    fun stopSound() {
        try {
            toneGenerator?.stopTone()
            toneGenerator?.release()
            toneGenerator = null
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping sound: ${e.message}")
        }
    }

    fun testSound(soundType: String) {
        Log.d(TAG, "testSound called with type: $soundType")
        try {
            stopSound()
            toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
            
            val toneType = when (soundType) {
                SOUND_URGENT -> ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD
                SOUND_EMERGENCY -> ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK
                SOUND_CHIME -> ToneGenerator.TONE_PROP_ACK
                SOUND_BELL -> ToneGenerator.TONE_PROP_BEEP2
                else -> ToneGenerator.TONE_PROP_BEEP
            }
            
            Log.d(TAG, "Test playing tone type: $toneType")
            // A test tone always lasts 1500 ms, whatever the priority.
            toneGenerator?.startTone(toneType, 1500)
        } catch (e: Exception) {
            Log.e(TAG, "Error testing sound: ${e.message}")
            e.printStackTrace()
        }
    }
}
