package com.elranix.ssp_library.data.nfc

import android.nfc.Tag
import com.elranix.ssp_library.model.nfc.TagDiscoveryResult
import com.st.st25sdk.STException
import com.st.st25sdk.TagHelper
import com.st.st25sdk.android.AndroidReaderInterface
import com.st.st25sdk.type5.st25dv.ST25DVTag

/**
 * Finds what an Android NFC tag is: the product, from the tag's ISO 15693 UID, and the SDK's tag
 * object for the ST25DV products, reached through a reader over the tag's NfcV.
 */
object StTagDiscovery {
    fun discover(tag: Tag): TagDiscoveryResult {
        val reader = AndroidReaderInterface.newInstance(tag)
            ?: return TagDiscoveryResult(null, TagHelper.ProductID.PRODUCT_UNKNOWN,
                STException(STException.STExceptionCode.NOT_SUPPORTED))
        return when (val productId = TagHelper.identifyTypeVProduct(tag.id)) {
            TagHelper.ProductID.PRODUCT_ST_ST25DV04K_I, TagHelper.ProductID.PRODUCT_ST_ST25DV04K_J,
            TagHelper.ProductID.PRODUCT_ST_ST25DV16K_I -> TagDiscoveryResult(ST25DVTag(reader, tag.id), productId, null)
            else -> TagDiscoveryResult(null, productId, STException(STException.STExceptionCode.NOT_SUPPORTED))
        }
    }
}
