/*
 * Serializable key record; longitude and latitude default to null, so decoded input may omit them,
 * while id, boxNo and version must be present.
 */
package com.elranix.ssp_library.model.api

import kotlinx.serialization.Serializable

@Serializable
data class Key(
    val id: String,
    val boxNo: String,
    val version: String,
    val longitude: Double? = null,
    val latitude: Double? = null
)
