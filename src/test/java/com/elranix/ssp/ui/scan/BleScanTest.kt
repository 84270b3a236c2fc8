/*
 * Drives ScanActivity's Bluetooth LE scan, with BleLock advertisers for LockDevice locks, under
 * Robolectric's Bluetooth shadows. scanning() grants the scan permissions, turns the adapter on
 * and starts a scan from the menu, whose item title switches between SCAN and STOP. Advertised
 * locks become list rows named by their server description or by RFID. A tapped row starts
 * LockActivity with a BleInterface in its intent, which the test then uses directly to check
 * packet splitting and how long open() lasts. The last tests cover a lock that refuses
 * connections, refused permissions and an adapter that is off.
 */
package com.elranix.ssp.ui.scan

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.database.DataSetObserver
import android.os.Looper
import androidx.startup.InitializationProvider
import com.elranix.ssp.R
import com.elranix.ssp.data.ObjectWrapperForBinder
import com.elranix.ssp.support.ServerRule
import com.elranix.ssp.support.TestSupport
import com.elranix.ssp.support.TestSupport.texts
import com.elranix.ssp.support.TestSupport.waitUntil
import com.elranix.ssp.support.lockMessage
import com.elranix.ssp.support.openScanScreen
import com.elranix.ssp.support.waitForLock
import com.elranix.ssp.ui.lock.LockActivity
import com.elranix.ssp_library.data.ble.BleInterface
import com.elranix.stubs.ble.BleLock
import com.elranix.stubs.lock.LockDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** BLE scanning, the lock list and connecting, with BLE lock stand-ins. */
@RunWith(RobolectricTestRunner::class)
class BleScanTest {
    @get:Rule
    val serverRule = ServerRule()
    /**
     * A getter, so each use reads the server the rule started for the current test.
     */
    private val server get() = serverRule.server
    /**
     * The same lock is advertised and later read back, so its state shows that the unlock reached
     * it.
     */
    private val frontDoor = LockDevice("A1B2C3")

    @Before
    fun setUp() {
        // Robolectric, the host, leaves the manifest's content providers to the test: this is
        // androidx.startup's, which starts Kable as the app's manifest declares it.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.elranix.ssp.androidx-startup")
    }

    private fun scanScreen(): ScanActivity = openScanScreen(server).get()

    /**
     * The scan item's title is how the tests read whether a scan is running.
     */
    private fun ScanActivity.menuTitle() = shadowOf(this).optionsMenu.findItem(R.id.menu_scan_stop).title.toString()

