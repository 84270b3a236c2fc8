/*
 * Holds a board type plus major, minor and patch numbers, each one unsigned byte.
 */
package com.elranix.ssp_library.model.nfc

data class NfcBoardInfo(
    val type: UByte,
    val major: UByte,
    val minor: UByte,
    val patch: UByte
)
