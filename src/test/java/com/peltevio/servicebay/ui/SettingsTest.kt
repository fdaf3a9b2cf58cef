/*
 * Checks SettingsActivity: it shows stored preferences, saves edited ones for other code to read,
 * and uses the stored push token to read and write this device's notification setting on the
 * server. Widgets are found by type or by text in the window's view tree, not by id, through the
 * all and button helpers. Tests that need a server run a CenterStub. The others only store a
 * server URL and check what the screen enables and shows, or which URL it builds.
 */
package com.peltevio.servicebay.ui

import android.media.ToneGenerator
import android.os.PowerManager
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import com.peltevio.servicebay.AppTest
import com.peltevio.servicebay.CenterStub
import com.peltevio.servicebay.data.repository.BowlingRepository
import com.peltevio.servicebay.texts
import com.peltevio.servicebay.views
import com.peltevio.servicebay.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class SettingsTest : AppTest() {

    /**
     * The reified type lets all<Switch>() filter the whole view tree by class; the destructuring
     * of switches below depends on the order views() returns them in.
     */
    private inline fun <reified T : View> SettingsActivity.all() = views(window.decorView).filterIsInstance<T>()
    /**
     * Throws NoSuchElementException when no button has exactly this text.
     */
    private fun SettingsActivity.button(text: String) = all<Button>().first { it.text == text }

    @Test
    fun settingsAreShownSavedAndUsed() {
        CenterStub().use { stub ->
            loginTo(stub)
            // Values are stored before the screen opens, so what it shows must come from
            // preferences.
            prefs.setTechnicianName("Sam")
            prefs.setSoundEnabled(false)
            prefs.setVolume(40)
            val settings = open(SettingsActivity::class.java)
            // single() also asserts that the screen has exactly one text field, the technician
            // name.
            val name = settings.all<EditText>().single()
            // Destructuring takes the first three switches in view order as sound, vibration and
            // auto-acknowledge.
            val (sound, vibration, autoAck) = settings.all<Switch>()
            assertEquals("Sam", name.text.toString())
            assertFalse(sound.isChecked)
            assertTrue(texts(settings.window.decorView).contains("Volume: 40%"))

            name.setText("Jordan")
            sound.isChecked = true
            vibration.isChecked = false
            autoAck.isChecked = true
            // Spinner position 3 is saved as the chime sound, as the check below shows.
            settings.all<Spinner>().single().setSelection(3)
            // Progress is set directly, and the saved volume must be exactly 70.
            settings.all<SeekBar>().single().progress = 70
            ShadowToneGenerator.reset()
            // Test Sound plays exactly one acknowledgement tone, so the reset above leaves only
            // that tone.
            settings.button("Test Sound").performClick()
            assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().single().type())
            settings.button("Save Settings").performClick()
            assertEquals("Settings saved!", ShadowToast.getTextOfLatestToast())
            // Saving shows a toast and finishes the screen.
            assertTrue(settings.isFinishing)
            assertEquals("Jordan", prefs.getTechnicianName())
            assertTrue(prefs.isSoundEnabled() && !prefs.isVibrationEnabled() && prefs.isAutoAcknowledgeEnabled())
            assertEquals("chime", prefs.getNotificationSound())
            assertEquals(70, prefs.getVolume())

            // An empty name keeps the old one, and the app sends the saved one.
            val again = open(SettingsActivity::class.java)
            // A name of only a space counts as empty and does not replace the stored one.
            again.all<EditText>().single().setText(" ")
            again.button("Save Settings").performClick()
            assertEquals("Jordan", prefs.getTechnicianName())
            // sendMessage uses the stored name as sender, checked in the front desk's inbox below.
            assertTrue(runBlocking { BowlingRepository(app).sendMessage("Hi") }.isSuccess)
            val sent = stub.get("get_messages", "station" to "front-desk").getJSONArray("messages").getJSONObject(0)
            assertEquals("Jordan", sent.getString("sender_name"))
        }
    }

    @Test
    fun receiveNotificationsSwitchReadsAndWritesThisDevicesSetting() {
        // Not wrapped in use, because the test closes it midway to make the next save fail.
        val stub = CenterStub()
        stub.get("regfcm", "tk" to "tok-1", "dn" to "Pixel")
        // The token is registered and its notifications are turned off on the server, so the
        // switch's starting state must come from the server.
        stub.get("set_master_notifications", "token" to "tok-1", "enabled" to 0)
        prefs.setServerUrl(stub.url)
        prefs.setFcmToken("tok-1")
        val settings = open(SettingsActivity::class.java)
        val master = settings.all<Switch>().first { it.text == "Receive notifications" }
        val screen = { texts(settings.window.decorView) }
        val serverValue = { stub.get("get_device_prefs", "token" to "tok-1").getJSONObject("prefs").getInt("notifications_enabled") }
        // Waits for the loaded server value to uncheck the switch.
        waitFor("server value") { !master.isChecked }
        // Toggling the switch writes to the server at once, with no save button, and shows Saved.
        // when the write succeeds.
        master.isChecked = true
        waitFor("saved") { serverValue() == 1 && screen().contains("Saved.") }

        stub.close()
        // With the stub closed the write fails and an error text is shown.
        master.isChecked = false
        waitFor("failure shown") { screen().contains("Save failed. Check connection.") }
    }

    @Test
    fun withoutAPushTokenTheDeviceControlsAreOff() {
        // No push token is stored, so the notification switch and the schedule button are
        // disabled.
        prefs.setServerUrl("http://127.0.0.1:9/")
        val settings = open(SettingsActivity::class.java)
        assertFalse(settings.all<Switch>().first { it.text == "Receive notifications" }.isEnabled)
        assertFalse(settings.button("Open Notification Schedule").isEnabled)
        // The battery text follows PowerManager; the shadow does not report the app as exempt
        // until it is told to.
        assertTrue(texts(settings.window.decorView).any { it.startsWith("Battery optimization is ON") })

        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // A new screen is opened to read the changed exemption.
        val exempt = open(SettingsActivity::class.java)
        assertTrue(texts(exempt.window.decorView).any { it.startsWith("Battery optimization is OFF") })
    }

    @Test
    fun notificationScheduleOpensTheServersPageForThisDevice() {
        prefs.setServerUrl("http://127.0.0.1:8080/")
        // A token with a space shows the URL encoding: it becomes tok+1 in the query.
        prefs.setFcmToken("tok 1")
        val settings = open(SettingsActivity::class.java)
        settings.button("Open Notification Schedule").performClick()
        // Opens the page with the intent Settings started, so the page receives whatever extras
        // that intent carries.
        val page = open(NotificationScheduleWebActivity::class.java, shadowOf(settings).nextStartedActivity)
        val web = views(page.window.decorView).filterIsInstance<WebView>().single()
        assertEquals("http://127.0.0.1:8080/mobile-settings.html?token=tok+1", shadowOf(web).lastLoadedUrl)

        // Both screens have a title bar whose Up arrow closes them.
        for ((screen, title) in listOf(page to "Notification Schedule", settings to "Settings")) {
            val bar = screen.supportActionBar!!
            assertEquals(title, bar.title)
            // The DISPLAY_HOME_AS_UP bit shows the Up arrow, and clicking android.R.id.home must
            // finish each screen.
            assertTrue(bar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
            shadowOf(screen).clickMenuItem(android.R.id.home)
            assertTrue(screen.isFinishing)
        }
    }
}
