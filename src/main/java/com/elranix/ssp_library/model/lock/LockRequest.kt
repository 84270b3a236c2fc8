/*
 * Serializable body holding a single type string, encoded under the key type.
 */
package com.elranix.ssp_library.model.lock

import kotlinx.serialization.Serializable

@Serializable
data class LockRequest(val type: String)
