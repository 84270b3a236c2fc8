/*
 * Serializable model holding a build date and a version, both kept as plain strings.
 */
package com.elranix.ssp_library.model.api

import kotlinx.serialization.Serializable

@Serializable
data class PingResponse(
    val buildDate: String,
    val version: String,
)
