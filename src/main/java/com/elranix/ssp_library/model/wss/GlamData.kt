/*
 * Kotlinx-serializable wrapper around a single required glam_data string.
 */
package com.elranix.ssp_library.model.wss

import kotlinx.serialization.Serializable

@Serializable
data class GlamData(val glam_data: String)
