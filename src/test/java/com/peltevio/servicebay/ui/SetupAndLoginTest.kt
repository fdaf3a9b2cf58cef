/*
 * Walks the app's entry flow. The launcher intent routes through server setup and login to the
 * main screen. Setup checks a center code or a custom URL and probes the server, and login checks
 * a PIN or password against a CenterStub and stores the result in preferences. nextScreen waits
 * for the activity a screen starts, and launch builds MainActivity from the real launcher intent,
 * so routing starts the way the system would start it. Failure paths use MockWebServer for an HTTP
 * error and a URL built from freePort for an unreachable server.
 */
package com.peltevio.servicebay.ui

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.peltevio.servicebay.AppTest
import com.peltevio.servicebay.CenterStub
import com.peltevio.servicebay.R
import com.peltevio.servicebay.data.preferences.PreferencesManager
import com.peltevio.servicebay.data.repository.BowlingRepository
import com.peltevio.servicebay.freePort
import com.peltevio.servicebay.waitFor
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SetupAndLoginTest : AppTest() {

    /**
     * Polls because screens start the next one after asynchronous work; the intent is kept from
     * inside the lambda since nextStartedActivity removes it from the queue when read.
     */
    private fun nextScreen(activity: android.app.Activity): Intent {
        var next: Intent? = null
        waitFor("next screen") { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    /**
     * Only create() runs, which is enough here for MainActivity to start the setup or login screen
     * and finish itself.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).create().get()

    @Test
    fun launcherRoutesToSetupThenLoginThenMainScreen() {
        // With no server URL stored, the launcher goes to setup and the first activity finishes.
        val first = launch()
        assertEquals(ServerSetupActivity::class.java.name, nextScreen(first).component!!.className)
        assertTrue(first.isFinishing)
        val setup = open(ServerSetupActivity::class.java)
        assertTrue(setup.findViewById<View>(R.id.etCenterCode).isShown)

        CenterStub().use { stub ->
            prefs.setServerUrl(stub.url)
            // With a URL stored but no login, launch goes to the login screen.
            assertEquals(LoginActivity::class.java.name, nextScreen(launch()).component!!.className)
            loginTo(stub)
            val main = open(MainActivity::class.java)
            assertFalse(main.isFinishing)
            // The toolbar title becomes the center name the server reports, which arrives
            // asynchronously.
            waitFor("centre name") { main.supportActionBar?.title == "Sunset Lanes" }
        }
    }

    @Test
    fun customServerIsTestedSavedAndThenUsed() {
        CenterStub().use { stub ->
            // A center code stored before gives way to the custom URL.
            prefs.setCenterCode("oldlanes")
            val setup = open(ServerSetupActivity::class.java)
            // Advanced reveals the server URL field.
            setup.findViewById<View>(R.id.btnAdvanced).performClick()
            setup.findViewById<EditText>(R.id.etServerUrl).setText(stub.url)
            setup.findViewById<View>(R.id.btnConnect).performClick()
            val login = open(LoginActivity::class.java, nextScreen(setup))
            // The login screen shows only the host of the stored URL.
            assertEquals("Server: 127.0.0.1", login.findViewById<TextView>(R.id.tvServerUrl).text)
            assertEquals(stub.url, prefs.getServerUrl())
            // A successful PIN login through the repository proves that the saved URL is the one
            // in use.
            assertTrue(runBlocking { BowlingRepository(app).loginWithPin("1234") }.isSuccess)
        }
    }

    @Test
    fun serverSetupErrors() {
        val setup = open(ServerSetupActivity::class.java)
        val code = setup.findViewById<EditText>(R.id.etCenterCode)
        val codeLayout = setup.findViewById<TextInputLayout>(R.id.tilCenterCode)
        val connect = setup.findViewById<View>(R.id.btnConnect)
        val status = setup.findViewById<TextView>(R.id.tvConnectionStatus)
        connect.performClick()
        // An empty code and then a two-character code each set an error on the field layout.
        assertEquals("Please enter a center code", codeLayout.error)
        code.setText("ab")
        connect.performClick()
        assertEquals("Center code must be at least 3 characters", codeLayout.error)
        // The preview shows the URL the app will use for that code.
        code.setText("Sun City")
        val preview = setup.findViewById<TextView>(R.id.tvUrlPreview).text.toString()
        val stored = PreferencesManager(app).apply { setCenterCode("Sun City") }.getServerUrl()
        assertEquals(stored, "https://$preview")
        // Clears the code stored for the comparison, so the final check that no server URL was
        // saved still holds.
        prefs.clearAll()

        setup.findViewById<View>(R.id.btnAdvanced).performClick()
        val url = setup.findViewById<EditText>(R.id.etServerUrl)
        connect.performClick()
        // In advanced mode Connect checks the URL field instead, and an empty one sets its error.
        assertEquals("Please enter a server URL", setup.findViewById<TextInputLayout>(R.id.tilServerUrl).error)
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(404))
            url.setText(server.url("/nowhere/").toString())
            connect.performClick()
            waitFor("404 status") { status.isShown && status.text.contains("Center not found") }
        }
        // Hiding the status makes the next wait see only the new message.
        status.visibility = View.GONE
        url.setText("http://127.0.0.1:${freePort()}/")
        connect.performClick()
        // The URL on the port from freePort must produce the cannot-connect status.
        waitFor("unreachable status") { status.isShown && status.text.contains("Cannot connect to server.") }
        // Neither failed attempt saved a server URL.
        assertEquals("", prefs.getServerUrl())
    }

    /**
     * The field hint names the auth mode the server reports, PIN or Password, and it is set after
     * an asynchronous request, hence the wait.
     */
    private fun loginScreen(stub: CenterStub, hint: String): LoginActivity {
        prefs.setServerUrl(stub.url)
        val login = open(LoginActivity::class.java)
        waitFor("auth mode") { login.findViewById<TextInputLayout>(R.id.tilPassword).hint == hint }
        return login
    }

    @Test
    fun pinLoginStoresThePinAndOpensTheMainScreen() {
        // What the HTTP client writes to the log
        val logged = mutableListOf<String>()
        // Captures what OkHttp's logger writes through java.util.logging; the list is synchronized
        // because records may arrive on other threads.
        val httpLog = java.util.logging.Logger.getLogger(okhttp3.OkHttpClient::class.java.name)
        val handler = object : java.util.logging.Handler() {
            override fun publish(record: java.util.logging.LogRecord) { synchronized(logged) { logged += record.message } }
            override fun flush() {}
            override fun close() {}
        }
        httpLog.addHandler(handler)
        CenterStub().use { stub ->
            val login = loginScreen(stub, "PIN")
            login.findViewById<EditText>(R.id.etPassword).setText("1234")
            login.findViewById<View>(R.id.btnLogin).performClick()
            assertEquals(MainActivity::class.java.name, nextScreen(login).component!!.className)
            synchronized(logged) {
                assertTrue(logged.any { "action=login" in it })
                // The login request must appear in the log, but never the PIN value or a cookie
                // with a value.
                assertFalse("no PIN or cookie in the log", logged.any { "pin=1234" in it || Regex("Cookie: .*=").containsMatchIn(it) })
            }
            httpLog.removeHandler(handler)
            assertTrue(prefs.isLoggedIn())
            // The PIN is stored for later session renewal, which the lost-session tests in
            // MainScreenTest rely on.
            assertEquals("1234", prefs.getStoredPin())
            assertEquals("Sunset Lanes", prefs.getLocationName())
            assertEquals("Alex Tech", prefs.getTechnicianName())
        }
    }

    @Test
    fun passwordLoginWhenTheServerAsksForPasswords() {
        // This stub asks for passwords, so the field hint becomes Password.
        CenterStub("password").use { stub ->
            val login = loginScreen(stub, "Password")
            login.findViewById<View>(R.id.btnLogin).performClick()
            // An empty password is refused with an error on the field layout.
            assertEquals("Password required", login.findViewById<TextInputLayout>(R.id.tilPassword).error)
            login.findViewById<EditText>(R.id.etPassword).setText("lanes-alex")
            login.findViewById<View>(R.id.btnLogin).performClick()
            assertEquals(MainActivity::class.java.name, nextScreen(login).component!!.className)
            // The password is stored after a successful login, just as the PIN is in PIN mode.
            assertEquals("lanes-alex", prefs.getStoredPassword())
        }
    }

    @Test
    fun loginErrorsAndChangeServer() {
        CenterStub().use { stub ->
            val login = loginScreen(stub, "PIN")
            val field = login.findViewById<EditText>(R.id.etPassword)
            val button = login.findViewById<View>(R.id.btnLogin)
            button.performClick()
            assertEquals("PIN required", login.findViewById<TextInputLayout>(R.id.tilPassword).error)
            field.setText("12ab")
            button.performClick()
            // Non-digits are refused with a toast, while a wrong numeric PIN is sent, refused by
            // the server, clears the field and leaves the user logged out.
            assertEquals("PIN must contain only numbers", ShadowToast.getTextOfLatestToast())
            field.setText("9999")
            button.performClick()
            waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "Invalid PIN" }
            assertEquals("", field.text.toString())
            assertFalse(prefs.isLoggedIn())

            login.findViewById<View>(R.id.btnChangeServer).performClick()
            // Change Server leads back to the setup screen.
            assertEquals(ServerSetupActivity::class.java.name, nextScreen(login).component!!.className)
        }
    }

    @Test
    fun sessionStillGoodGoesStraightOn() {
        CenterStub().use { stub ->
            loginTo(stub)
            val login = open(LoginActivity::class.java)
            // A session that is still valid skips the form, opens the main screen and shows a
            // welcome-back toast.
            assertEquals(MainActivity::class.java.name, nextScreen(login).component!!.className)
            assertEquals("Welcome back to Sunset Lanes", ShadowToast.getTextOfLatestToast())
        }
    }
}
