/*
 * Serializable lock status for the UI; each field defaults to null when absent.
 */
package com.elranix.ssp_library.model.ui

import kotlinx.serialization.Serializable

@Serializable
data class UiLockData(
    val busy: Boolean? = null,
    val message: String? = null,
    val state: String? = null
)
