package com.elranix.ssp_library.model.wss

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless busy, code and message are present; state and ui may be omitted.
 */
@Serializable
data class SSP(
    val busy: Boolean,
    val code: String,
    val message: String,
    val state: String? = null,
    val ui: List<SSPui>? = null
)
{
    companion object {
        /** A request to the server (such as "hello"); the command goes in the code field. */
        operator fun invoke(command: String) = SSP(busy = false, code = command, message = "")
    }
}
