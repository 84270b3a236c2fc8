/*
 * Serializable message with a type, rfId and glam_data, which input may omit (null).
 */
package com.elranix.ssp_library.model.wss

import kotlinx.serialization.Serializable

@Serializable
data class Access(
    val type: String,
    val rfId: String,
    val glam_data: String? = null
)
