/*
 * Serializable popup payload carrying a title and an HTML body, both required.
 */
package com.elranix.ssp_library.model.ui

import kotlinx.serialization.Serializable

@Serializable
data class UiPopupData(
    val title: String,
    val html: String
)
