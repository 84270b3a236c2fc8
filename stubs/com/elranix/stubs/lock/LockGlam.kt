// Stand-in for the lock's glam data (the lock itself is a device): the format that the lock
// stand-in and the lock-service server stand-in share. The phone relays it without reading it.
package com.elranix.stubs.lock

import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** What a lock reports after a request: its [event] ("poll", a command, or "refused") and state. */
@Serializable
data class LockGlam(val rfId: String, val seq: Int, val event: String, val state: String, val active: Boolean) {
    fun encode(): String =
        Base64.getEncoder().encodeToString(Json.encodeToString(serializer(), this).encodeToByteArray())

    companion object {
        fun decode(glam: String): LockGlam =
            Json.decodeFromString(serializer(), Base64.getDecoder().decode(glam).decodeToString())
    }
}
