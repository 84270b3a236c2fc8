/*
 * Lists the outcomes an FTM action can report, from success through tag and password errors.
 */
package com.elranix.ssp_library.model.nfc

enum class FtmActionStatus {
    ACTION_SUCCESSFUL,
    ACTION_FAILED,
    TAG_NOT_IN_THE_FIELD,
    CONFIG_PASSWORD_NEEDED,
    ERROR_DURING_PWD_PRESENTATION,
    NO_RESPONSE,
    BUSY,
    UNKNOWN_ERROR
}
