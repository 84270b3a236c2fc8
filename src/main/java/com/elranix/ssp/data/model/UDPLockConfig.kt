/*
 * Serializable host and port pair, with both fields mutable after construction.
 */
package com.elranix.ssp.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UDPLockConfig(var host: String, var port: Int)
