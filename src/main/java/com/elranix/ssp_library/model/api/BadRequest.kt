/*
 * Serializable error payload whose sfc and message fields are both nullable, so either may be
 * null.
 */
package com.elranix.ssp_library.model.api

import kotlinx.serialization.Serializable

@Serializable
data class BadRequest(
    val sfc: String?,
    val message: String?
)
