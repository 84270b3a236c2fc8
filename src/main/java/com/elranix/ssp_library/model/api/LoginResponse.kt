/*
 * Serializable login result whose four string fields must all be present when decoding.
 */
package com.elranix.ssp_library.model.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val userId: String,
    val token: String,
    val exp: String,
    val expIn: String
)
