/*
 * Feeds ScanActivity a tag-discovered NFC intent carrying an St25dvLockTag built around a
 * LockDevice, and follows it through to LockActivity. scanTag builds the signed-in scan screen and
 * delivers the intent through newIntent, as for an activity that is already open. The first test
 * unlocks through the lock and the server, then switches the tag's inField to check the
 * out-of-field banner, the recovery and the final disconnect. The second test gives the tag
 * different identifier bytes and expects no lock screen.
 */
package com.elranix.ssp.ui.scan

import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import com.elranix.ssp.data.ObjectWrapperForBinder
import com.elranix.ssp.support.ServerRule
import com.elranix.ssp.support.TestSupport
import com.elranix.ssp.support.TestSupport.waitUntil
import com.elranix.ssp.support.lockMessage
import com.elranix.ssp.support.openScanScreen
import com.elranix.ssp.support.waitForLock
import com.elranix.ssp.ui.lock.LockActivity
import com.elranix.ssp_library.data.nfc.NFCInterface
import com.elranix.stubs.lock.LockDevice
import com.elranix.stubs.nfc.St25dvLockTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** An NFC lock (ST25DV04K tag stand-in) seen on the scan screen, through to the lock screen. */
@RunWith(RobolectricTestRunner::class)
class NfcLockTest {
    @get:Rule
    val serverRule = ServerRule()
    private val server get() = serverRule.server
    /**
     * The tag is built on this device, and the device's state confirms that the unlock reached it.
     */
    private val device = LockDevice("D4E5F6")

    private fun scanTag(tag: St25dvLockTag): ScanActivity {
        val scan = openScanScreen(server)
        // newIntent hands the intent to the running activity, with the tag under EXTRA_TAG.
        scan.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.tag()))
        return scan.get()
    }

    @Test
    fun anSt25dvTagOpensTheLockScreenAndAnUnlockGoesThroughTheLockAndServer() {
        val tag = St25dvLockTag(device)
        val scan = scanTag(tag)
        waitUntil(what = "lock screen") { shadowOf(scan).peekNextStartedActivity() != null }
        val intent = shadowOf(scan).nextStartedActivity
        // The lock screen receives an NFCInterface under "lock_interface", the same key the BLE
        // path uses.
        assertTrue((intent.extras!!.getBinder("lock_interface") as ObjectWrapperForBinder).data is NFCInterface)

        val lockScreen = Robolectric.buildActivity(LockActivity::class.java, intent).setup()
        val lock = lockScreen.get()
        // The lock screen shows this device as "Back gate".
        lock.waitForLock("Back gate")
        lock.binding.lockActivityButtonUnlock.performClick()
        waitUntil(15_000, "unlocked") { lock.lockMessage() == "Unlocked" }
        assertEquals("unlocked", device.state)

        // The lock leaves the field: banner, buttons off; then it counts as disconnected.
        tag.inField = false
        // Leaving the field shows the banner and disables the lock button, but does not yet close
        // the screen.
        waitUntil(what = "banner") { lock.binding.keyActivityTextViewBanner.visibility == View.VISIBLE }
        assertFalse(lock.binding.lockActivityButtonLock.isEnabled)
        tag.inField = true
        // Back in the field, the banner is hidden and the button is enabled again.
        waitUntil(what = "back in the field") { lock.binding.keyActivityTextViewBanner.visibility == View.GONE }
        assertTrue(lock.binding.lockActivityButtonLock.isEnabled)
        // Staying out of the field the second time lets the screen close with the disconnect
        // toast, which needs the longer wait.
        tag.inField = false
        waitUntil(15_000, "disconnected") { lock.isFinishing }
        assertEquals("Lock Disconnected", ShadowToast.getTextOfLatestToast())
        // Ends the lock screen's lifecycle and drains the main looper before the test returns.
        lockScreen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aTagOfAnotherProductIsRefused() {
        // These bytes are passed to the tag in place of its default identifier.
        val st25dv16k = byteArrayOf(0x11, 0x22, 0x33, 0x44, 0x55, 0x26, 0x02, 0xE0.toByte())
        val scan = scanTag(St25dvLockTag(device, st25dv16k))
        // The refusal shows only in the log, as a message containing "incorrect tag". The scan
        // screen starts no activity.
        waitUntil(what = "refusal") { ShadowLog.getLogs().any { it.msg.contains("incorrect tag") } }
        assertNull(shadowOf(scan).peekNextStartedActivity())
    }
}
