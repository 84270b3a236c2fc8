/*
 * Checks the login screen's remember-me and auto-login switches from start to finish against the
 * server that ServerRule runs. The first test signs in with both switches on, then builds a fresh
 * LoginActivity that can only know what the first one saved through LoginUserStore. The second
 * test clicks the switches in orders that must keep auto login off without remember me. It also
 * checks that signing in without remember me leaves both the form and the stored username empty.
 */
package com.elranix.ssp.ui.login

import com.elranix.ssp.data.store.LoginUserStore
import com.elranix.ssp.support.ServerRule
import com.elranix.ssp.support.TestSupport
import com.elranix.ssp.support.TestSupport.waitUntil
import com.elranix.ssp.ui.scan.ScanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RememberMeTest {
    @get:Rule
    val serverRule = ServerRule()

    /**
     * setup() runs create, start and resume, so the binding and its listeners exist before a test
     * touches any view.
     */
    private fun start(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    @Test
    fun rememberedCredentialsFillTheFormAndAutoLoginSignsInAfterARestart() {
        val first = start()
        // The test types only once the username field is enabled, which it treats as the screen
        // being ready.
        waitUntil { first.binding.username.isEnabled }
        first.binding.username.setText("alice")
        first.binding.password.setText("secret123")
        first.binding.switchRememberMe.performClick()
        first.binding.switchAutoLogin.performClick()
        first.binding.login.performClick()
        // Sign-in counts as done once the screen launches its next activity.
        waitUntil(what = "sign in") { shadowOf(first).nextStartedActivity != null }

        val store = LoginUserStore(TestSupport.context)
        assertTrue(store.getRememberMe() && store.getAutoLogin())
        // The password is kept only encrypted.
        for (file in listOf(LoginUserStore.PREFS_FILE_NAME, LoginUserStore.SECURE_PREFS_FILE_NAME))
            // Every stored value in both preference files is read as text, so the plain password
            // under any key fails the test.
            assertFalse(TestSupport.context.getSharedPreferences(file, 0).all.values.any { "secret123" in it.toString() })

        // A second activity over the same app context models a restart: its form and auto login
        // come only from the store.
        val restarted = start()
        assertEquals("alice", restarted.binding.username.text.toString())
        assertEquals("secret123", restarted.binding.password.text.toString())
        // peek keeps the intent in place, so the next line can take it and check that it targets
        // ScanActivity.
        waitUntil(what = "auto login") { shadowOf(restarted).peekNextStartedActivity() != null }
        assertEquals(ScanActivity::class.java.name, shadowOf(restarted).nextStartedActivity.component?.className)
    }

    @Test
    fun withoutRememberMeTheFormIsClearedAndAutoLoginCannotStayOn() {
        val activity = start()
        waitUntil { activity.binding.username.isEnabled }
        activity.binding.switchAutoLogin.performClick()
        // With remember me off, clicking auto login must leave it unchecked.
        assertFalse("auto login needs remember me", activity.binding.switchAutoLogin.isChecked)

        // Turning remember me on, then auto login, then remember me off again checks that the last
        // step also clears auto login.
        activity.binding.switchRememberMe.performClick()
        activity.binding.switchAutoLogin.performClick()
        activity.binding.switchRememberMe.performClick()
        assertFalse("unchecking remember me unchecks auto login", activity.binding.switchAutoLogin.isChecked)

        activity.binding.username.setText("alice")
        activity.binding.password.setText("secret123")
        activity.binding.login.performClick()
        waitUntil(what = "sign in") { shadowOf(activity).peekNextStartedActivity() != null }
        // After a sign-in without remember me, the field is cleared and the store holds an empty
        // username rather than the typed one.
        assertEquals("", activity.binding.username.text.toString())
        assertEquals("", LoginUserStore(TestSupport.context).getUsername())
    }
}
