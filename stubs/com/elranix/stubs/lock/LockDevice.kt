// Stand-in for a smart lock (a device that can't be had here): keeps a lock's state and speaks
// the lock's side of the protocol. The UDP, NFC and BLE stand-ins put it behind their transports.
package com.elranix.stubs.lock

import com.elranix.ssp_library.model.SSPCommand
import com.elranix.ssp_library.model.lock.LockRequest
import com.elranix.ssp_library.model.lock.LockResponse
import kotlinx.serialization.json.Json

/**
 * A lock with an [rfId]. It answers a LockRequest: "poll" with its state, a command (the
 * SSPCommand's ordinal) by acting on it. A [silent] lock answers polls only.
 */
class LockDevice(val rfId: String, var silent: Boolean = false) {
    var state = "locked"
        private set
    var active = true
        private set
    private var seq = 0

    /** The answer (LockResponse JSON) to one request, or null when the lock says nothing. */
    @Synchronized
    fun handle(request: String): String? {
        val type = try {
            Json.decodeFromString(LockRequest.serializer(), request).type
        } catch (e: Exception) {
            return null
        }
        val event = if (type == "poll") type else {
            val command = type.toIntOrNull()?.let { SSPCommand.values().getOrNull(it) } ?: return null
            if (silent) return null
            act(command)
        }
        val glam = LockGlam(rfId, ++seq, event, state, active).encode()
        return Json.encodeToString(LockResponse.serializer(), LockResponse(if (type == "poll") type else "access", rfId, glam, state))
    }

    private fun act(command: SSPCommand): String {
        when (command) {
            SSPCommand.ACTIVATE -> active = true
            SSPCommand.DEACTIVATE -> active = false
            else -> if (!active) return "refused"
        }
        when (command) {
            SSPCommand.UNLOCK, SSPCommand.DURESS -> state = "unlocked"
            SSPCommand.LOCK -> state = "locked"
            else -> {}
        }
        return command.name.lowercase()
    }
}
