package com.elranix.ssp_library.model.wss

import kotlinx.serialization.Serializable

/**
 * SSP UI
 *
 * @property title タイトル
 * @property html HTML
 * @property subtext SubText
 * @property expireOn 有効期限
 * @property id データID
 */
@Serializable
data class SSPui(
    val component: String,
    val title: String,
    val html:String,
    val subtext: String? = null,
    val expireOn: String? = null,
    val id: String? = null,
    val dismiss: Boolean? = null,
    val autoDismiss: Long? = null
)
