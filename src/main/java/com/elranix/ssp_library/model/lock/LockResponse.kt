/*
 * Serializable lock reply whose four text fields all default to null when missing.
 */
package com.elranix.ssp_library.model.lock

import kotlinx.serialization.Serializable

@Serializable
data class LockResponse(
    val type: String? = null,
    val rfId: String? = null,
    val glam_data: String? = null,
    val state: String? = null
)
