/*
 * Validates the server address and port typed into the config dialog and publishes one form state
 * for each change.
 */
package com.elranix.ssp.ui.login.config

import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.elranix.ssp.R
import com.elranix.ssp.data.model.LoginConfigFormState

class LoginConfigViewModel : ViewModel() {

    private val _configForm = MutableLiveData<LoginConfigFormState>()
    val configFormState: LiveData<LoginConfigFormState> = _configForm

    private fun isAddressValid(address: String): Boolean {
        // Validation for trailing slash.
        if(address.endsWith("/")) return false

        // Validation for empty hostname string
        if(address.isEmpty()) return false

        return Patterns.WEB_URL.matcher(address).matches()
    }

    private fun isPortValid(port: Int): Boolean {
        // Valid ports run from 1 to 65535, so 0, the fallback for unparsable text, fails.
        if (port > 65535) return false
        return port >= 1
    }

    fun configDataChanged(address: String, port: Int) {
        // The address is checked before the port, so a port error is shown only when the address
        // is valid.
        if (!isAddressValid(address) or address.isEmpty()) {
            _configForm.value = LoginConfigFormState(addressError = R.string.invalid_server_address)
        } else if (!isPortValid(port)) {
            _configForm.value = LoginConfigFormState(portError = R.string.invalid_server_port)
        } else {
            _configForm.value = LoginConfigFormState(isDataValid = true)
        }
    }
}
