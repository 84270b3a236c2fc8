/*
 * Serializable lock record in which only rfId is required; every other field defaults to null when
 * it is absent.
 */
package com.elranix.ssp_library.model.api

import kotlinx.serialization.Serializable

@Serializable
data class LockInfo(
    val id: String? = null,
    val rfId: String,
    val description: String? = null,
    val pin: String? = null,
    val comStatus: String? = null,
    val actions: List<String>? = null
)
