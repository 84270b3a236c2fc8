/*
 * Lists the four connection states a lock can be in, including UNKNOWN.
 */
package com.elranix.ssp_library.model.lock

enum class LockConnectionState {
    UNKNOWN, CONNECTED, DISCONNECTED, TAG_NOT_IN_FIELD
}
