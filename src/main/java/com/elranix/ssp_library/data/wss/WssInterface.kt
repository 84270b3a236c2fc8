/*
 * Keeps one WebSocket connection to the lock service open and passes each received frame's bytes
 * to a registered callback. The HTTP upgrade is authenticated with a bearer token and a timezone
 * cookie, and the socket itself with a login ticket frame. startListening connects with ws or wss,
 * depending on the base URL, and suspends in a receive loop until a failure or close ends it. It
 * then clears the session, fires the disconnect callback and closes the client. send needs the
 * session and scope that startListening stores, so it only works while that loop runs.
 */
package com.elranix.ssp_library.data.wss

import com.elranix.ssp_library.interfaces.WebSocketInterface
import com.elranix.ssp_library.model.sog.Ticket
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.features.DefaultRequest
import io.ktor.client.features.cookies.ConstantCookiesStorage
import io.ktor.client.features.cookies.HttpCookies
import io.ktor.client.features.logging.LogLevel
import io.ktor.client.features.logging.Logger
import io.ktor.client.features.logging.Logging
import io.ktor.client.features.websocket.DefaultClientWebSocketSession
import io.ktor.client.features.websocket.WebSockets
import io.ktor.client.features.websocket.wss
import io.ktor.client.features.websocket.ws
import io.ktor.client.request.header
import io.ktor.http.Cookie
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.cio.websocket.Frame
import io.ktor.http.cio.websocket.FrameType
import io.ktor.http.cio.websocket.close
import java.io.EOFException
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class WssInterface(baseUrl: String, token: String, private val ticket: String) : WebSocketInterface {

    private val _path = "/lock-service/api/v1/ws"
    /**
     * Removes the scheme wherever it appears, and the remaining text is passed as the host to ws
     * or wss.
     */
    private val _host = baseUrl.replace("https://", "").replace("http://", "")
    /**
     * Chooses wss over ws in startListening when the base URL contains the secure scheme anywhere
     * in it.
     */
    private val _httpsEnabled = baseUrl.contains("https://")

    /**
     * DefaultRequest adds these headers to every request, including the WebSocket upgrade, and the
     * constant cookie storage sends the device's default timezone id.
     */
    private val _client = HttpClient(OkHttp) {
        install(WebSockets)
        install(DefaultRequest) {
            header(HttpHeaders.Origin, "*")
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        install(HttpCookies) {
            storage = ConstantCookiesStorage(
                Cookie(
                    "ssp_timezone",
                    TimeZone.getDefault().id
                )
            )
        }
        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    println("LOG WSS => $message")
                }
            }
            // Headers are not logged so the bearer token stays out of the log
            level = LogLevel.INFO
        }
    }

    private var _onMessageReceived: ((ByteArray) -> Unit)? = null
    private var _onDisconnect: (() -> Unit)? = null
    /**
     * Set when a session opens and cleared on a receive failure or by close; it controls the
     * receive loop and close's return value.
     */
    private var _ready = false
    /**
     * Both this field and the session field below are null whenever no connection is running, and
     * send then has nothing to write through.
     */
    internal var _coroutineScope: CoroutineScope? = null
    internal var _defaultClientWebSocketSession: DefaultClientWebSocketSession? = null

    companion object {
        const val TAG = "WSS_IF"
    }

    /**
     * Sends the ticket as a JSON text frame and is called as the first frame after the session
     * opens.
     */
    private suspend fun login(session: DefaultClientWebSocketSession) {
        session.send(
            Frame.byType(
                true,
                FrameType.TEXT,
                Json.encodeToString(Ticket("login", ticket)).encodeToByteArray()
            )
        )
    }

    /**
     * Any exception from receive, including the incoming channel being closed, ends the loop.
     * Later frames are then never read, and the disconnect callback runs after the session
     * reference is cleared.
     */
    private suspend fun DefaultClientWebSocketSession.onSessionOpened() {
        println("$TAG : Opened DefaultClientWebSocketSession")
        _defaultClientWebSocketSession = this
        _ready = true
        login(this)

        while (_ready) {
            try {
                val frame = this.incoming.receive()
                println("$TAG : RX <- ${String(frame.data)}")
                _onMessageReceived?.invoke(frame.data)
            } catch (eofException: EOFException) {
                eofException.printStackTrace()
                _ready = false
            } catch (e: Exception) {
                println("$TAG : EXCEPTION")
                e.printStackTrace()
                _ready = false
            }
        }
        _defaultClientWebSocketSession = null
        _onDisconnect?.invoke()
    }

    /**
     * Suspends for the whole connection, because the ws and wss calls return only when
     * onSessionOpened finishes.
     */
    override suspend fun startListening() {
        withContext(Dispatchers.IO) {
            println("$TAG : startListening()")

            _coroutineScope = this

            if (_httpsEnabled) {
                _client.wss(
                    method = HttpMethod.Get,
                    host = _host,
                    path = _path,
                    request = {})
                {
                    onSessionOpened()
                }
            } else {
                _client.ws(
                    method = HttpMethod.Get,
                    host = _host,
                    path = _path,
                    request = {})
                {
                    onSessionOpened()
                }
            }

            // Runs once the session block returns, so the client is closed however the connection
            // ended.
            _client.close()

            _coroutineScope = null
        }
    }

    override suspend fun close() = withContext(Dispatchers.IO) {
        _client.close()

        // Returns true only if the receive loop was still running. Clearing _ready and closing the
        // session ends the loop, which waits in receive() for the next frame.
        if (!_ready)
            return@withContext false

        _ready = false
        _defaultClientWebSocketSession?.close()

        return@withContext true
    }

    override suspend fun send(txData: ByteArray) = withContext(Dispatchers.IO) {
        // Because of the pre-decrement, the loop checks the flag for values 50 down to 0, which is
        // 51 checks 100 ms apart. Sending therefore gives up after about 5.1 s, and so does a call
        // made with no open session.
        var timeout = 50
        var success = false
        val frame = Frame.byType(true, FrameType.TEXT, txData)
        println("$TAG : TX -> ${String(txData)}")

        _defaultClientWebSocketSession?.let { session ->
            _coroutineScope?.launch {
                session.send(frame)
                success = true
            }
        }

        // Polls every 100 ms until the frame has been sent or the attempts run out
        do {
            if (success)
                return@withContext true
            delay(100)
        } while (--timeout >= 0)

        return@withContext false
    }

    /**
     * Replaces any earlier callback, since only one is kept.
     */
    override fun onMessageReceived(callback: (ByteArray) -> Unit) {
        _onMessageReceived = callback
    }

    /**
     * Replaces any earlier callback and is invoked once each time a receive loop ends.
     */
    override fun onDisconnect(callback: () -> Unit) {
        _onDisconnect = callback
    }
}
