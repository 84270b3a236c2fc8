/*
 * Scans for BLE advertisements whose service data carries an RFID, keeps one entry per RFID and
 * reports them through callbacks, then connects to a chosen one. start collects for 10 seconds in
 * scanScope, optionally fills lock info through sspEngine, and ends by calling stop, which cancels
 * the scope's coroutines and reports false. connect stops a running scan before it launches the
 * connection.
 */
package com.elranix.ssp_library.data.ble

import android.bluetooth.le.ScanSettings
import android.util.Log
import com.juul.kable.Advertisement
import com.juul.kable.Phy
import com.juul.kable.Scanner
import com.juul.kable.Transport
import com.juul.kable.peripheral
import com.elranix.ssp_library.Result
import com.elranix.ssp_library.SSPEngine
import com.elranix.ssp_library.model.ble.BleScanData
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion

class BleScanner(private val scanScope: CoroutineScope) {

  companion object {
    const val TAG = "BLE_SCAN"

    /**
     * If the scope's context has no Job, nothing is cancelled.
     */
    private fun CoroutineScope.cancelChildren(cause: CancellationException? = null) =
      coroutineContext[Job]?.cancelChildren(cause)

    /**
     * Reads the RFID from service data that starts with 0x55: the bytes from index 7 on as hex,
     * without leading zeros.
     */
    fun Advertisement.getRfid(): String? {
        // Only the first service whose data starts with 0x55 is used, and null means none matched.
        uuids.forEach {
            serviceData(it)?.let { data ->
                if (data[0] == 0x55.toByte()) {
                    var rfid = ""
                    for (i in 7 until data.size) {
                        // For example, bytes 7 to 9 of 0x00, 0x1A and 0x2B give "001A2B", which
                        // trimming turns into "1A2B".
                        val hexValue = String.format("%02X", data[i])
                        rfid += hexValue
                    }
                    rfid = rfid.trimStart('0')
                    return rfid
                }
            }
        }
        return null
    }
  }

  private val scanner = Scanner {
    scanSettings = ScanSettings.Builder()
      .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
      .build()
  }
  /**
   * Keyed by RFID as upper-case hex and cleared at each start, so results don't carry over between
   * scans.
   */
  private val _discoveredDevices = HashMap<String, BleScanData>()
  var sspEngine: SSPEngine? = null
  var onScanResult: ((devices: MutableList<BleScanData>) -> Unit)? = null
  var onScanStarted: ((scanStarted: Boolean) -> Unit)? = null

  private var scanning = false

  /**
   * Starts an asynchronous scanning operation that stops after 10 seconds.
   */
  fun start(): Job =
    scanScope.launch {
      _discoveredDevices.clear()

      // withTimeoutOrNull returns null instead of throwing after 10 s, so the code below still
      // reaches stop().
      withTimeoutOrNull(10_000L) {
        Log.e(TAG, "start scan")
        scanning = true
        onScanStarted?.invoke(true)
        scanner.advertisements
          .catch { Log.e(TAG, "failed: $it") }
          .onCompletion { Log.e(TAG, "done") }
          .collect { advertisement ->
            advertisement.getRfid()?.let {
              if (_discoveredDevices.keys.contains(it) == false) {
                val bleScanData = BleScanData(it, advertisement)
                sspEngine?.apply {
                  // identify gets a one-element list, so only the first result item is read.
                  val result = this.identify(mutableListOf(it))

                  if (result is Result.Success) {
                    bleScanData.apply {
                      lockInfo = result.data[0]
                    }
                  }
                }

                _discoveredDevices[it.uppercase()] = bleScanData
                // The callback gets a new list of every device found so far, not just the new one.
                onScanResult?.invoke(_discoveredDevices.values.toMutableList())
              } else {
                // A known device only gets its latest advertisement, which connect later uses, and
                // no callback fires.
                _discoveredDevices[it.uppercase()]?.apply { this.advertisement = advertisement }
              }
            }
          }
      }

      stop()
    }

  /** Cancels scanning. */
  fun stop() {
    // This cancels every coroutine in scanScope, not only the scan job.
    scanScope.cancelChildren()
    scanning = false
    onScanStarted?.invoke(false)
  }

  suspend fun connect(bleScanData: BleScanData, connected: (connectedBleInterface: BleInterface?) -> Unit) {
    // stop runs before the connection coroutine is launched, so its cancel does not reach that
    // coroutine.
    if(scanning)
      stop()

      scanScope.launch {
          val device = peripheral(bleScanData.advertisement){
            transport = Transport.Le
            phy = Phy.Le1M
          }

          try{
            device.connect()
            connected(BleInterface(device))
          }
          catch (e: Exception){
            e.printStackTrace()
            connected(null)
          }

      }


  }
}
