/*
 * Serializable wrapper for one string; kotlinx serialization uses the snake_case property name
 * lock_data as its key.
 */
package com.elranix.ssp_library.model.lock

import kotlinx.serialization.Serializable

@Serializable
data class LockData(val lock_data: String)
