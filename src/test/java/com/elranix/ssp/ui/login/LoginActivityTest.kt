/*
 * Checks the login form's validation: errors appear on the fields and the login button is enabled
 * only when both username and password pass. Each idle() runs the main-looper work that text
 * changes queue, so the checks see the updated form.
 */
package com.elranix.ssp.ui.login

import android.os.Looper
import com.elranix.ssp.R
import com.elranix.ssp.data.store.LoginConfigStore
import com.elranix.ssp.support.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun formRulesEnableLoginOnlyForValidInput() {
        // Light, as in the other tests: a theme switch would re-create earlier tests' activities too.
        LoginConfigStore(TestSupport.context).updateDarkMode(false)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val binding = activity.binding

        // The username is checked even when the password is acceptable.
        binding.username.setText("")
        binding.password.setText("secret")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.invalid_username), binding.username.error)
        assertFalse(binding.login.isEnabled)

        binding.username.setText("alice")
        // Two password characters are rejected and three accepted, so the length limit lies
        // between them.
        binding.password.setText("ab")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.invalid_password), binding.password.error)
        assertFalse(binding.login.isEnabled)

        binding.password.setText("abc")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(binding.login.isEnabled)
    }
}
