/*
 * Pairs an rfId with a Kable advertisement; advertisement and lockInfo are reassignable, and
 * lockInfo defaults to null.
 */
package com.elranix.ssp_library.model.ble

import com.juul.kable.Advertisement
import com.elranix.ssp_library.model.api.LockInfo

data class BleScanData (
    val rfId: String,
    var advertisement: Advertisement,
    var lockInfo: LockInfo? = null
)
