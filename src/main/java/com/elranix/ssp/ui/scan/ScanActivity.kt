/*
 * Finds locks over Bluetooth LE or NFC, and over UDP when the compile-time flag allows it, and
 * hands each found device to the lock screen through UiUtils.openLockActivity together with the
 * SSPEngine passed in the launching intent. A scan starts from the options menu:
 * checkPermissionsStartScan asks for permissions according to the API level, the permission
 * callbacks call bleStartScan, and bleStartScan first asks for Bluetooth to be enabled and resumes
 * through the enableBluetooth callback. Scanner results replace _bleScanData on the main thread,
 * and onScanStarted sets _bleScanning, which drives the menu title. NFC tags arrive through
 * foreground dispatch into onNewIntent. The engine's websocket is opened in onCreate, and
 * onDestroy closes it and cancels the scanner and websocket scopes.
 */
package com.elranix.ssp.ui.scan

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.elranix.ssp.R
import com.elranix.ssp.data.ObjectWrapperForBinder
import com.elranix.ssp.data.udp.UdpInterface
import com.elranix.ssp.databinding.ActivityScanBinding
import com.elranix.ssp.ui.UiUtils
import com.elranix.ssp.ui.lock.ui.UiNotification
import com.elranix.ssp.ui.lock.ui.UiPopup
import com.elranix.ssp.ui.scan.udp.UDPLockConfigDialog
import com.elranix.ssp_library.Result
import com.elranix.ssp_library.SSPEngine
import com.elranix.ssp_library.data.ble.BleScanner
import com.elranix.ssp_library.data.nfc.NFCInterface
import com.elranix.ssp_library.model.ble.BleScanData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The activity is itself a CoroutineScope on Dispatchers.IO, so a bare launch runs off the main
 * thread; UI work inside such a launch is moved to the main thread with
 * withContext(Dispatchers.Main) or MainScope().launch.
 */
class ScanActivity : AppCompatActivity(), CoroutineScope by CoroutineScope(Dispatchers.IO) {

    /**
     * Holds the busy dialog that is currently shown, or null; it is only read and written inside
     * main-thread coroutines.
     */
    private var _dialog: AlertDialog? = null

    lateinit var binding: ActivityScanBinding

