/*
 * Serializable reply with a type; lock_data and ssp may be omitted, defaulting null.
 */
package com.elranix.ssp_library.model.wss

import kotlinx.serialization.Serializable

@Serializable
data class Response(val type: String, val lock_data: String? = null, val ssp: SSP? = null)
