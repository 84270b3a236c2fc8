// Stand-in for the lock-service server (a server that commands locks, not rebuilt here): the REST
// calls and the WebSocket the app uses, on Ktor's server, with users and locks from a data file.
package com.elranix.stubs.server

import com.elranix.ssp_library.model.api.BadRequest
import com.elranix.ssp_library.model.api.LockInfo
import com.elranix.ssp_library.model.api.LoginResponse
import com.elranix.ssp_library.model.api.PingResponse
import com.elranix.ssp_library.model.api.TicketRequestResponse
import com.elranix.ssp_library.model.api.UserLogin
import com.elranix.ssp_library.model.sog.Ticket
import com.elranix.ssp_library.model.wss.Access
import com.elranix.ssp_library.model.wss.SSP
import com.elranix.ssp_library.model.wss.SSPui
import com.elranix.stubs.lock.LockGlam
import io.ktor.application.ApplicationCall
import io.ktor.application.call
import io.ktor.application.install
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.cio.websocket.CloseReason
import io.ktor.http.cio.websocket.Frame
import io.ktor.http.cio.websocket.close
import io.ktor.http.cio.websocket.readText
import io.ktor.request.receiveText
import io.ktor.response.respondText
import io.ktor.routing.delete
import io.ktor.routing.get
import io.ktor.routing.post
import io.ktor.routing.routing
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.websocket.WebSockets
import io.ktor.websocket.webSocket
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

@Serializable
data class ServerUser(val userId: String, val username: String, val password: String)

/** A lock the server knows; [ui] lists the components to show after an event ("unlock", ...). */
@Serializable
data class ServerLock(
    val id: String,
    val rfId: String,
    val description: String,
    val actions: List<String>,
    val ui: Map<String, List<SSPui>> = emptyMap()
)

/** The server's data file: users, locks, and what to show after "hello". */
@Serializable
data class ServerData(val users: List<ServerUser>, val locks: List<ServerLock>, val hello: List<SSPui> = emptyList()) {
    companion object {
        fun load(resource: String = "/lock-service.json"): ServerData = Json.decodeFromString(
            serializer(), checkNotNull(ServerData::class.java.getResourceAsStream(resource)).reader().readText()
        )
    }
}

class LockServiceServer(private val data: ServerData, val port: Int, private val tokenLifetimeSeconds: Long = 3600) {
    private class Session(val userId: String, val expires: Instant)

    private val json = Json { ignoreUnknownKeys = true }
    private val sessions = ConcurrentHashMap<String, Session>()
    private val tickets = ConcurrentHashMap<String, String>()

