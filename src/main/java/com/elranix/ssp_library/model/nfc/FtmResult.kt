/*
 * Pairs an action status with optional bytes, defaulting to UNKNOWN_ERROR and no data.
 */
package com.elranix.ssp_library.model.nfc

class FtmResult(
    val actionStatus: FtmActionStatus = FtmActionStatus.UNKNOWN_ERROR, val data: ByteArray? = null
)
