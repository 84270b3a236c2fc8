package com.elranix.ssp.data.login

/**
 * Errors are string resource ids; null means that field is valid.
 */
data class LoginFormState(
    val usernameError: Int? = null,
    val passwordError: Int? = null,
    val isDataValid: Boolean = false
)
