/*
 * Checks how ScanActivity reacts to the server once it is opened with a signed-in engine. It
 * covers the hello answer arriving as a notification and a popup, the socket closing, and an API
 * call refused as unauthorized. Unlike the other screen tests, this one starts its own server per
 * test through openScanScreen with a chosen token lifetime. It keeps that server in server so that
 * tearDown can stop it.
 */
package com.elranix.ssp.ui.scan

import android.app.Notification
import android.app.NotificationManager
import androidx.appcompat.app.AlertDialog
import com.elranix.ssp.support.TestSupport
import com.elranix.ssp.support.TestSupport.texts
import com.elranix.ssp.support.TestSupport.waitUntil
import com.elranix.ssp.support.engineIntent
import com.elranix.ssp.support.signedInEngine
import com.elranix.stubs.server.LockServiceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanScreenTest {
    /**
     * Null when no server was started or a test has already stopped it; tearDown's safe call then
     * does nothing.
     */
    private var server: LockServiceServer? = null

    @After
    fun tearDown() {
        server?.stop()
    }

    private fun openScanScreen(tokenLifetimeSeconds: Long = 3600): ScanActivity {
        // The server is stored in the field before the screen is built, so tearDown stops it even
        // if building fails.
        val server = TestSupport.startServer(tokenLifetimeSeconds).also { server = it }
        // The signed-in engine goes into the intent the way ScanActivity reads it.
        val intent = engineIntent(ScanActivity::class.java, signedInEngine(server))
        return Robolectric.buildActivity(ScanActivity::class.java, intent).setup().get()
    }

    @Test
    fun theServersHelloAnswerShowsItsNotificationAndPopup() {
        val activity = openScanScreen()
        val notifications = activity.getSystemService(NotificationManager::class.java)!!
        // The notification follows the socket's hello answer, hence the 15 second wait.
        waitUntil(15_000, "notification") { shadowOf(notifications).allNotifications.isNotEmpty() }
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals("Welcome", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("lock-service stand-in", notification.extras.getString(Notification.EXTRA_SUB_TEXT))
        // A fixed time, so it comes from the server's answer and not from the device clock.
        assertEquals(1893456000000L, notification.`when`)
        waitUntil(what = "popup") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val popup = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue("Notice" in texts(popup.window!!.decorView))
        // The negative button dismisses the popup.
        popup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil(what = "popup dismissed") { !popup.isShowing }
    }

    @Test
    fun aClosedSocketShowsItsMessageAndClosesTheScreen() {
        val activity = openScanScreen()
        val notifications = activity.getSystemService(NotificationManager::class.java)!!
        // The notification is the sign that the socket is open before the server is stopped.
        waitUntil(15_000, "socket open") { shadowOf(notifications).allNotifications.isNotEmpty() }
        server?.stop()
        // The field is cleared, so tearDown does not stop the server a second time.
        server = null
        waitUntil(what = "screen closed") { activity.isFinishing }
        assertEquals("WSS disconnected", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUnauthorizedApiCallShowsItsMessageAndClosesTheScreen() {
        // Tokens expire at once, so the ticket request is refused with 401.
        val activity = openScanScreen(tokenLifetimeSeconds = 0)
        // The screen closes itself, and the last toast names the cause.
        waitUntil(what = "screen closed") { activity.isFinishing }
        assertEquals("API unauthorized", ShadowToast.getTextOfLatestToast())
    }
}
