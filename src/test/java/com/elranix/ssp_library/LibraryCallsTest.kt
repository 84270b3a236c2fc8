/*
 * Calls the library's API classes directly, as code outside the app would, against the server from
 * ServerRule. setUp builds one ApiDataSource per test whose unauthorized callback counts refused
 * calls into unauthorized, so each test can assert how many calls lacked a session. signIn logs in
 * through LoginEndpoints and passes the result to updateToken, which the later calls need. The
 * remaining tests cover raw put, get and post status handling, the live WebSocket session ending
 * on close, and BadRequestParser.
 */
package com.elranix.ssp_library

import com.elranix.ssp.support.ServerRule
import com.elranix.ssp.support.TestSupport
import com.elranix.ssp.support.signedInEngine
import com.elranix.ssp_library.data.api.ApiDataSource
import com.elranix.ssp_library.data.api.BadRequestParser
import com.elranix.ssp_library.data.api.endpoints.LockEndpoints
import com.elranix.ssp_library.data.api.endpoints.LoginEndpoints
import com.elranix.ssp_library.data.api.endpoints.TicketEndpoints
import com.elranix.ssp_library.model.api.Key
import com.elranix.ssp_library.model.api.UserLogin
import com.elranix.stubs.server.LockServiceServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library's calls as another caller would make them, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LibraryCallsTest {
    @get:Rule
    val serverRule = ServerRule()
    private val server get() = serverRule.server
    /**
     * Counts calls to the unauthorized callback. It starts at 0 because JUnit creates a new
     * instance for each test.
     */
    private var unauthorized = 0
    private lateinit var api: ApiDataSource

    @Before
    fun setUp() {
        // The address points at loopback on the port the rule's server listens on.
        api = ApiDataSource("http://127.0.0.1:${server.port}", unauthorized_callback = { unauthorized++ })
    }

    /**
     * A failed login fails the cast and ends the test. The token is returned so callers can
     * compare it with a refreshed one.
     */
    private fun signIn(): String = runBlocking {
        val login = LoginEndpoints(api).login(UserLogin("alice", "secret123", Key("key-1", "box-1", "0.1.0")))
        (login as Result.Success).data.also { api.updateToken(it) }.token
    }

    @Test
    fun loginEndpointsPingRefreshAndLogout() = runBlocking {
        // ping needs no session.
        val ping = LoginEndpoints(api).ping()
        assertEquals(LockServiceServer.VERSION, (ping as Result.Success).data.version)

        val token = signIn()
        val refreshed = LoginEndpoints(api).refreshToken()
        // A refresh must give a different token, and the new one then replaces the old one in api.
        assertNotEquals(token, (refreshed as Result.Success).data.token)
        api.updateToken(refreshed.data)

        assertTrue(LoginEndpoints(api).logout())
        // After logout the old session is gone: the second logout returns false, and its refusal
        // is the one counted in unauthorized.
        assertFalse("a second logout has no session", LoginEndpoints(api).logout())
        assertEquals(1, unauthorized)
    }

    @Test
    fun identifyAndTicketNeedASession() = runBlocking {
        // Without a token both calls fail, and each one counts once.
        assertTrue(LockEndpoints(api).identify(listOf("A1B2C3")) is Result.Error)
        assertTrue(TicketEndpoints(api).request() is Result.Error)
        assertEquals(2, unauthorized)

        signIn()
        // "a1b2c3" is found as the "Front door" lock and "FFFF" gives an entry with no
        // description, one entry per RFID in the order asked.
        val locks = (LockEndpoints(api).identify(listOf("a1b2c3", "FFFF")) as Result.Success).data
        assertEquals(listOf("Front door", null), locks.map { it.description })
        assertTrue(TicketEndpoints(api).request() is Result.Success)
        // Still 2, because the signed-in calls add no refusals.
        assertEquals(2, unauthorized)
    }

    @Test
    fun putAndPostReportErrorStatusesAsErrors() = runBlocking {
        signIn()
        // A PUT to the login path gets an error status, which comes back as Result.Error.
        val put = api.put("/lock-service/v1/login", null)
        assertTrue(put is Result.Error)
        // A 404 whose address holds "401" is no 401.
        assertTrue(api.get("/lock-service/v1/401") is Result.Error)
        val refused = api.post("/lock-service/v1/login", UserLogin("alice", "nope", Key("k", "b", "v")))
        // The refused login's error text carries the server's JSON, from which BadRequestParser
        // takes the message.
        assertEquals("Invalid username or password", BadRequestParser.parse((refused as Result.Error).error!!)?.message)
        // None of these calls counts as unauthorized, including the path that contains 401.
        assertEquals(0, unauthorized)
    }

    @Test
    fun closingTheLiveChannelEndsItsSession() {
        val engine = signedInEngine(server)
        val ends = mutableListOf<Exception>()
        // observeForever needs no lifecycle owner. Every disconnect exception is recorded.
        engine.disconnectLiveData.observeForever { ends.add(it) }
        var answered = false
        engine.sspLiveData.observeForever { answered = true }
        // The socket's work runs in the given IO scope, and the first sspLiveData value is taken
        // as the server's answer.
        runBlocking { engine.openWebSocket(CoroutineScope(Dispatchers.IO)) }
        TestSupport.waitUntil(15_000, "the server's answer") { answered }
        // closeWebSocket returns true, and the disconnect observer then fires once the session
        // ends.
        assertEquals(true, runBlocking { engine.closeWebSocket() })
        TestSupport.waitUntil(what = "session ended") { ends.isNotEmpty() }
    }

    @Test
    fun badRequestParserFindsTheJsonOrNothing() {
        // A raw string keeps the JSON's quotes; the parser finds the JSON after Text: and reads
        // its message.
        val text = """Client request(http://x/login) invalid: 400 Bad Request. Text: "{"sfc":"E1","message":"No such user"}""""
        assertEquals("No such user", BadRequestParser.parse(text)?.message)
        // Text with no JSON, or JSON that does not parse, gives null rather than an exception.
        assertNull(BadRequestParser.parse("java.net.ConnectException: Connection refused"))
        assertNull(BadRequestParser.parse("Text: \"{not json}\""))
    }
}
