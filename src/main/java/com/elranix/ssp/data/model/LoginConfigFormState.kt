package com.elranix.ssp.data.model

/**
 * Errors are string resource ids; null means that field is valid.
 */
data class LoginConfigFormState(
    val addressError: Int? = null,
    val portError: Int? = null,
    val isDataValid: Boolean = false
)
