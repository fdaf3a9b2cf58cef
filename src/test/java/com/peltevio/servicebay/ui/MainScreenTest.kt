/*
 * Drives the main screen under Robolectric against a CenterStub server. Each test logs in to the
 * stub and opens MainActivity through openMain. It then changes data on the stub and checks that
 * polling, pull-to-refresh or the menu bring the change onto the screen, reading visible text
 * through texts() and waitFor(). Dialogs are reached through the latest ShadowDialog and closed
 * with press, which idles so their listeners run before the next assertion. Private fields such as
 * the swipe-refresh listener and the message swipe helper are read by reflection because
 * Robolectric offers no gesture for them.
 */
package com.peltevio.servicebay.ui

import android.Manifest
import android.content.DialogInterface
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.peltevio.servicebay.AppTest
import com.peltevio.servicebay.CenterStub
import com.peltevio.servicebay.R
import com.peltevio.servicebay.data.api.ApiClient
import com.peltevio.servicebay.data.repository.BowlingRepository
import com.peltevio.servicebay.idle
import com.peltevio.servicebay.texts
import com.peltevio.servicebay.views
import com.peltevio.servicebay.waitFor
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

/** A tall screen, so that every row of a list is laid out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class MainScreenTest : AppTest() {

    /**
     * One stub per test instance; JUnit builds a new instance for each test, so server data never
     * carries from one test to the next.
     */
    private val stub = CenterStub()

    /**
     * Runs after every test, including tests that already closed the stub to simulate a lost
     * server.
     */
    @After
    fun stopStub() = stub.close()

    /**
     * Set only by openMain, and every helper below reads it, so openMain must run first in each
     * test.
     */
    private lateinit var main: MainActivity
    /**
     * A getter, so the view is looked up again on every access; the same RecyclerView shows the
     * rows of whichever tab is selected.
     */
    private val list get() = main.findViewById<RecyclerView>(R.id.recyclerNotifications)
    /**
     * rows() sees only the list, while screen() sees the whole window: the stats bar, the empty
     * state, the connection label and any snackbar.
     */
    private fun rows() = texts(list)
    private fun screen() = texts(main.window.decorView)
    /**
     * Returns whichever dialog appeared last and fails the cast if it is not an AlertDialog, so
     * call it right after the click that opens one.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        // Idling after the click lets the button's listener and any work it posts run before the
        // test checks the result.
        idle()
    }

    /**
     * With no arguments, containsAll on an empty list is true at once, so the wait does not cover
     * a poll; tests that pass no text wait for their own condition afterwards.
     */
    private fun openMain(vararg expected: String): MainActivity {
        loginTo(stub)
        // Notification permission and battery-optimization exemption are granted before opening,
        // so the activity has no reason to stop and ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(app.packageName, true)
        main = open(MainActivity::class.java)
        waitFor("first poll") { screen().containsAll(expected.toList()) }
        return main
    }

    private fun tab(position: Int) = main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(position)!!.select()

    /**
     * Advances the fake main-looper clock by 10 seconds, which the tests use to reach the next
     * poll.
     */
    private fun nextPoll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

    @Test
    fun activeTabShowsCallsStatsAndEmptyState() {
        // The stats line starts at zero and the empty state is visible.
        openMain("Active: 0 | Today: 0 | Completed: 0")
        assertTrue(main.findViewById<View>(R.id.emptyState).isShown)
        // Each empty tab names what it lacks.
        for ((position, empty) in listOf(1 to "No history", 2 to "No messages", 3 to "No todos", 0 to "No active service calls")) {
            // Tab 0 comes last in the loop, so the active tab stays selected for the rest of the
            // test.
            tab(position)
            waitFor(empty) { main.findViewById<TextView>(R.id.emptyState).let { it.isShown && it.text == empty } }
        }
        // The connection label lies outside the list, so the whole window is searched.
        assertTrue(screen().any { it.contains("Connected") })

        // Four calls with three different priority values, so the rows must carry EMERGENCY,
        // URGENT and ROUTINE labels and type codes shown as names such as Pin Jam.
        stub.newCall(3, "pin-jam", 3, notes = "Pins stuck")
        stub.newCall(5, "sweep", 1)
        // Pins go in unsorted and the row shows them sorted and spaced: 7,1,4 becomes Pins: 1, 4,
        // 7.
        stub.newCall(8, "setup-pins", 2, pins = "7,1,4")
        stub.newCall(9, "lane-light", 1)
        // Pull to refresh
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(main.findViewById(R.id.swipeRefresh)).let { (it as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        // Lane 9 is the last call added, so its row means the refresh loaded all four; the tall
        // screen keeps every row laid out so rows() can read them.
        waitFor("calls") { rows().contains("Lane 9") }

        val rows = rows()
        listOf("Lane 3", "EMERGENCY", "Pin Jam", "Notes: Pins stuck", "PENDING", "Sweep Stuck", "ROUTINE",
            "URGENT", "Set Up Pins", "Pins: 1, 4, 7", "Lane light", "COMPLETE CALL").forEach {
            assertTrue("$it in $rows", rows.contains(it))
        }
        // All four calls count as active and as today's, and none is completed yet.
        assertEquals("Active: 4 | Today: 4 | Completed: 0", main.findViewById<TextView>(R.id.statsText).text)
        assertTrue(!main.findViewById<View>(R.id.emptyState).isShown)

        // Menu Refresh reloads too; a server that is gone shows Disconnected.
        stub.close()
        shadowOf(main).clickMenuItem(R.id.action_refresh)
        // Waits on the whole window because the Disconnected label is outside the list.
        waitFor("disconnected") { screen().any { it.contains("Disconnected") } }
    }

    @Test
    fun pollingAnnouncesNewCallsAndEmergenciesCanBeAcknowledged() {
        stub.newCall(1, "sweep", 1)
        openMain("Lane 1")
        // Clears the tones recorded so far, so the check below sees only tones from polls after
        // the screen opened.
        ShadowToneGenerator.reset()
        nextPoll()
        waitFor { true }
        // The call existed before the first poll, so it belongs to the starting set and is not
        // announced.
        assertTrue("no alert for calls open at start", ShadowToneGenerator.getPlayedTones().isEmpty())

        stub.newCall(4, "deadwood", 1)
        // The snackbar stays under 3 s, so the clock moves a second at a time to the next poll.
        waitFor("snackbar") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            screen().any { it == "New: Lane 4 - Deadwood" }
        }
        // A call that is new since the last poll plays a tone along with the snackbar.
        assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())

        // newCall returns the call id, compared below with the id the server records as
        // acknowledged.
        val emergency = stub.newCall(2, "pin-jam", 3, notes = "Machine down")
        nextPoll()
        waitFor("emergency dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The emergency dialog names the lane, here EMERGENCY - Lane 2.
        assertTrue(texts(dialog().window!!.decorView).contains("EMERGENCY - Lane 2"))
        press(DialogInterface.BUTTON_POSITIVE)
        // The positive button acknowledges the call; history length 1 on the stub proves the
        // request reached the server.
        waitFor("acknowledged on the server") { stub.history().length() == 1 }
        assertEquals(emergency, stub.history().getJSONObject(0).getString("id"))
    }

    @Test
    fun completingACallMovesItToHistoryWithNameAndNotes() {
        // The type code ball-return-back shows in the detail dialog as Ball Return (Back).
        stub.newCall(6, "ball-return-back", 2)
        openMain("Lane 6")
        // Tapping the only row opens the completion dialog, which holds the notes field.
        list.getChildAt(0).performClick()
        assertTrue(texts(dialog().window!!.decorView).containsAll(listOf("Lane 6", "Ball Return (Back)")))
        dialog().findViewById<EditText>(R.id.notesInput)!!.setText("Replaced belt")
        press(DialogInterface.BUTTON_POSITIVE)
        // Both must hold: the server has the call in history and the active list has become empty
        // again.
        waitFor("completed") { stub.history().length() == 1 && main.findViewById<View>(R.id.emptyState).isShown }
        val done = stub.history().getJSONObject(0)
        // The completion carries the technician name from login and the typed notes.
        assertEquals("Alex Tech", done.getString("acknowledged_by"))
        assertEquals("Replaced belt", done.getString("completion_notes"))

        tab(1)
        waitFor("history") { rows().contains("Completed by Alex Tech") }
        // 0m is the shown duration: the call was completed within a minute of being opened.
        assertTrue(rows().containsAll(listOf("Lane 6", "COMPLETED", "Notes: Replaced belt", "0m")))
    }

    @Test
    fun messagesSendAndSwipeAway() {
        // Seeds a message from the front desk to this station through the stub's sendmsg endpoint
        // before the screen opens.
        stub.get("sendmsg", "fs" to "front-desk", "ts" to "service-bay", "sn" to "Desk", "tx" to "Lane 12 please")
        openMain()
        tab(2)
        waitFor("messages") { rows().contains("Lane 12 please") }
        // The sender's name is shown together with its station's display name.
        assertTrue(rows().contains("Desk (From Front Desk)"))

        val fab = main.findViewById<View>(R.id.fabSendMessage)
        fab.performClick()
        // Pressing send with an empty field sends nothing and shows a toast.
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast())
        fab.performClick()
        dialog().findViewById<EditText>(R.id.messageInput)!!.setText("On my way")
        press(DialogInterface.BUTTON_POSITIVE)
        waitFor("sent") { rows().contains("On my way") }
        // The reply lands in the front desk's inbox with this station as sender and the logged-in
        // name.
        val sent = stub.get("get_messages", "station" to "front-desk").getJSONArray("messages").getJSONObject(0)
        assertEquals("service-bay", sent.getString("from_station"))
        assertEquals("Alex Tech", sent.getString("sender_name"))

        // Swipe the front desk's message away
        val helper = MainActivity::class.java.getDeclaredField("messageSwipeHelper").apply { isAccessible = true }
            .get(main) as ItemTouchHelper
        // Calling the helper's callback directly runs the same onSwiped code a real left swipe
        // would, which the test cannot perform.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(helper) as ItemTouchHelper.Callback
        // Searches adapter positions instead of assuming an order, since the list now holds both
        // the received and the sent message.
        val position = (0 until list.adapter!!.itemCount).first {
            texts(list.findViewHolderForAdapterPosition(it)!!.itemView).contains("Lane 12 please")
        }
        callback.onSwiped(list.findViewHolderForAdapterPosition(position)!!, ItemTouchHelper.LEFT)
        waitFor("deleted") { !rows().contains("Lane 12 please") }
        // After the delete the stub returns one message for this station's query.
        assertEquals(1, stub.get("get_messages", "station" to "service-bay").getJSONArray("messages").length())
        // The confirmation text is outside the list, so screen() is used.
        assertTrue(screen().contains("Message deleted"))
    }

    @Test
    fun todosOrderedByPriorityWithCompletedFolded() {
        stub.get("newtd", "tx" to "Wipe approach", "pr" to "low", "by" to "Desk")
        stub.get("newtd", "tx" to "Oil machine", "pr" to "high", "by" to "Desk")
        stub.get("newtd", "tx" to "Check belts", "pr" to "medium", "by" to "Desk")
        stub.get("newtd", "tx" to "Old job", "pr" to "high", "by" to "Desk")
        val old = stub.get("get_todos").getJSONArray("todos").getJSONObject(3).getString("id")
        stub.get("complete_todo", "todo_id" to old)
        openMain()
        tab(3)
        waitFor("todos") { rows().contains("Completed (1)") }
        // The filter keeps only these labels so other text in each row does not affect the order
        // check; Old job is absent because completed tasks start folded under their header.
        assertEquals(listOf("Oil machine", "Check belts", "Wipe approach", "Completed (1)"),
            rows().filter { it in setOf("Oil machine", "Check belts", "Wipe approach", "Completed (1)", "Old job") })
        // Child 3 is the Completed (1) header; tapping it unfolds the completed task.
        list.getChildAt(3).performClick()
        waitFor("completed shown") { rows().contains("Old job") }

        val fab = main.findViewById<View>(R.id.fabSendMessage)
        // On this tab the same floating button opens the new-task dialog, and an empty task is
        // refused with a toast.
        fab.performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Please enter a task", ShadowToast.getTextOfLatestToast())
        fab.performClick()
        dialog().findViewById<EditText>(R.id.taskInput)!!.setText("Replace bulb")
        // Spinner position 2 is saved as high priority, as the assertion below shows.
        dialog().findViewById<Spinner>(R.id.prioritySpinner)!!.setSelection(2)
        press(DialogInterface.BUTTON_POSITIVE)
        waitFor("created") { rows().contains("Replace bulb") }
        val created = stub.get("get_todos").getJSONArray("todos").getJSONObject(4)
        assertEquals("high", created.getString("priority"))
        assertEquals("Alex Tech", created.getString("created_by"))

        // The row is found by its text because the new high task changes the order on screen.
        val oil = (0 until list.childCount).map { list.getChildAt(it) }
            .first { texts(it).contains("Oil machine") }
        views(oil).filterIsInstance<CheckBox>().first().performClick()
        waitFor("ticked") { stub.get("get_todos").getJSONArray("todos").getJSONObject(1).getBoolean("completed") }
    }

    @Test
    fun logoutAndLostSession() {
        openMain()
        // A dropped session is renewed with the stored PIN and the request goes through.
        ApiClient.clearCookies()
        // Clearing cookies drops the server session, yet the repository call still succeeds and
        // the user stays logged in.
        assertTrue(runBlocking { BowlingRepository(app).getHistory() }.isSuccess)
        assertTrue(prefs.isLoggedIn())

        shadowOf(main).clickMenuItem(R.id.action_settings)
        // nextStartedActivity takes the intent off the queue, so the logout check below sees only
        // the intent logout starts.
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        shadowOf(main).clickMenuItem(R.id.action_logout)
        // Logout asks for confirmation; the positive button opens login and clears both the login
        // state and the stored PIN.
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(!prefs.isLoggedIn() && prefs.getStoredPin() == null)
    }

    @Test
    fun sessionThatCannotBeRenewedSendsTheUserToLogin() {
        openMain()
        // A stored PIN the server refuses, together with cleared cookies, means the next poll
        // cannot renew the session.
        prefs.setStoredPin("0000")
        ApiClient.clearCookies()
        nextPoll()
        // Polls until the started activity is LoginActivity; each read removes an intent from the
        // queue, and null means nothing has started yet.
        waitFor("login") { shadowOf(main).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
        assertEquals("Session expired. Please log in again.", ShadowToast.getTextOfLatestToast())
        assertTrue(!prefs.isLoggedIn())
    }

    @Test
    fun longPressOnStatsPlaysTheEmergencyTone() {
        openMain()
        ShadowToneGenerator.reset()
        // A long press on the stats line plays the emergency tone for 3000 ms and shows a toast.
        main.findViewById<View>(R.id.statsText).performLongClick()
        assertEquals("Testing emergency sound...", ShadowToast.getTextOfLatestToast())
        assertEquals(Duration.ofMillis(3000), ShadowToneGenerator.getPlayedTones().last().duration())
    }
}
