/*
 * Serializable model pairing a ticket with its expiry, both stored as unparsed strings.
 */
package com.elranix.ssp_library.model.api

import kotlinx.serialization.Serializable

@Serializable
data class TicketRequestResponse(val ticket: String, val expireOn:String)
