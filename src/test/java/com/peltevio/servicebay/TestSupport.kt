package com.peltevio.servicebay

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.FirebaseApp
import com.peltevio.servicebay.data.api.ApiClient
import com.peltevio.servicebay.data.preferences.PreferencesManager
import java.io.File
import java.net.ServerSocket
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper and waits (real time, for the network) until the condition holds. */
fun waitFor(what: String = "condition", seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** [view] and every view under it, in layout order. */
fun views(view: android.view.View): List<android.view.View> = listOf(view) +
    if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

/** The texts of the shown TextViews under [view], in layout order. */
fun texts(view: android.view.View): List<String> =
    views(view).filter { it.isShown && it is android.widget.TextView }.map { (it as android.widget.TextView).text.toString() }

/** Runs what is due on the main looper, and a frame's worth of its clock (layout passes, dialog clicks). */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))

fun freePort(): Int = ServerSocket(0).use { it.localPort }

/**
 * The server stand-in of stubs/ on 127.0.0.1, with the front desk's and lane buttons' part:
 * [desk] calls an action with the front desk's own session.
 */
class CenterStub(authMode: String = "pin") : AutoCloseable {
    val port = freePort()
    val url = "http://127.0.0.1:$port/"
    private val process: Process
    private val cookies = mutableListOf<Cookie>()
    private val client = OkHttpClient.Builder().cookieJar(object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) { this@CenterStub.cookies += cookies }
        override fun loadForRequest(url: HttpUrl) = cookies
    }).build()

    init {
        val config = File.createTempFile("center", ".json")
        config.writeText(File("stubs/center.json").readText().replace("\"auth_mode\": \"pin\"", "\"auth_mode\": \"$authMode\""))
        process = ProcessBuilder("python3", "stubs/center_server.py", "--port", "$port", "--config", config.path)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val end = System.currentTimeMillis() + 10_000
        while (runCatching { get("test") }.isFailure) {
            check(System.currentTimeMillis() < end) { "stand-in did not start" }
            Thread.sleep(50)
        }
        get("login", if (authMode == "pin") "pin" to "5678" else "password" to "lanes-desk")
    }

    fun get(action: String, vararg params: Pair<String, Any>): JSONObject {
        val builder = "${url}notifications_api.php".toHttpUrl().newBuilder().addQueryParameter("action", action)
        params.forEach { builder.addQueryParameter(it.first, it.second.toString()) }
        client.newCall(Request.Builder().url(builder.build()).build()).execute().use {
            return JSONObject(it.body!!.string())
        }
    }

    /** A lane button's call; returns its id. */
    fun newCall(lane: Int, type: String, priority: Int, notes: String = "", pins: String = ""): String =
        get("newcall", "lane" to lane, "type" to type, "priority" to priority, "notes" to notes, "pins" to pins)
            .getString("notification_id")

    fun history() = get("get_history").getJSONArray("history")

    override fun close() { process.destroy() }
}

/**
 * Base of the app's tests: each starts with a fresh app, while Firebase, ApiClient and lifecycle's
 * AndroidViewModelFactory (which keeps the first Application) hold static state across tests.
 */
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication() as PelteVioApp
    val prefs get() = PreferencesManager(app)

    @After
    fun resetStatics() {
        ApiClient.resetClient()
        FirebaseApp.clearInstancesForTest()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
    }

    /** Server set and logged in with [pin] through the app's own login, as the login screen does. */
    fun loginTo(stub: CenterStub, pin: String = "1234") {
        prefs.setServerUrl(stub.url)
        val result = kotlinx.coroutines.runBlocking {
            com.peltevio.servicebay.data.repository.BowlingRepository(app).loginWithPin(pin)
        }
        check(result.isSuccess) { "login failed: $result" }
        prefs.setStoredPin(pin)
    }

    fun <T : Activity> open(type: Class<T>, intent: android.content.Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()
}