    private fun scanning(): ScanActivity {
        // All three permissions the scan needs are granted up front, so no permission request
        // interrupts it.
        shadowOf(TestSupport.context as android.app.Application).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
        )
        // The adapter must be on, or the screen asks to enable it instead of scanning, as the last
        // test shows.
        BluetoothAdapter.getDefaultAdapter().enable()
        val activity = scanScreen()
        shadowOf(activity).clickMenuItem(R.id.menu_scan_stop)
        // The wait needs both the STOP title and a scan callback registered on the shadow scanner,
        // so advertisements sent after this returns reach the screen.
        waitUntil(what = "scan") { activity.menuTitle() == "STOP" && shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.isNotEmpty() }
        return activity
    }

    @Test
    fun aScanListsTheLocksByDescriptionOrRfid() {
        val activity = scanning()
        BleLock(frontDoor, "00:11:22:33:44:01").advertise()
        // This lock's row reads "RFID BEEF" from its RFID "00BEEF", since no description is shown
        // for it.
        BleLock(LockDevice("00BEEF"), "00:11:22:33:44:02").advertise()
        // Service data that does not start with 55h is not a lock.
        BleLock(LockDevice("123456"), "00:11:22:33:44:09").advertise(0x54)
        // Two rows, not three: the 0x54 advertiser is dropped, and the first lock is named "Front
        // door".
        waitUntil(what = "two rows") { activity.binding.activityScanListview.adapter.count == 2 && texts(activity).containsAll(listOf("Front door", "RFID BEEF")) }
        // A new result changes the list only on the main thread, which the test holds here.
        BleLock(LockDevice("00CAFE"), "00:11:22:33:44:05").advertise()
        // The sleep gives the scan callback time to run. _bleScanData still holding two entries
        // shows the new result waits for the main looper.
        Thread.sleep(500)
        assertEquals(2, activity._bleScanData.size)
        // Once waitUntil lets the main looper run, the queued result reaches the list.
        waitUntil(what = "three rows") { activity.binding.activityScanListview.adapter.count == 3 }

        shadowOf(activity).clickMenuItem(R.id.menu_scan_stop)
        waitUntil(what = "stopped") { activity.menuTitle() == "SCAN" }
        // A second scan starts from an empty list, and the list view is told so.
        val counts = mutableListOf<Int>()
        // The observer is added between scans, so it records only the changes made by the second
        // scan.
        activity._bleListAdapter!!.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() { counts.add(activity._bleListAdapter!!.count) }
        })
        shadowOf(activity).clickMenuItem(R.id.menu_scan_stop)
        waitUntil(what = "second scan") { activity.menuTitle() == "STOP" }
        // Exactly one change notification, with a count of 0: the list is cleared once when the
        // new scan starts, and no lock has advertised since.
        assertEquals(listOf(0), counts)
    }

    @Test
    fun tappingARowOpensTheLockScreenOnTheBleLock() {
        val activity = scanning()
        BleLock(frontDoor, "00:11:22:33:44:03").advertise()
        waitUntil(what = "row") { activity.binding.activityScanListview.adapter.count == 1 }
        val list = activity.binding.activityScanListview
        // performItemClick needs a row view, which getView builds from the adapter for position 0.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        waitUntil(what = "lock screen") { shadowOf(activity).peekNextStartedActivity() != null }
        val lockIntent = shadowOf(activity).nextStartedActivity
        // LockActivity is built from the captured intent, so it uses the BLE interface the scan
        // screen put there.
        val lockScreen = Robolectric.buildActivity(LockActivity::class.java, lockIntent).setup()
        val lock = lockScreen.get()
        lock.waitForLock("Front door")
        lock.binding.lockActivityButtonUnlock.performClick()
        // The unlock goes through the lock and the server, hence the 15 second wait, and the
        // lock's own state confirms it.
        waitUntil(15_000, "unlocked") { lock.lockMessage() == "Unlocked" }
        assertEquals("unlocked", frontDoor.state)

        // Longer writes go out as packets of at most 20 bytes, which the lock puts together.
        val ble = lockIntent.let { (it.extras!!.getBinder("lock_interface") as ObjectWrapperForBinder).data as BleInterface }
        val answers = mutableListOf<String>()
        ble.onMessageReceived { answers.add(it.decodeToString()) }
        // Thirty spaces push the message past 20 bytes, so send has to split it. The lock's answer
        // has no padding.
        assertTrue(runBlocking { ble.send(("{\"type\":" + " ".repeat(30) + "\"poll\"}").encodeToByteArray()) })
        // Answers can arrive in pieces, so they are joined before the search.
        waitUntil(what = "answer") { answers.joinToString("").contains("\"type\":\"poll\"") }
        // open() lasts while the lock is connected, and returns once close() has disconnected it.
        val open = CoroutineScope(Dispatchers.IO).async { ble.open() }
        CoroutineScope(Dispatchers.IO).launch { ble.close() }
        waitUntil(what = "open() returned") { open.isCompleted }
        // open() returns true once close() has disconnected.
        assertTrue(runBlocking { open.await() })
        // Ends the lock screen's lifecycle and drains the main looper, so its teardown finishes
        // within this test.
        lockScreen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aFailedConnectShowsItsToast() {
        val activity = scanning()
        // connectable = false makes the lock advertise but refuse connections, so the tap leads to
        // the failure toast.
        BleLock(frontDoor, "00:11:22:33:44:04", connectable = false).advertise()
        waitUntil(what = "row") { activity.binding.activityScanListview.adapter.count == 1 }
        val list = activity.binding.activityScanListview
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        waitUntil(15_000, "toast") { ShadowToast.getTextOfLatestToast() == "Failed to connect to device" }
    }

    @Test
    fun refusedPermissionsShowTheSnackbarAndBluetoothOffAsksToTurnItOn() {
        val activity = scanScreen()
        shadowOf(activity).clickMenuItem(R.id.menu_scan_stop)
        val request = shadowOf(activity).lastRequestedPermission
        // Answers the screen's own permission request with every permission denied, one result per
        // permission asked.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        waitUntil(what = "snackbar") { "GPS Permissions Required to SCAN for BLE devices" in texts(activity) }

        // Granting the same permissions and then turning the adapter off moves the next attempt
        // past the permission check to the adapter check.
        shadowOf(TestSupport.context as android.app.Application).grantPermissions(*request.requestedPermissions)
        BluetoothAdapter.getDefaultAdapter().disable()
        shadowOf(activity).clickMenuItem(R.id.menu_scan_stop)
        waitUntil(what = "enable request") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // The screen asks for Bluetooth to be turned on by starting ACTION_REQUEST_ENABLE for a
        // result.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }
}
