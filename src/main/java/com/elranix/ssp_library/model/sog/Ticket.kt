/*
 * Serializable value pairing a ticket string with a type string; both required.
 */
package com.elranix.ssp_library.model.sog

import kotlinx.serialization.Serializable

@Serializable
data class Ticket(
    val type:String,
    val ticket: String
) {
}
