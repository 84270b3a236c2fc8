/*
 * Carries a discovered tag, its ST25 product ID and any STException; the tag and exception may be
 * null.
 */
package com.elranix.ssp_library.model.nfc

import com.st.st25sdk.NFCTag
import com.st.st25sdk.STException
import com.st.st25sdk.TagHelper

data class TagDiscoveryResult(
    val nfcTag: NFCTag?, val productId: TagHelper.ProductID, val e: STException?
)
