/*
 * Serializable notification payload in which only title and html are required; the other fields
 * default to null, so they may be absent when decoding.
 */
package com.elranix.ssp_library.model.ui

import kotlinx.serialization.Serializable

@Serializable
data class UiNotificationData(
    val title: String,
    val html: String,
    val subText: String? = null,
    val expireOn: Long? = null,
    val id: String? = null,
    val dismiss: Boolean? = null,
    val autoDismiss: Long? = null
)
