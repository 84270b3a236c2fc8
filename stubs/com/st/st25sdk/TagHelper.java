// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk;

/** Tells which product a tag is. */
public class TagHelper {

    public enum ProductID {
        PRODUCT_UNKNOWN,
        PRODUCT_GENERIC_TYPE5,
        PRODUCT_ST_ST25DV04K_I,
        PRODUCT_ST_ST25DV04K_J,
        PRODUCT_ST_ST25DV16K_I
    }

    private static final byte ISO15693_UID_MSB = (byte) 0xE0;
    private static final byte MANUFACTURER_ST = 0x02;

    /**
     * Identifies an ISO 15693 (NFC type 5) tag from its UID, as Android gives it (LSB first):
     * E0h, the manufacturer code, then ST's product code.
     */
    public static ProductID identifyTypeVProduct(byte[] uid) {
        if (uid == null || uid.length != 8 || uid[7] != ISO15693_UID_MSB) return ProductID.PRODUCT_UNKNOWN;
        if (uid[6] != MANUFACTURER_ST) return ProductID.PRODUCT_GENERIC_TYPE5;
        switch (uid[5]) {
            case 0x24: return ProductID.PRODUCT_ST_ST25DV04K_I;
            case 0x25: return ProductID.PRODUCT_ST_ST25DV04K_J;
            case 0x26: return ProductID.PRODUCT_ST_ST25DV16K_I;
            default: return ProductID.PRODUCT_GENERIC_TYPE5;
        }
    }
}
