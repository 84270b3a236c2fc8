/*
 * Signs in through LoginActivity against the server from ServerRule and checks each outcome. A
 * good sign-in launches ScanActivity carrying the engine; a failure shows a snackbar with the
 * server's message, the unavailable-server message or the invalid-address message. signIn does the
 * shared steps and returns as soon as the request is fired, so each test waits for its own result.
 */
package com.elranix.ssp.ui.login

import android.view.inputmethod.EditorInfo
import com.elranix.ssp.data.ObjectWrapperForBinder
import com.elranix.ssp.data.store.LoginConfigStore
import com.elranix.ssp.support.ServerRule
import com.elranix.ssp.support.TestSupport
import com.elranix.ssp.support.TestSupport.texts
import com.elranix.ssp.support.TestSupport.waitUntil
import com.elranix.ssp.ui.scan.ScanActivity
import com.elranix.ssp_library.SSPEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val serverRule = ServerRule()

    /** Types the credentials, then presses Login or, with [done], the keyboard's Done. */
    private fun signIn(username: String, password: String, done: Boolean = false): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The wait passes as soon as either view is enabled, which marks the screen as ready for
        // input.
        waitUntil { activity.binding.login.isEnabled || activity.binding.username.isEnabled }
        activity.binding.username.setText(username)
        activity.binding.password.setText(password)
        // Login is waited on after both fields have text, so the click is not lost on a disabled
        // button.
        waitUntil(what = "login enabled") { activity.binding.login.isEnabled }
        // IME_ACTION_DONE on the password field must start the same sign-in as the button.
        if (done) activity.binding.password.onEditorAction(EditorInfo.IME_ACTION_DONE) else activity.binding.login.performClick()
        return activity
    }

    @Test
    fun rightCredentialsOpenTheScanScreenWithTheEngine() {
        val activity = signIn("alice", "secret123")
        waitUntil(what = "ScanActivity") { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ScanActivity::class.java.name, intent.component?.className)
        // The engine travels as a binder under "ssp_engine", wrapped in ObjectWrapperForBinder,
        // and the test unwraps it to check its type.
        assertTrue((intent.extras?.getBinder("ssp_engine") as ObjectWrapperForBinder).data is SSPEngine)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val activity = signIn("alice", "wrong-password", done = true)
        // The snackbar shows the server's own text for bad credentials.
        waitUntil(what = "snackbar") { "Invalid username or password" in texts(activity) }
    }

    @Test
    fun anUnreachableServerShowsServerUnavailable() {
        // Stopping the server first makes the sign-in request fail to connect.
        serverRule.server.stop()
        val activity = signIn("alice", "secret123")
        waitUntil(what = "snackbar") { "Server unavailable, please check server settings." in texts(activity) }
    }

    @Test
    fun unsetAddressShowsInvalidAddress() {
        // An empty address must be reported as invalid rather than reaching the server.
        LoginConfigStore(TestSupport.context).updateServerAddress("")
        val activity = signIn("alice", "secret123")
        waitUntil(what = "snackbar") { "Invalid address" in texts(activity) }
    }
}
