package com.elranix.ssp_library.model

/**
 * Declaration order fixes each ordinal, so reordering changes any ordinal-based encoding.
 */
enum class SSPCommand {
    UNLOCK, LOCK, DURESS, ACTIVATE, DEACTIVATE
}
