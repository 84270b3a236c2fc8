/*
 * Bundles a server address, a port number and a dark-mode flag as one immutable value.
 */
package com.elranix.ssp.data.model

data class LoginConfigData(val address: String, val port: Int, val darkModeEnabled: Boolean)
