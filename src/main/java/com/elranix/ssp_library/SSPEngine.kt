/*
 * Links a lock to an SSP server. configure sets the server address, login gets a token,
 * openWebSocket opens a ticketed WebSocket session, and connect attaches a Lock and identifies it.
 * The lock callback stores glam data in a shared volatile field, and a polling loop picks it up
 * and sends it to the server. Each server message is decoded and fanned out to LiveData streams
 * for the UI. Calls must follow that order, since each step reads fields the earlier ones set;
 * failures come back as Result.Error or as an exception posted to disconnectLiveData.
 */
package com.elranix.ssp_library

import android.content.Context
import android.util.Log
import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import com.elranix.ssp_library.R
import com.elranix.ssp_library.data.ConsumableValue
import com.elranix.ssp_library.data.api.ApiDataSource
import com.elranix.ssp_library.data.api.BadRequestParser
import com.elranix.ssp_library.data.api.endpoints.LockEndpoints
import com.elranix.ssp_library.data.api.endpoints.LoginEndpoints
import com.elranix.ssp_library.data.api.endpoints.TicketEndpoints
import com.elranix.ssp_library.data.lock.Lock
import com.elranix.ssp_library.data.wss.WssInterface
import com.elranix.ssp_library.interfaces.WebSocketInterface
import com.elranix.ssp_library.model.SSPCommand
import com.elranix.ssp_library.model.api.Key
import com.elranix.ssp_library.model.api.LockInfo
import com.elranix.ssp_library.model.api.LoginResponse
import com.elranix.ssp_library.model.api.UserLogin
import com.elranix.ssp_library.model.lock.LockConnectionState
import com.elranix.ssp_library.model.ui.UiLockData
import com.elranix.ssp_library.model.ui.UiNotificationData
import com.elranix.ssp_library.model.ui.UiPopupData
import com.elranix.ssp_library.model.wss.Access
import com.elranix.ssp_library.model.wss.SSP
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Holds all session state in mutable fields, so one instance serves one server session and one
 * lock at a time; keyId, boxNo and the library version string form the Key sent with the login.
 */
class SSPEngine(val keyId: String, val boxNo: String, val context: Context) {

    /**
     * Set only by a successful login; its token is needed by openWebSocket.
     */
    private var _loginResponse: LoginResponse? = null
    private var _wssInterface: WebSocketInterface? = null
    /**
     * Scope given to openWebSocket; the listener and the hello message run in it.
     */
    private var _wssScope: CoroutineScope? = null

    private var _lock: Lock? = null
    private var _lockInfo: LockInfo? = null
    /**
     * Scope given to connect; the relay loop and the command timeout watchdogs run in it, so
     * cancelling it stops them.
     */
    private var _lockScope: CoroutineScope? = null

    /**
     * Latest glam data from the lock; written by the lock callback and read by the relay loop and
     * the watchdog from other threads, hence volatile. Null means nothing has arrived since the
     * last command or discovery.
     */
    @Volatile
    private var _accessGlamData: String? = null


    private var _apiDataSource: ApiDataSource? = null
    /**
     * Address and port joined as "address:port"; the WebSocket is built from it.
     */
    private var _baseUrl: String? = null

    private val key = Key(keyId, boxNo, context.resources.getString(R.string.lib_version))

    /**
     * Default settings, so a server message with keys unknown to SSP makes decoding fail.
     */
    private val _json = Json {}

    /**
     * Each stream is created on first use; values are posted with postValue, so posting works from
     * IO threads.
     */
    val sspLiveData by lazy { MutableLiveData<ConsumableValue<SSP>>() }
    val notificationLiveData by lazy { MutableLiveData<ConsumableValue<UiNotificationData>>() }
    val popupLiveData by lazy { MutableLiveData<ConsumableValue<UiPopupData>>() }
    val lockLiveData by lazy { MutableLiveData<ConsumableValue<UiLockData>>() }
    /**
     * Receives every fatal condition: lock timeout, unauthorized API, WebSocket disconnect or
     * failed lock poll.
     */
    val disconnectLiveData by lazy { MutableLiveData<Exception>() }
    val lockConnectionLiveData by lazy { MutableLiveData<ConsumableValue<LockConnectionState>>() }