    /**
     * If the user declines to turn Bluetooth on, only a snackbar is shown; on success bleStartScan
     * runs again and re-checks isEnabled.
     */
    private val enableBluetooth = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) {
            MainScope().launch {
                Snackbar.make(binding.root, "Bluetooth should be enabled to start scan", Snackbar.LENGTH_LONG).show()
            }
        } else {
            bleStartScan()
        }
    }

    /**
     * Used from API level S upwards; each denied entry calls showPermissionsRequired, and the scan
     * starts only if no entry was denied, so an empty result map also starts it.
     */
    private val requestMultiplePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                permissions ->
            var notGranted = false
            permissions.entries.forEach {
                if (!it.value) {
                    showPermissionsRequired();
                    notGranted = true
                }
            }
            if (!notGranted) {
                bleStartScan()
            }
        }

    /**
     * Used for API levels M through R, where only fine location is requested at runtime.
     */
    private val requestPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                bleStartScan()
            } else {
                showPermissionsRequired()
            }
        }

    /**
     * Any earlier dialog is dismissed first so that only one busy dialog is referenced; the
     * builder is made on the calling thread, while create and show run on the main thread, and
     * tapping outside cannot close the dialog.
     */
    private fun showBusyDialog(title: String?, message: String?) {

        dismissBusyDialog()
        val builder = UiUtils.showBusyDialog(binding.root.context, title, message)

        launch {
            withContext(Dispatchers.Main) {
                _dialog = builder.create()
                if (_dialog != null) {
                    _dialog!!.setCanceledOnTouchOutside(false);
                    _dialog!!.show()
                }
            }
        }
    }

    private fun dismissBusyDialog() {
        MainScope().launch {
            if (_dialog != null) {
                _dialog!!.dismiss()
                _dialog = null
            }
        }
    }

    /**
     * Opens the system details screen for this app's own package, where the user can grant the
     * permissions by hand.
     */
    private fun openApplicationPermissionSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * Tapping the snackbar action opens the settings screen and finishes this activity, so the
     * scan begins again only after the user returns and starts it.
     */
    private fun showPermissionsRequired() {
        MainScope().launch {
            val snack =
                Snackbar.make(binding.root, "GPS Permissions Required to SCAN for BLE devices", Snackbar.LENGTH_LONG)
            snack.setAction("Permissions") {
                openApplicationPermissionSettings()
                finish()
            }.show()
        }
    }

    /**
     * Example: on API 31 or higher, three permissions are requested together; on API 23 to 30,
     * fine location alone; below 23, only a toast is shown and no scan starts.
     */
    private fun checkPermissionsStartScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestMultiplePermissions.launch(
                arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermission.launch(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            MainScope().launch {
                Toast.makeText(
                    binding.root.context,
                    "Please update permissions manually",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * The app cache directory is deleted on every scan start, and the result is logged.
     */
    private fun bleStartScan() {
        val directory = applicationContext.cacheDir;
        val res = directory.deleteRecursively();
        Log.e("SYS", "clear cache: " + res);
        // Make sure we have BLUETOOTH ENABLED
        val bluetoothManager =
            getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter

        // When Bluetooth is off, the system enable request is launched and this call ends; the
        // enableBluetooth callback calls this method again once the user agrees.
        if (!bluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            enableBluetooth.launch(enableBtIntent)
            return
        }

        binding.activityScanTooltip.visibility = View.GONE

        // The old results are cleared and the list is refreshed before the scanner starts, so
        // stale devices are not shown during the new scan.
        _bleScanData.clear()
        _bleListAdapter?.notifyDataSetChanged()
        _bleScanner.start()
    }

    /**
     * The busy dialog stays up until the connect callback returns; a non-null device opens the
     * lock screen, and null shows a failure toast.
     */
    private fun bleConnect(data: BleScanData) {

        launch {
            MainScope().launch {
                showBusyDialog("BLE Connecting", "Please wait..")
            }

            _bleScanner.connect(data) {
                device -> MainScope().launch {
                    dismissBusyDialog()
                    if (device != null) {
                        UiUtils.openLockActivity(binding.root.context, _sspEngine, device)
                    } else {
                        Toast.makeText(applicationContext, "Failed to connect to device", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    companion object {
        const val TAG = "SCAN_ACT"
        /**
         * When false, onPrepareOptionsMenu hides the UDP menu item.
         */
        const val UDP_LOCK_ENABLED = false
    }

    /**
     * Taken from the launching intent in onCreate and passed on to the scanner and to every lock
     * screen opened from here; it stays null if the extra is missing.
     */
    var _sspEngine: SSPEngine? = null
    /**
     * Reopens this same activity with SINGLE_TOP, so a tag found while the screen is visible
     * reaches onNewIntent and does not start a new instance.
     */
    private lateinit var _pendingIntent: PendingIntent

    /**
     * Its Job is a child of the activity's Job, so coroutineContext.cancelChildren in onDestroy
     * also stops scanner work.
     */
    private val _scanScope = CoroutineScope(coroutineContext + Job(coroutineContext[Job]))
    private val _bleScanner = BleScanner(_scanScope)
    /**
     * Set by the scanner's onScanStarted callback; the options menu decides between SCAN and STOP
     * from this value.
     */
    private var _bleScanning = false

    /**
     * This list is shared with the adapter and is replaced as a whole on each scan result.
     */
    val _bleScanData = ArrayList<BleScanData>()
    var _bleListAdapter: BleLockListAdapter? = null

    private var _nfcAdapter: NfcAdapter? = null

    /**
     * The engine's websocket runs in this child scope, so it can be cancelled apart from the
     * scanner.
     */
    private val _wssScope = CoroutineScope(coroutineContext + Job(coroutineContext[Job]))

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)

        val directory = applicationContext.cacheDir;
        val res = directory.deleteRecursively();
        Log.e("SYS", "clear cache: " + res);

        binding = ActivityScanBinding.inflate(layoutInflater)
        setContentView(binding.root)

        UiNotification.createChannel(binding.root.context)

        title = "Discover Lock"

        _nfcAdapter = NfcAdapter.getDefaultAdapter(applicationContext)
        if (_nfcAdapter == null) {
            Log.e(TAG, "NFC not supported")
        }

        // FLAG_MUTABLE lets the system fill in the tag extras when it dispatches a discovered tag.
        _pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_MUTABLE
        )

        try {
            // A missing extra makes the cast fail; the catch below logs this and finishes the
            // activity.
            val wrap = intent.extras?.getBinder("ssp_engine") as ObjectWrapperForBinder
            _sspEngine = wrap.data as SSPEngine

            _sspEngine?.notificationLiveData?.observe(this) {
                it.handle { notification ->
                    MainScope().launch {
                        UiNotification.show(binding.root.context, notification)
                    }
                }
            }

            _sspEngine?.popupLiveData?.observe(this) {
                it.handle { popup ->
                    MainScope().launch {
                        UiPopup.show(binding.root.context, popup)
                    }
                }
            }

            // A disconnect from the engine shows its message and closes this screen.
            _sspEngine?.disconnectLiveData?.observe(this) {
                MainScope().launch {
                    Toast.makeText(binding.root.context, it.message, Toast.LENGTH_LONG).show()
                    finish()
                }
            }

            // The websocket is opened on the IO dispatcher, inside _wssScope so that onDestroy can
            // cancel it.
            launch {
                _sspEngine?.openWebSocket(_wssScope)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Did not find SSP Engine")
            finish()
        }

        // BLE Related
        _bleListAdapter = BleLockListAdapter(this, _bleScanData)
        binding.activityScanListview.adapter = _bleListAdapter
        // The clicked position indexes straight into _bleScanData, the same list the adapter
        // shows.
        binding.activityScanListview.setOnItemClickListener { adapterView, view, i, l -> bleConnect(_bleScanData[i]) }

        // This runs after the try block, so the scanner receives null if the engine extra was
        // missing.
        _bleScanner.sspEngine = _sspEngine
        _bleScanner.onScanResult = {
            data ->
            // The list the adapter shows is only changed on the main thread.
            launch(Dispatchers.Main) {
                _bleScanData.clear()
                _bleScanData.addAll(data)
                _bleListAdapter?.notifyDataSetChanged()
            }
        }
        // The flag is set on the scanner's calling thread, while the progress bar and menu are
        // updated on the main thread; invalidateOptionsMenu makes onPrepareOptionsMenu rerun and
        // renew the title.
        _bleScanner.onScanStarted = { isScan ->
            _bleScanning = isScan
            MainScope().launch {
                binding.activityScanProgressBar.visibility = if (isScan) View.VISIBLE else View.GONE
                invalidateOptionsMenu()
            }
        }
    }

    override fun onResume() {
        // With null filters and tech lists, every tag found while this activity is in the
        // foreground is delivered to it.
        if (_nfcAdapter != null) {
            _nfcAdapter!!.enableForegroundDispatch(
                this,
                _pendingIntent,
                null,
                null
            )
        }
        super.onResume()
    }

    override fun onPause() {
        // Foreground dispatch must be turned off while the activity is paused; both expected
        // exceptions are logged and then ignored.
        if (_nfcAdapter != null) {
            try {
                _nfcAdapter!!.disableForegroundDispatch(this)
                Log.v("NFC", "disableForegroundDispatch")
            } catch (e: IllegalStateException) {
                Log.v(
                    "NFC", "Illegal State Exception disabling NFC. Assuming application is terminating."
                )
            } catch (e: UnsupportedOperationException) {
                Log.v("NFC", "FEATURE_NFC is unavailable.")
            }
        }
        super.onPause()
    }

    override fun onDestroy() {
        // A fresh MainScope is used because this activity's children are cancelled below, which
        // would stop closeWebSocket before it runs.
        MainScope().launch {
            _sspEngine?.closeWebSocket()
        }

        // The scanner and websocket scopes are cancelled before the activity's own children.
        UiUtils.cancelChildren(_scanScope)
        UiUtils.cancelChildren(_wssScope)

        coroutineContext.cancelChildren()
        super.onDestroy()
    }

    /**
     * A null intent, or an intent with no tag extra, is ignored.
     */
    private fun processIntent(intent: Intent?) {
        if (intent == null) {
            return
        }

        // check to see if this is a tag discovered event.
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        if (tag != null) {
            Log.d(TAG, "nfcTag: " + tag)
            MainScope().launch {
                // NFCInterface.discover runs in a main-thread coroutine; a Success result opens
                // the lock screen with its data, and any other result logs the error.
                val nfcResult = NFCInterface.discover(tag)

                if (nfcResult is Result.Success) {
                    MainScope().launch {
                        UiUtils.openLockActivity(binding.root.context, _sspEngine, nfcResult.data)
                    }
                } else {
                    Log.e("NFC_Board", "error : " + nfcResult.error)
                }

                // The intent is cleared afterwards, so getIntent does not hand back the same tag
                // again.
                setIntent(null) // We do not want to re-process our NFC data..
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        // Makes getIntent return the newest intent before it is processed.
        setIntent(intent)

        // Need to process NFC intent here
        processIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)

        // Returning true makes the inflated menu visible.
        menuInflater.inflate(R.menu.ble_scan_menu, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The same menu item both starts and stops the scan, depending on _bleScanning; starting
        // goes through the permission checks.
        if (item.itemId == R.id.menu_scan_stop) {
            if (!_bleScanning) {
                checkPermissionsStartScan()
            } else {
                _bleScanner.stop()
            }

            // The title shown here still comes from the old flag; it changes when onScanStarted
            // sets _bleScanning and calls invalidateOptionsMenu again.
            invalidateOptionsMenu()
        }
        if (item.itemId == R.id.menu_udp) {
            MainScope().launch {
                // A null config, such as when the dialog is dismissed, opens nothing; otherwise
                // the lock screen opens with a UdpInterface built from the config.
                val dialog = UDPLockConfigDialog { config ->
                    if (config != null) {
                        MainScope().launch {
                            UiUtils.openLockActivity(binding.root.context, _sspEngine, UdpInterface(config))
                        }
                    }
                }

                dialog.show(supportFragmentManager, "UdpLockSettingsDialog")
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Change the menu title.
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The UDP item is hidden while UDP_LOCK_ENABLED is false.
        if (UDP_LOCK_ENABLED == false) {
            menu?.findItem(R.id.menu_udp)?.isVisible = false
        }
        val item = menu?.findItem(R.id.menu_scan_stop)
        // Example: while the scanner reports scanning, the item reads STOP; after it reports it
        // has stopped, it reads SCAN.
        item?.title = if (_bleScanning) "STOP" else "SCAN"
        return super.onPrepareOptionsMenu(menu)
    }
}
