/*
 * Checks how BowlingRepository turns MockWebServer replies into Result values and into the stored
 * login state. Each test queues its replies before building the repository, and the repository's
 * requests take them in order, so the number and order of replies must match the calls made.
 */
package com.peltevio.servicebay.data

import com.peltevio.servicebay.AppTest
import com.peltevio.servicebay.data.repository.AuthException
import com.peltevio.servicebay.data.repository.BowlingRepository
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How the repository reads the server's answers: lost sessions, refusals and missing parts. */
@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest : AppTest() {

    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /**
     * Replies are queued before the repository exists, and logged-in is set true so a test can see
     * it cleared.
     */
    private fun repository(vararg replies: MockResponse): BowlingRepository {
        replies.forEach(server::enqueue)
        prefs.setServerUrl(server.url("/").toString())
        prefs.setLoggedIn(true)
        return BowlingRepository(app)
    }

    private fun json(body: String) = MockResponse().setBody(body)

    @Test
    fun unauthorisedEndsTheSessionWhenNoCredentialIsStored() = runBlocking {
        // One 401 for each call: with no PIN or password stored, each failure is an AuthException
        // and clears logged-in, which is set again in between to check pollAll on its own.
        val repository = repository(MockResponse().setResponseCode(401), MockResponse().setResponseCode(401))
        assertTrue(repository.getMessages().exceptionOrNull() is AuthException)
        assertFalse(prefs.isLoggedIn())
        prefs.setLoggedIn(true)
        assertTrue(repository.pollAll().exceptionOrNull() is AuthException)
        assertFalse(prefs.isLoggedIn())
    }

    @Test
    fun aReLoginCutOffByTheNetworkReportsTheNetworkError() = runBlocking {
        prefs.setAuthMode("pin")
        prefs.setStoredPin("1234")
        // The 401 leads to a re-login with the stored PIN whose reply is cut mid-body, and that
        // network error is what getMessages reports.
        val repository = repository(MockResponse().setResponseCode(401),
            json("""{"success":true}""").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        assertEquals("Error: unexpected end of stream", repository.getMessages().exceptionOrNull()?.message)
    }

    @Test
    fun refusalsAndMissingParts() = runBlocking {
        // Six replies for the six calls below, taken in the same order.
        val repository = repository(
            json("""{"success":false,"error":"Message not found"}"""),
            json("""{"success":false,"error":"Todo not found"}"""),
            json("""{"success":true}"""),
            json("""{"success":false}"""),
            json("""{"success":false,"error":"Invalid PIN"}"""),
            MockResponse().setResponseCode(500),
        )
        assertEquals("Message not found", repository.deleteMessage("9").exceptionOrNull()?.message)
        assertEquals("Failed to complete todo", repository.completeTodo(9).exceptionOrNull()?.message)
        // A success with no history list gives an empty list rather than a failure.
        assertEquals(emptyList<Any>(), repository.getHistory().getOrThrow())
        // A poll refused without an error text counts as a lost session.
        assertTrue("a poll refused is a lost session", repository.pollAll().exceptionOrNull() is AuthException)
        assertEquals("Invalid PIN", repository.loginWithPin("1").exceptionOrNull()?.message)
        // A 500 on the auth-mode query falls back to password mode.
        assertEquals("password", repository.getAuthMode().getOrThrow())
    }
}
