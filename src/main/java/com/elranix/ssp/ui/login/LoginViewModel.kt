/*
 * Validates login form input and publishes the outcome as LiveData that a view can observe.
 */
package com.elranix.ssp.ui.login

import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.elranix.ssp.R
import com.elranix.ssp.data.login.LoginFormState

class LoginViewModel : ViewModel() {

    private val _loginForm = MutableLiveData<LoginFormState>()
    val loginFormState: LiveData<LoginFormState> = _loginForm

    private fun isUserNameValid(username: String): Boolean {
        // Input containing '@' must be a full email address, e.g. "a@b" fails; anything else only
        // has to be non-blank.
        return if (username.contains('@')) {
            Patterns.EMAIL_ADDRESS.matcher(username).matches()
        } else {
            username.isNotBlank()
        }
    }

    private fun isPasswordValid(password: String): Boolean {
        // Three characters is the shortest accepted password: "abc" passes, "ab" fails.
        return password.length > 2
    }

    fun loginDataChanged(username: String, password: String) {
        // Checks run in order and only the first failure is reported, so a password error appears
        // only once the username is valid.
        if (!isUserNameValid(username)) {
            _loginForm.value = LoginFormState(usernameError = R.string.invalid_username)
        } else if (!isPasswordValid(password)) {
            _loginForm.value = LoginFormState(passwordError = R.string.invalid_password)
        } else {
            _loginForm.value = LoginFormState(isDataValid = true)
        }
    }
}
