/*
 * Serializable login model bundling a username, a password and a Key, which must itself be
 * serializable.
 */
package com.elranix.ssp_library.model.api

import kotlinx.serialization.Serializable

@Serializable
data class UserLogin(val username: String, val password: String, val key: Key)
