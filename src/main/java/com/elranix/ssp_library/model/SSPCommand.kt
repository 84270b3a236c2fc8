package com.elranix.ssp_library.model

import com.elranix.ssp_library.model.lock.LockRequest
import kotlinx.serialization.json.Json

/**
 * Declaration order fixes each ordinal, so reordering changes any ordinal-based encoding.
 */
enum class SSPCommand {
    UNLOCK, LOCK, DURESS, ACTIVATE, DEACTIVATE;

    /** The request sent to the lock: a LockRequest whose type is this command's ordinal. */
    val glamString: String
        get() = Json.encodeToString(LockRequest.serializer(), LockRequest(ordinal.toString()))

    /** Milliseconds the lock has to answer before the command times out. */
    val timeout: Long
        get() = 10_000L
}
