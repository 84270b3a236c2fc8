/*
 * Drives the UDP path end to end: the scan screen's menu opens the UDP settings dialog, its input
 * is checked and turned into an intent carrying a UdpInterface, and LockActivity is built from
 * that intent against a UdpLock listening locally. openLockScreen() keeps the interface and the
 * activity controller in fields, so tests can send to the lock directly and closeLockScreen() can
 * destroy the screen and wait for the interface to close.
 */
package com.elranix.ssp.ui.lock

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.elranix.ssp.R
import com.elranix.ssp.data.ObjectWrapperForBinder
import com.elranix.ssp.data.udp.UdpInterface
import com.elranix.ssp.support.ServerRule
import com.elranix.ssp.support.TestSupport.waitUntil
import com.elranix.ssp.support.lockImage
import com.elranix.ssp.support.lockMessage
import com.elranix.ssp.support.openScanScreen
import com.elranix.ssp.support.waitForLock
import com.elranix.ssp.ui.scan.udp.UDPLockConfigDialog
import com.elranix.stubs.lock.LockDevice
import com.elranix.stubs.lock.UdpLock
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.robolectric.android.controller.ActivityController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The UDP lock (developer option) and the lock screen on it, against the server and lock stand-ins. */
@RunWith(RobolectricTestRunner::class)
class UdpLockScreenTest {
    @get:Rule
    val serverRule = ServerRule()
    private val server get() = serverRule.server
    /**
     * The device holds the lock state the tests check; UdpLock serves it over UDP and is closed
     * after each test.
     */
    private val device = LockDevice("A1B2C3")
    private val lock = UdpLock(device)

    @After
    fun tearDown() = lock.close()

    /** Opens the UDP dialog from the scan screen's menu handler and connects to the stand-in lock. */
    private fun openLockScreen(): LockActivity {
        val scan = openScanScreen(server).get()
        shadowOf(scan).clickMenuItem(R.id.menu_udp)
        waitUntil(what = "UDP dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Back is pressed first to check that the dialog cannot be dismissed that way.
        dialog.onBackPressed()
        assertTrue("only its buttons close it", dialog.isShowing)
        dialog.findViewById<EditText>(R.id.edittextHost)!!.setText("127.0.0.1")
        // 70000 is above the largest UDP port, 65535, so the dialog refuses it with a toast and
        // stays open for the next try.
        dialog.findViewById<EditText>(R.id.edittextPort)!!.setText("70000")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Incorrect settings", ShadowToast.getTextOfLatestToast())

        dialog.findViewById<EditText>(R.id.edittextPort)!!.setText(lock.port.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil(what = "lock screen") { shadowOf(scan).peekNextStartedActivity() != null }
        // The accepted port is saved, as getConfig() returns it afterwards.
        assertEquals(lock.port, UDPLockConfigDialog.getConfig(scan).port)
        val intent: Intent = shadowOf(scan).nextStartedActivity
        // The transport reaches LockActivity inside the Binder wrapper under "lock_interface"; it
        // is kept to send to the lock directly and to see it close.
        assertTrue((intent.extras!!.getBinder("lock_interface") as ObjectWrapperForBinder).data is UdpInterface)
        udp = (intent.extras!!.getBinder("lock_interface") as ObjectWrapperForBinder).data as UdpInterface
        lockScreen = Robolectric.buildActivity(LockActivity::class.java, intent).setup()
        return lockScreen.get()
    }

    private lateinit var udp: UdpInterface
    private lateinit var lockScreen: ActivityController<LockActivity>

    @Test
    fun unlockThenLockGoThroughTheLockAndTheServer() {
        val activity = openLockScreen()
        activity.waitForLock("Front door")
        assertEquals(View.VISIBLE, activity.binding.lockActivityButtonDeactivate.visibility)

        activity.binding.lockActivityButtonUnlock.performClick()
        waitUntil(what = "unlocked") { activity.lockMessage() == "Unlocked" }
        // The device's own state proves the unlock reached the lock, not only the screen.
        assertEquals("unlocked", device.state)
        assertEquals(R.drawable.lock_open, activity.lockImage())
        assertTrue(activity.binding.lockActivityButtonLock.isEnabled)

        activity.binding.lockActivityButtonLock.performClick()
        waitUntil(what = "locked") { activity.lockMessage() == "Locked" }
        assertEquals(R.drawable.lock_closed, activity.lockImage())

        // What the lock sends is handed on as received, without the rest of the receive buffer.
        val answers = mutableListOf<ByteArray>()
        udp.onMessageReceived { answers.add(it) }
        runBlocking { udp.send("""{"type":"poll"}""".encodeToByteArray()) }
        waitUntil(what = "answer") { answers.isNotEmpty() }
        // A poll request gets a JSON answer, so an array that ends where that JSON ends has its
        // closing brace as last byte.
        assertEquals('}'.code.toByte(), answers[0].last())
        closeLockScreen()
    }

    @Test
    fun aRecreatedScanScreenClosesTheRestoredDialog() {
        val scan = openScanScreen(server)
        shadowOf(scan.get()).clickMenuItem(R.id.menu_udp)
        waitUntil(what = "UDP dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
        // recreate() destroys the activity and restores its fragments, the dialog among them; the
        // screen must then close it, so the tag lookup comes back empty.
        scan.recreate()
        waitUntil(what = "dialog closed") { scan.get().supportFragmentManager.findFragmentByTag("UdpLockSettingsDialog") == null }
        scan.pause().stop().destroy()
    }

    /** Leaving the screen closes the lock. */
    private fun closeLockScreen() {
        lockScreen.pause().stop().destroy()
        // A one-byte probe keeps failing once the interface is closed, so send() returning false
        // shows that leaving the screen closed the lock.
        waitUntil(what = "lock closed") { runBlocking { !udp.send(byteArrayOf(1)) } }
    }

    @Test
    fun aSilentLockTimesOutAndTheScreenCloses() {
        val activity = openLockScreen()
        activity.waitForLock("Front door")
        // With the device silent the unlock gets no answer, so the screen times out and finishes
        // within 15 s while the device stays locked.
        device.silent = true
        activity.binding.lockActivityButtonUnlock.performClick()
        waitUntil(15_000, "time out") { activity.isFinishing }
        assertEquals("locked", device.state)
        closeLockScreen()
    }
}