    /**
     * Turns one server SSP message into UI updates: the raw message, the lock's busy, message and
     * state values, then one post per ui entry.
     */
    private fun handleSspResponse(ssp: SSP) {

        sspLiveData.postValue(ConsumableValue(ssp))

        lockLiveData.postValue(ConsumableValue(UiLockData(ssp.busy, ssp.message, ssp.state)))

        ssp.ui?.forEach {
            // Only "popup" and "notification" components are handled; any other component name is
            // ignored.
            when (it.component) {
                "popup" -> {
                    popupLiveData.postValue(
                        ConsumableValue(
                            UiPopupData(
                                it.title,
                                it.html
                            )
                        )
                    )
                }
                "notification" -> {
                    // expireOn arrives as text; a value that is not a whole number becomes null
                    // instead of failing.
                    notificationLiveData.postValue(
                        ConsumableValue(
                            UiNotificationData(
                                title = it.title,
                                html = it.html,
                                subText = it.subtext,
                                expireOn = it.expireOn?.toLongOrNull(),
                                id = it.id,
                                dismiss = it.dismiss,
                                autoDismiss = it.autoDismiss
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Sends the command's glam string to the lock and returns Success at once, without waiting for
     * the answer; the answer flows through the glam callback and relay loop, and a missing answer
     * is reported only later by the watchdog.
     */
    suspend fun accessLock(command: SSPCommand): Result<Boolean> {
        return withContext(Dispatchers.IO) {
            val glamRequest = command.glamString
            Log.e(TAG, "Access-LOCK: sending command $glamRequest")
            if (_lock == null) {
                Result.Error(IOException("Lock is not ready to accept commands"))
            } else {
                // Cleared before transmit so the watchdog below only sees glam data set by the
                // onGlamDataReceived callback registered in connect(), even for a lock that
                // answers before transmit returns.
                _accessGlamData = null
                _lock?.transmit(glamRequest)
                // Watchdog: after command.timeout milliseconds, if no glam data arrived, a timeout
                // is posted to disconnectLiveData. With no lock scope, no watchdog runs.
                _lockScope?.launch {
                    delay(command.timeout)
                    if (!_accessGlamData.isNullOrEmpty())
                        return@launch
                    else {
                        Log.e(SSPEngine::class.java.simpleName, "Access-LOCK: Lock has timed out")
                        disconnectLiveData.postValue(IOException("Lock has timed out"))
                    }
                }
                Result.Success(true)
            }
        }
    }

    /**
     * Checks and stores the server address; must run before login, openWebSocket and identify.
     */
    fun configure(address: String, port: Int): Result<Boolean> {
        // Example: port 65536 or -1 is rejected, while 0 and 65535 pass.
        if (port < 0 || port > 65535)
            return Result.Error(Exception("Invalid port number"))

        // The whole address must match Android's WEB_URL pattern; the port is appended only after
        // this check.
        if (address == "" || !Patterns.WEB_URL.matcher(address).matches())
            return Result.Error(Exception("Invalid address"))
        _baseUrl = "$address:$port"

        // Any unauthorized answer from the API is reported as a disconnect.
        _apiDataSource = ApiDataSource("$address:$port", unauthorized_callback = {
            Log.e(TAG, "API unauthorized!")
            disconnectLiveData.postValue(IOException("API unauthorized"))
        })

        return Result.Success(true)
    }

    /**
     * Sends the credentials together with key; on success the response is kept for openWebSocket
     * and its token handed to the data source for later calls.
     */
    suspend fun login(username: String, password: String): Result<Boolean> =
        withContext(Dispatchers.IO) {

            val apiSource =
                _apiDataSource ?: return@withContext Result.Error(IOException(ERR_NOT_CONFIGURED))


            when (val result = LoginEndpoints(apiSource).login(UserLogin(username, password, key))) {
            is Result.Success -> {
                _loginResponse = result.data
                _apiDataSource?.updateToken(result.data)
                Result.Success(true)
            }
            else -> {
                // Any non-success result is parsed as a bad-request body; when no message can be
                // read from it, a fixed server-unavailable text is returned.
                val resText =
                    BadRequestParser.parse(result.error.toString())?.message
                        ?: "Server unavailable, please check server settings."
                return@withContext Result.Error(IOException(resText))
            }
        }
        }

    /**
     * Needs configure and login first; a missing data source, base URL or login response throws
     * from checkNotNull and is caught below, becoming the same generic error as any other
     * exception.
     */
    suspend fun openWebSocket(webSocketScope: CoroutineScope): Result<Boolean> {
        // Stored before any check, so it is kept even when opening fails.
        _wssScope = webSocketScope
        return try {
            val apiSource = checkNotNull(_apiDataSource)
            // A ticket is fetched over the REST API and passed, with the login token, to the
            // WebSocket.
            val ticketRequest = TicketEndpoints(apiSource).request()

            if (ticketRequest !is Result.Success) {
                Result.Error(Exception("Ticket request failed"))
            } else {
                _wssInterface =
                    WssInterface(checkNotNull(_baseUrl), checkNotNull(_loginResponse).token, ticketRequest.data.ticket)


                _wssInterface?.onMessageReceived {
                    // Frames arrive as bytes and are decoded as UTF-8 JSON into SSP.
                    val ssp = _json.decodeFromString(SSP.serializer(), it.decodeToString())
                    handleSspResponse(ssp)
                }

                _wssInterface?.onDisconnect {
                    Log.e(TAG, "WSS disconnected!")
                    disconnectLiveData.postValue(IOException("WSS disconnected"))
                }

                // Listening and the hello message are launched separately with no ordering between
                // them, which is why the hello goes through wssRelay and its retries.
                _wssScope?.launch {
                    checkNotNull(_wssInterface).startListening()
                }

                _wssScope?.launch {
                    wssRelay(_json.encodeToString(SSP.serializer(), SSP(command = "hello")))
                }

                Result.Success(true)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(Exception("WebSocket open failed"))
        }
    }

    /**
     * Sends [text] to the server over the WebSocket, trying again while the session is not open
     * yet (up to RELAY_ATTEMPTS sends); false when it could not be sent.
     */
    private suspend fun wssRelay(text: String): Boolean {
        // Attempts follow each other with no delay; a null interface counts as a failed attempt.
        repeat(RELAY_ATTEMPTS) {
            if (_wssInterface?.send(text.encodeToByteArray()) == true) return true
        }
        return false
    }

    /**
     * Runs for the whole lock connection: each new glam data from the lock is relayed to the
     * server as an Access message, and the lock's state is posted while the server's answer is
     * awaited (the answer itself arrives through handleSspResponse).
     */
    private suspend fun lockScopeRelay(glamData: () -> String?, uiLockData: (ConsumableValue<UiLockData>) -> Unit) {
        // Last glam value sent; compared with the current one so each value is relayed only once.
        var relayed: String? = null
        while (currentCoroutineContext().isActive) {
            val glam = glamData()
            // An empty value resets the memory so the same glam seen again later is relayed again.
            // Example: the sequence "A", "A", null, "A" sends "A" twice.
            if (glam.isNullOrEmpty()) {
                relayed = null
            } else if (glam != relayed) {
                relayed = glam
                uiLockData(ConsumableValue(UiLockData(true, "Waiting for server")))
                // A lock without an rfid is sent with an empty one.
                val access = Access(ACCESS, _lock?.rfid ?: "", glam)
                if (!wssRelay(_json.encodeToString(Access.serializer(), access))) {
                    uiLockData(ConsumableValue(UiLockData(false, "Server unavailable")))
                }
            }
            // The field is read only every RELAY_INTERVAL ms, so a glam value replaced within one
            // interval may never be relayed.
            delay(RELAY_INTERVAL)
        }
    }

    /**
     * Returns null when no WebSocket was opened.
     */
    suspend fun closeWebSocket() = withContext(Dispatchers.IO) {
        _wssInterface?.close()
    }

    /**
     * Looks up the locks with the given [rfIds] on the server */
    suspend fun identify(rfIds: List<String>) = withContext(Dispatchers.IO) {
        // Throws IllegalStateException when configure has not run.
        LockEndpoints(checkNotNull(_apiDataSource)).identify(rfIds)
    }

    /**
     * Polls for the current lock; posts a disconnect error when
     * the lock can't be reached */
    private suspend fun startDiscovery(): Boolean {
        return withContext(Dispatchers.IO) {
            // Cleared so the relay loop does not act on glam data from an earlier exchange.
            _accessGlamData = null

            val pollResult = checkNotNull(_lock).poll(true)

            if (pollResult !is Result.Success) {
                disconnectLiveData.postValue(IOException("Unable to connect to lock"))
                false
            } else {
                true
            }
        }
    }

    /**
     * Initialize connection to a lock using [lock] and lock callbacks are run on [lockScope].
     * Optionally provide a [lockName] callback to get the lock name
     *
     * returns Result.Success with the lock's actions, or Result.Error if the lock info can't be fetched */
    suspend fun connect(
        lock: Lock,
        lockScope: CoroutineScope,
        lockName: ((String?) -> Unit)? = null
    ): Result<MutableList<String>> {
        // Callbacks and the relay loop are set up before discovery, so glam data produced during
        // the poll is already stored and relayed.
        return withContext(Dispatchers.IO) {


            _lock = lock
            _lockScope = lockScope
            lockLiveData.postValue(ConsumableValue(UiLockData(true, "Searching for lock")))


            _lock?.onGlamDataReceived { glamData ->
                _accessGlamData = glamData
            }


            _lock?.onConnectionChange { state ->
                lockConnectionLiveData.postValue(ConsumableValue(state))
            }


            // The loop reads the shared field through a lambda on every pass, so it sees the
            // newest value; it ends only when lockScope is cancelled.
            _lockScope?.launch {
                lockScopeRelay(glamData = {
                    _accessGlamData
                }, uiLockData = {
                    lockLiveData.postValue(it)
                })
            }

            val actions: MutableList<String> = mutableListOf()
            // When discovery fails or the lock has no rfid, the call still returns Success with an
            // empty action list; only a failed identify gives Result.Error.
            if (startDiscovery())
                _lock?.rfid?.let { rfid ->
                    identify(arrayListOf(rfid)).let { response ->
                        if (response !is Result.Success) {
                            return@withContext Result.Error(Exception("Unable to get lock info"))
                        }
                        // Only the first entry of the response is used, as a single rfid was asked
                        // for.
                        _lockInfo = response.data[0]
                        _lockInfo?.actions?.let { actions.addAll(it) }
                        lockName?.invoke(_lockInfo?.description)
                        lockLiveData.postValue(ConsumableValue(UiLockData(false, "Lock Found")))
                    }
                }
            // A new copy of the list is returned.
            Result.Success(actions.toMutableList())
        }
    }


    /**
     * Returns null when no lock was connected, otherwise what deInitialize returns.
     */
    suspend fun closeLock(): Boolean? {
        return withContext(Dispatchers.IO) {
            _lock?.deInitialize() ?: return@withContext null
        }
    }

    companion object {
        const val ERR_NOT_CONFIGURED = "SSP Engine not configured"
        const val TAG = "SPP_ENGINE"
        const val ACCESS = "access"
        /**
         * Milliseconds between two reads of the glam field in the relay loop.
         */
        const val RELAY_INTERVAL = 50L
        /**
         * Send attempts per message in wssRelay.
         */
        const val RELAY_ATTEMPTS = 3
    }
}
