/*
 * Builds the settings screen in code as a vertical LinearLayout inside a ScrollView, giving each
 * control its starting value from PreferencesManager. Name, sound, volume, vibration and
 * auto-acknowledge are written back only when Save Settings is tapped. The master notifications
 * switch works separately: background threads read and write its state on the server, results come
 * back through runOnUiThread, and it is never stored in local preferences. The schedule button
 * passes the device token and server URL to NotificationScheduleWebActivity, and the battery
 * section opens the system exemption prompt.
 */
package com.peltevio.servicebay.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.peltevio.servicebay.data.preferences.PreferencesManager
import com.peltevio.servicebay.util.SoundHelper

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

/**
 * Settings Activity - Configure sound, vibration, and preferences
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned at the start of onCreate; being lateinit, any read before that throws. The
     * background threads started in onCreate also read it for the token and server URL.
     */
    private lateinit var prefs: PreferencesManager
    private lateinit var soundHelper: SoundHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both fields must be set here, before the views below read their initial values from
        // them.
        prefs = PreferencesManager(this)
        soundHelper = SoundHelper(this)

        // Create scrollable layout
        val scrollView = ScrollView(this).apply {
            setBackgroundColor(Color.WHITE)
        }

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding and the other sizes passed to setPadding here are raw pixels, not dp, so
            // spacing varies with screen density.
            setPadding(48, 48, 48, 48)
        }

        // Title
        layout.addView(TextView(this).apply {
            text = "Settings"
            textSize = 28f
            setTextColor(Color.parseColor("#212121"))
            setPadding(0, 0, 0, 48)
        })

        // Technician Name Section
        layout.addView(createSectionTitle("Technician Name"))
        val nameEdit = EditText(this).apply {
            // The stored name is shown for editing; the save handler keeps the old value when the
            // field is left blank.
            setText(prefs.getTechnicianName())
            hint = "Enter your name"
            setTextColor(Color.BLACK)
            setHintTextColor(Color.GRAY)
            setBackgroundColor(Color.parseColor("#F5F5F5"))
            setPadding(32, 24, 32, 24)
            layout.addView(this)
        }

        layout.addView(createSpacer())

        // Sound Section
        layout.addView(createSectionTitle("Sound Settings"))

        // Sound Enable Toggle
        val soundSwitch = Switch(this@SettingsActivity).apply {
            text = "Enable notification sounds"
            setTextColor(Color.BLACK)
            isChecked = prefs.isSoundEnabled()
            layout.addView(this)
        }

        layout.addView(createSpacer())

        // Sound Selection
        layout.addView(TextView(this).apply {
            text = "Notification Sound:"
            setTextColor(Color.parseColor("#424242"))
            textSize = 14f
        })

        val soundSpinner = Spinner(this@SettingsActivity).apply {
            // Spinner labels come from the second element of each SOUND_OPTIONS pair. The
            // position-to-key lookups in the test and save handlers rely on this list keeping the
            // same order.
            val soundNames = SoundHelper.SOUND_OPTIONS.map { it.second }
            val adapter = ArrayAdapter(
                this@SettingsActivity,
                android.R.layout.simple_spinner_item,
                soundNames
            )
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            this.adapter = adapter

            // Set current selection
            val currentSound = prefs.getNotificationSound()
            // indexOfFirst gives -1 when the stored sound key matches no option. The spinner then
            // stays at position 0, and the next save stores option 0's key.
            val selectedIndex = SoundHelper.SOUND_OPTIONS.indexOfFirst { it.first == currentSound }
            if (selectedIndex >= 0) {
                setSelection(selectedIndex)
            }

            layout.addView(this)
        }

        layout.addView(createSpacer())

        // Test Sound Button
        Button(this@SettingsActivity).apply {
            text = "Test Sound"
            setBackgroundColor(Color.parseColor("#1565C0"))
            setTextColor(Color.WHITE)
            setOnClickListener {
                // The spinner position indexes SOUND_OPTIONS directly, because the adapter was
                // built from that list in the same order. The sound plays immediately without
                // being saved.
                val selectedIndex = soundSpinner.selectedItemPosition
                val soundType = SoundHelper.SOUND_OPTIONS[selectedIndex].first
                soundHelper.testSound(soundType)
            }
            layout.addView(this)
        }

        layout.addView(createSpacer())

        // Volume Control
        val volumeLabel = TextView(this@SettingsActivity).apply {
            text = "Volume: ${prefs.getVolume()}%"
            setTextColor(Color.parseColor("#424242"))
            textSize = 14f
        }
        layout.addView(volumeLabel)

        val volumeSeekBar = SeekBar(this@SettingsActivity).apply {
            // A max of 100 makes progress a 0–100 percentage, the same scale as the stored volume
            // and the label text.
            max = 100
            progress = prefs.getVolume()
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Only the label follows the drag; nothing plays, and the volume is saved only by
                // Save Settings.
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Update TextView text
                    volumeLabel.text = "Volume: $progress%"
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
            layout.addView(this)
        }

        layout.addView(createSpacer())

        // Vibration Section
        layout.addView(createSectionTitle("Vibration"))

        val vibrationSwitch = Switch(this@SettingsActivity).apply {
            text = "Enable vibration"
            setTextColor(Color.BLACK)
            isChecked = prefs.isVibrationEnabled()
            layout.addView(this)
        }

        layout.addView(createSpacer())

        // Auto-Acknowledge Section
        layout.addView(createSectionTitle("Notifications"))

        val autoAckSwitch = Switch(this@SettingsActivity).apply {
            text = "Auto-acknowledge when tapping notification"
            setTextColor(Color.BLACK)
            isChecked = prefs.isAutoAcknowledgeEnabled()
            layout.addView(this)
        }

        layout.addView(createSpacer())

        // Receive Notifications (master switch)
        layout.addView(createSectionTitle("Receive Notifications"))

        layout.addView(TextView(this@SettingsActivity).apply {
            text = "Master switch. Turn off while you're off duty — blocks all pushes, including emergencies."
            setTextColor(Color.parseColor("#757575"))
            textSize = 13f
            setPadding(0, 0, 0, 16)
        })

        val masterEnabledSwitch = Switch(this@SettingsActivity).apply {
            text = "Receive notifications"
            setTextColor(Color.BLACK)
            // It shows ON until the server answers, and stays ON if the fetch returns null.
            isChecked = true // default; updated async below
            // It is disabled without a token, because both server calls need one and return null
            // or false immediately when it is missing.
            isEnabled = prefs.getFcmToken() != null
            layout.addView(this)
        }

        val masterStatusLabel = TextView(this@SettingsActivity).apply {
            text = ""
            setTextColor(Color.parseColor("#616161"))
            textSize = 12f
            layout.addView(this)
        }

        layout.addView(createSpacer())

        // The server's value is shown without being saved back, and not over a toggle made before it came
        var showingServerValue = false
        // Both flags are captured locals that are read and written only on the UI thread, inside
        // runOnUiThread blocks and the change listener.
        var userToggled = false

        // Load initial value from server
        Thread {
            // The network read runs off the main thread, where Android forbids network access, and
            // the result is posted back to the UI thread.
            val state = fetchMasterNotificationsEnabled()
            runOnUiThread {
                // A toggle the user made before the reply arrived wins over the server's value.
                if (state != null && !userToggled) {
                    // Setting isChecked fires the change listener. The flag makes the listener
                    // return early, so the fetched value is not posted straight back to the
                    // server.
                    showingServerValue = true
                    masterEnabledSwitch.isChecked = state
                    showingServerValue = false
                }
            }
        }.start()

        // Auto-save on toggle
        masterEnabledSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (showingServerValue) return@setOnCheckedChangeListener
            // Once this is set, a late server reply can no longer overwrite the switch.
            userToggled = true
            masterStatusLabel.text = "Saving…"
            // Each toggle starts its own save thread, and the status label shows whichever result
            // lands last.
            Thread {
                val ok = setMasterNotificationsEnabled(isChecked)
                runOnUiThread {
                    masterStatusLabel.text = if (ok) "Saved." else "Save failed. Check connection."
                }
            }.start()
        }

        // Notification Schedule Section
        layout.addView(createSectionTitle("Notification Schedule"))

        layout.addView(TextView(this@SettingsActivity).apply {
            text = "Set quiet hours, role, and which call priorities you receive. Opens the full settings page."
            setTextColor(Color.parseColor("#757575"))
            textSize = 13f
            setPadding(0, 0, 0, 16)
        })

        Button(this@SettingsActivity).apply {
            text = "Open Notification Schedule"
            setBackgroundColor(Color.parseColor("#7B1FA2"))
            setTextColor(Color.WHITE)
            // It is disabled without a token; openScheduleWebView also returns silently in that
            // case.
            isEnabled = prefs.getFcmToken() != null

            setOnClickListener {
                openScheduleWebView()
            }

            layout.addView(this)
        }

        layout.addView(createSpacer())

        // Battery Optimization Section
        layout.addView(createSectionTitle("Background Notifications"))

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // isOptimized is true when the app is not exempt from battery optimization. It is checked
        // once, when the screen is built.
        val isOptimized = !powerManager.isIgnoringBatteryOptimizations(packageName)

        layout.addView(TextView(this@SettingsActivity).apply {
            text = if (isOptimized) {
                "Battery optimization is ON - notifications may be delayed when screen is off"
            } else {
                "Battery optimization is OFF - notifications will arrive reliably"
            }
            setTextColor(if (isOptimized) Color.parseColor("#D32F2F") else Color.parseColor("#388E3C"))
            textSize = 14f
            setPadding(0, 0, 0, 16)
        })

        // The exemption button and its extra spacer are added only while optimization is on.
        if (isOptimized) {
            Button(this@SettingsActivity).apply {
                text = "Fix: Disable Battery Optimization"
                setBackgroundColor(Color.parseColor("#F57C00"))
                setTextColor(Color.WHITE)
                setOnClickListener {
                    val intent = Intent(
                        android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    ).apply {
                        // The package: URI names this app as the target of the system exemption
                        // prompt.
                        data = Uri.parse("package:$packageName")
                    }
                    startActivity(intent)
                }
                layout.addView(this)
            }

            layout.addView(createSpacer())
        }

        layout.addView(createSpacer())

        // Save button
        Button(this@SettingsActivity).apply {
            text = "Save Settings"
            setBackgroundColor(Color.parseColor("#388E3C"))
            setTextColor(Color.WHITE)
            textSize = 18f
            setPadding(32, 32, 32, 32)

            setOnClickListener {
                // Save technician name
                val name = nameEdit.text.toString().trim()
                // Blank or whitespace-only input leaves the stored name unchanged, so clearing the
                // field cannot erase it.
                if (name.isNotEmpty()) {
                    prefs.setTechnicianName(name)
                }

                // Save sound settings
                prefs.setSoundEnabled(soundSwitch.isChecked)
                val selectedIndex = soundSpinner.selectedItemPosition
                // The spinner position maps to a sound key the same way as in the Test Sound
                // handler.
                val selectedSound = SoundHelper.SOUND_OPTIONS[selectedIndex].first
                prefs.setNotificationSound(selectedSound)
                prefs.setVolume(volumeSeekBar.progress)
                prefs.setVibrationEnabled(vibrationSwitch.isChecked)
                prefs.setAutoAcknowledgeEnabled(autoAckSwitch.isChecked)

                Toast.makeText(this@SettingsActivity, "Settings saved!", Toast.LENGTH_SHORT).show()
                // Closing the screen right after saving returns the user to the calling activity.
                finish()
            }

            layout.addView(this)
        }

        scrollView.addView(layout)
        setContentView(scrollView)

        // Setup ActionBar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Settings"
    }

    /**
     * Section headers share one size, color and padding, with 32 px above and 16 px below.
     */
    private fun createSectionTitle(title: String): TextView {
        return TextView(this).apply {
            text = title
            textSize = 18f
            setTextColor(Color.parseColor("#1565C0"))
            setPadding(0, 32, 0, 16)
        }
    }

    /**
     * The spacer is a blank view spanning the full width and 24 px tall, giving fixed gaps between
     * sections.
     */
    private fun createSpacer(): View {
        return View(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                24
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The ActionBar Up arrow closes the screen without saving; unsaved control changes are
        // discarded.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * GET get_device_prefs — returns the device's current master
     * notifications_enabled bool, or null on any error (caller shows
     * the switch in its default ON state until the next toggle).
     */
    private fun fetchMasterNotificationsEnabled(): Boolean? {
        // Without a token the server cannot identify the device, so the switch keeps its default.
        val token = prefs.getFcmToken() ?: return null
        // Trimming the trailing slash keeps a base URL that ends in '/' from producing a double
        // slash before notifications_api.php.
        val base = prefs.getServerUrl().trimEnd('/')
        val url = "$base/notifications_api.php?action=get_device_prefs&token=" +
                URLEncoder.encode(token, "UTF-8")
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 10000
                requestMethod = "GET"
            }
            // HttpURLConnection throws from inputStream on an error status, so a failed request
            // lands in the catch block and returns null.
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(body)
            // A reply with success false, or without a prefs object, counts as unknown (null), not
            // as disabled.
            if (!root.optBoolean("success", false)) return null
            val p = root.optJSONObject("prefs") ?: return null
            // A missing notifications_enabled defaults to 1, meaning enabled; only the exact value
            // 1 gives true, so 0 or 2 gives false.
            p.optInt("notifications_enabled", 1) == 1
        } catch (e: Exception) {
            Log.w("Settings", "fetchMasterNotificationsEnabled: ${e.message}")
            null
        }
    }

    /**
     * POST set_master_notifications — device-token auth only.
     */
    private fun setMasterNotificationsEnabled(enabled: Boolean): Boolean {
        // Returning false without a token makes the status label show the save-failed message.
        val token = prefs.getFcmToken() ?: return false
        val base = prefs.getServerUrl().trimEnd('/')
        val url = "$base/notifications_api.php?action=set_master_notifications"
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 10000
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                // doOutput must be set before outputStream is used to send the JSON body.
                doOutput = true
            }
            val payload = JSONObject()
                .put("token", token)
                .put("enabled", if (enabled) 1 else 0)
                .toString()
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // The result is the reply's success field; a reply without it counts as failed.
            JSONObject(body).optBoolean("success", false)
        } catch (e: Exception) {
            Log.w("Settings", "setMasterNotificationsEnabled: ${e.message}")
            false
        }
    }

    /**
     * Open the technician-facing notification-schedule page in-app,
     * passing the device token and server URL.
     */
    private fun openScheduleWebView() {
        // Without a token the button does nothing; it is normally disabled in that case anyway.
        val token = prefs.getFcmToken() ?: return
        val intent = Intent(this, NotificationScheduleWebActivity::class.java).apply {
            putExtra("token", token)
            // The server URL is passed unmodified, so any trailing slash is handled by the
            // receiving activity.
            putExtra("server_url", prefs.getServerUrl())
        }
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping playback here keeps a test sound from playing on after the screen is destroyed.
        soundHelper.stopSound()
    }
}