    private val engine = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            post("/lock-service/v1/login") {
                val login = try {
                    json.decodeFromString(UserLogin.serializer(), call.receiveText())
                } catch (e: Exception) {
                    null
                }
                val user = data.users.find { it.username == login?.username && it.password == login.password }
                if (login == null || user == null || login.key.id.isBlank()) {
                    call.respondJson(BadRequest.serializer(), BadRequest("LOGIN_FAILED", "Invalid username or password"), HttpStatusCode.BadRequest)
                } else {
                    call.respondJson(LoginResponse.serializer(), newSession(user.userId))
                }
            }
            delete("/lock-service/v1/login") {
                val token = call.token() ?: return@delete call.unauthorized()
                sessions.remove(token)
                call.respondText("", status = HttpStatusCode.OK)
            }
            get("/lock-service/v1/ping") {
                call.respondJson(PingResponse.serializer(), PingResponse(BUILD_DATE, VERSION))
            }
            get("/lock-service/v1/refresh") {
                val token = call.token() ?: return@get call.unauthorized()
                call.respondJson(LoginResponse.serializer(), newSession(checkNotNull(sessions.remove(token)).userId))
            }
            get("/lock-service/api/v1/lock/identify") {
                call.token() ?: return@get call.unauthorized()
                val rfIds = call.request.queryParameters["rfIds"].orEmpty().split(',').filter { it.isNotEmpty() }
                val infos = rfIds.map { rfId ->
                    lockOf(rfId)?.let { LockInfo(it.id, it.rfId, it.description, actions = it.actions) } ?: LockInfo(rfId = rfId)
                }
                call.respondJson(kotlinx.serialization.builtins.ListSerializer(LockInfo.serializer()), infos)
            }
            get("/lock-service/api/v1/ticket/request") {
                val token = call.token() ?: return@get call.unauthorized()
                val ticket = UUID.randomUUID().toString()
                tickets[ticket] = token
                call.respondJson(TicketRequestResponse.serializer(), TicketRequestResponse(ticket, Instant.now().plusSeconds(60).toString()))
            }
            webSocket("/lock-service/api/v1/ws") {
                val token = call.token()
                val first = incoming.receiveCatching().getOrNull() as? Frame.Text
                val ticket = first?.let { runCatching { json.decodeFromString(Ticket.serializer(), it.readText()) }.getOrNull() }
                if (token == null || ticket?.type != "login" || tickets.remove(ticket.ticket) != token) {
                    close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Unauthorized"))
                    return@webSocket
                }
                for (frame in incoming) {
                    if (frame !is Frame.Text) continue
                    val answer = answer(frame.readText()) ?: continue
                    outgoing.send(Frame.Text(json.encodeToString(SSP.serializer(), answer)))
                }
            }
        }
    }

    fun start(): LockServiceServer = apply { engine.start(wait = false) }

    fun stop() = engine.stop(100, 1000)

    private fun lockOf(rfId: String) = data.locks.find { it.rfId.equals(rfId, ignoreCase = true) }

    private fun newSession(userId: String): LoginResponse {
        val token = UUID.randomUUID().toString()
        val expires = Instant.now().plusSeconds(tokenLifetimeSeconds)
        sessions[token] = Session(userId, expires)
        return LoginResponse(userId, token, expires.toString(), tokenLifetimeSeconds.toString())
    }

    /** The caller's token when it is known and not expired. */
    private fun ApplicationCall.token(): String? {
        val token = request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ") ?: return null
        val session = sessions[token] ?: return null
        if (session.expires.isBefore(Instant.now())) {
            sessions.remove(token)
            return null
        }
        return token
    }

    private suspend fun ApplicationCall.unauthorized() =
        respondJson(BadRequest.serializer(), BadRequest("UNAUTHORIZED", "Invalid or expired token"), HttpStatusCode.Unauthorized)

    private suspend fun <T> ApplicationCall.respondJson(serializer: KSerializer<T>, value: T, status: HttpStatusCode = HttpStatusCode.OK) =
        respondText(json.encodeToString(serializer, value), ContentType.Application.Json, status)

    /** The server's answer to a message from the app: "hello", or the glam data of a lock's Access. */
    private fun answer(text: String): SSP? {
        val message = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return null
        if ("glam_data" !in message) {
            val hello = runCatching { json.decodeFromString(SSP.serializer(), text) }.getOrNull()
            return if (hello?.code == "hello") SSP(false, "OK", "Connected", ui = data.hello) else null
        }
        val access = json.decodeFromString(Access.serializer(), text)
        val glam = runCatching { LockGlam.decode(access.glam_data.orEmpty()) }.getOrNull()
        val lock = lockOf(access.rfId)
        if (glam == null || lock == null || !glam.rfId.equals(access.rfId, ignoreCase = true)) {
            return SSP(false, "UNKNOWN_LOCK", "Unknown lock", "unknown")
        }
        val reply = when (glam.event) {
            "poll" -> if (glam.active) "Lock ready" else "Lock is deactivated"
            "unlock" -> "Unlocked"
            "lock" -> "Locked"
            "duress" -> "Unlocked, duress alarm sent"
            "activate" -> "Lock activated"
            "deactivate" -> "Lock deactivated"
            else -> "Lock is deactivated"
        }
        return SSP(false, "OK", reply, glam.state, lock.ui[glam.event])
    }

    companion object {
        const val VERSION = "1.0.0-stand-in"
        const val BUILD_DATE = "2026-12-15"
    }
}
