/*
 * Drives BowlingFirebaseMessagingService directly under Robolectric and checks the notifications,
 * sounds, vibration and server calls that follow. push hands the service a RemoteMessage and
 * returns the single notification it added, found by comparing the NotificationManager's list
 * before and after. settle runs the main looper against real time so background work can finish.
 * Tests that need a server start a CenterStub and log in through the app's own repository.
 */
package com.peltevio.servicebay.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.os.Vibrator
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.peltevio.servicebay.AppTest
import com.peltevio.servicebay.CenterStub
import com.peltevio.servicebay.PelteVioApp
import com.peltevio.servicebay.ui.MainActivity
import com.peltevio.servicebay.idle
import com.peltevio.servicebay.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class PushTest : AppTest() {

    private val manager get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Built lazily, once per test, so every push in a test reaches the same service instance and
     * its state, such as its media player.
     */
    private val service by lazy { Robolectric.buildService(BowlingFirebaseMessagingService::class.java).create().get() }

    /** What the push host does with a message: hands it to the registered service. */
    private fun push(vararg data: Pair<String, String>): Notification? {
        Thread.sleep(5) // message and generic notifications take the time in ms as their id
        val before = shadowOf(manager).allNotifications.toSet()
        service.onMessageReceived(RemoteMessage.Builder("sender@push").setData(mapOf(*data)).build())
        // Null both when the push added nothing and when it added more than one notification.
        return shadowOf(manager).allNotifications.singleOrNull { it !in before }
    }

    /**
     * Forty rounds of looper idle plus 25 ms sleep, about a second of real time for threads and
     * network calls.
     */
    private fun settle() = repeat(40) { idle(); Thread.sleep(25) }

    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)
    /**
     * A missing text becomes the string "null" through toString, so the assertions fail on the
     * value rather than on a null.
     */
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun appStartInitialisesFirebaseAndTheFourChannels() {
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
        assertEquals(
            setOf(PelteVioApp.CHANNEL_EMERGENCY, PelteVioApp.CHANNEL_URGENT, PelteVioApp.CHANNEL_ROUTINE, PelteVioApp.CHANNEL_MESSAGES),
            manager.notificationChannels.map { it.id }.toSet()
        )
        // The emergency channel is allowed to sound through Do Not Disturb.
        assertTrue(manager.getNotificationChannel(PelteVioApp.CHANNEL_EMERGENCY).canBypassDnd())
        // Logged in: the token is asked for; without Play services that fails, is logged, and the app goes on.
        prefs.setLoggedIn(true)
        app.registerFcmTokenIfLoggedIn()
        settle()
        assertNull(prefs.getFcmToken())
    }

    @Test
    fun serviceCallPushIsShownOnItsPriorityChannelWithPinsAndNotes() {
        // The pins "1, 3,,7 " are shown as "1, 3, 7", with pieces trimmed and the empty one
        // dropped; setup-pins reads as Pin Setup, and priority 3 picks the emergency channel.
        val shown = push("type" to "service_call", "lane" to "7", "service_type" to "setup-pins", "priority" to "3",
            "pins" to "1, 3,,7 ", "notes" to "Hurry", "notification_id" to "42")!!
        assertEquals(BowlingFirebaseMessagingService.CHANNEL_ID_EMERGENCY, shown.channelId)
        assertEquals("\ud83d\udea8 EMERGENCY - Lane 7", shown.title)
        assertEquals("Pin Setup\nPins: 1, 3, 7\nHurry", shown.text)
        // The tap opens MainActivity carrying the call's notification_id, which the
        // auto-acknowledge test below relies on.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("42", tap.getStringExtra("notification_id"))
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun aMessagesSoundEndingLeavesALaterEmergencyAlarmPlaying() {
        // Every sound reports a 60 s length, so none ends on its own during the test.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // The service's private mediaPlayer field, read by reflection to see which player is
        // current.
        val player = BowlingFirebaseMessagingService::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }
        push("type" to "message", "message" to "Lane 3 please")
        push("type" to "service_call", "lane" to "7", "priority" to "3")
        val alarm = player.get(service) as MediaPlayer
        // Two seconds of looper time on, the player started for the emergency is still current and
        // playing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertTrue(player.get(service) === alarm && alarm.isPlaying)
        // Nine more seconds passes 10 s, by which point the emergency's own stop has cleared the
        // field.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(9))
        assertNull("the emergency's own 10 s stop", player.get(service))
    }

    @Test
    fun pushBranches() {
        assertEquals(BowlingFirebaseMessagingService.CHANNEL_ID_URGENT,
            push("type" to "service_call", "lane" to "2", "service_type" to "ball-jam-left", "priority" to "2")!!.channelId)
        // No lane and a non-numeric priority fall back to the routine channel, "Lane ?" and a
        // plain "Service Call" text.
        val odd = push("type" to "service_call", "priority" to "abc")!!
        assertEquals(BowlingFirebaseMessagingService.CHANNEL_ID_ROUTINE, odd.channelId)
        assertEquals("\ud83d\udce2 Lane ?", odd.title)
        assertEquals("Service Call", odd.text)
        // The first push's ball-jam-left is shown as "Ball jam left".
        assertTrue(shadowOf(manager).allNotifications.any { it.text == "Ball jam left" })

        val message = push("type" to "message", "sender_name" to "Desk", "message" to "Lane 3 please")!!
        assertEquals(BowlingFirebaseMessagingService.CHANNEL_ID_MESSAGES, message.channelId)
        assertEquals("\ud83d\udcac Message from Desk", message.title)
        assertEquals("Lane 3 please", message.text)

        // gcm.n.e set to 1 gives the message a notification part built from gcm.n.title and
        // gcm.n.body, shown on the routine channel.
        val generic = push("gcm.n.e" to "1", "gcm.n.title" to "Closing early", "gcm.n.body" to "At 10")!!
        assertEquals(BowlingFirebaseMessagingService.CHANNEL_ID_ROUTINE, generic.channelId)
        assertEquals("Closing early", generic.title)
        assertNull("data-only of an unknown type shows nothing", push("type" to "other"))

        // With notifications off a call posts nothing; with vibration off it still posts but does
        // not vibrate.
        prefs.setNotificationsEnabled(false)
        assertNull(push("type" to "service_call", "lane" to "4", "priority" to "3"))
        prefs.setNotificationsEnabled(true)
        prefs.setVibrationEnabled(false)
        // Clears the vibrating state left by earlier pushes, so the check below sees only this
        // push.
        ShadowVibrator.reset()
        assertTrue(push("type" to "service_call", "lane" to "5", "priority" to "1") != null)
        assertFalse(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun tappingACallsNotificationAcknowledgesItWhenAutoAcknowledgeIsOn() {
        CenterStub().use { stub ->
            loginTo(stub)
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
            fun tap(id: String): Intent =
                shadowOf(push("type" to "service_call", "lane" to "3", "priority" to "2", "notification_id" to id)!!.contentIntent).savedIntent

            prefs.setAutoAcknowledgeEnabled(true)
            val call = stub.newCall(3, "sweep", 2)
            Robolectric.buildActivity(MainActivity::class.java, tap(call)).setup()
            // The call acknowledged on the tap becomes the stub's one history entry.
            waitFor("acknowledged") { stub.history().length() == 1 }

            prefs.setAutoAcknowledgeEnabled(false)
            Robolectric.buildActivity(MainActivity::class.java, tap(stub.newCall(4, "sweep", 2))).setup()
            // With auto-acknowledge off the second tap adds nothing, so history stays at one.
            settle()
            assertEquals(1, stub.history().length())
        }
    }

    @Test
    fun newTokenIsStoredAndRegisteredWhenLoggedIn() {
        CenterStub().use { stub ->
            prefs.setServerUrl(stub.url)
            // Before login the token is only stored locally; the stub then has no prefs for it.
            service.onNewToken("token-1")
            assertEquals("token-1", prefs.getFcmToken())
            settle()
            assertFalse(stub.get("get_device_prefs", "token" to "token-1").getBoolean("success"))

            loginTo(stub)
            service.onNewToken("token-2")
            // Once logged in, a new token is registered with the server, with the device model as
            // its device name.
            waitFor("registered") { stub.get("get_device_prefs", "token" to "token-2").getBoolean("success") }
            assertEquals(Build.MODEL, stub.get("get_device_prefs", "token" to "token-2").getJSONObject("prefs").getString("device_name"))
        }
    }
}
