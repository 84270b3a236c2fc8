// Stand-in for a BLE lock (a device that can't be had here): it advertises its RFID and serves the
// lock characteristic with the shared LockDevice logic. It sits where Android meets the radio,
// in Robolectric's Bluetooth shadows: the scanner's callbacks, the GATT connection, the
// characteristic writes and the notifications.
package com.elranix.stubs.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.elranix.stubs.lock.LockDevice
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

/** A lock at [address]; [connectable] false makes it refuse connections. */
class BleLock(val device: LockDevice, address: String, var connectable: Boolean = true) {
    val bluetoothDevice: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val request = ByteArrayOutputStream()

    init {
        shadowOf(bluetoothDevice).setGattConnectionInterceptor { gatt -> connected(gatt) }
    }

    /** One advertisement to each running scan: service B000h, its data [kind] (55h for a lock), six bytes, then the RFID. */
    fun advertise(kind: Byte = 0x55) {
        val rfid = device.rfId.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val serviceData = byteArrayOf(kind, 0, 0, 0, 0, 0, 0) + rfid
        val record = byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0x00, 0xB0.toByte()) +
            byteArrayOf((3 + serviceData.size).toByte(), 0x16, 0x00, 0xB0.toByte()) + serviceData
        // The signal strength is fixed at -50 and the timestamp comes from the host's clock, where
        // a real scan result carries what the radio measured.
        val result = ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(record), -50, System.nanoTime())
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        shadowOf(scanner).scanCallbacks.toList().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    private fun connected(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        val characteristic = BluetoothGattCharacteristic(
            CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        ).apply { addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)) }
        shadow.addDiscoverableService(BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(characteristic) })
        shadow.allowCharacteristicNotification(characteristic)
        // The lock reads what the app writes, then the app's callback hears of the write.
        shadow.setGattCallback(object : ForwardingGattCallback(app) {
            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val written = shadow.latestWrittenBytes
                super.onCharacteristicWrite(gatt, c, status)
                // At the default ATT MTU a write carries at most 20 bytes; a longer one is lost.
                if (written.size <= MAX_PACKET) received(written)?.let { answer -> notify(gatt, app, c, answer) }
            }
        })
        // Connected through the shadow, so that the app's disconnect() is answered as a GATT's is.
        thread {
            Thread.sleep(50)
            if (connectable) shadow.notifyConnection(gatt.device.address)
            else app.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED)
        }
    }

    /** Collects written packets into one request; returns the lock's answer once it is whole. */
    @Synchronized
    private fun received(packet: ByteArray): ByteArray? {
        request.write(packet)
        val text = request.toString(Charsets.UTF_8.name())
        if (text.count { it == '{' } != text.count { it == '}' }) return null
        request.reset()
        return device.handle(text)?.encodeToByteArray()
    }

    /** The answer goes out as notifications of at most 20 bytes. */
    private fun notify(gatt: BluetoothGatt, app: BluetoothGattCallback, c: BluetoothGattCharacteristic, answer: ByteArray) =
        thread {
            // Notifications reach the app's callback whether or not the app enabled them through
            // the CCCD; on real hardware none arrive until that descriptor is written.
            answer.toList().chunked(MAX_PACKET).forEach { app.onCharacteristicChanged(gatt, c, it.toByteArray()) }
        }

    companion object {
        const val MAX_PACKET = 20
        val SERVICE: UUID = UUID.fromString("0000B000-0000-1000-8000-00805F9B34FB")
        val CHARACTERISTIC: UUID = UUID.fromString("0000B001-0000-1000-8000-00805F9B34FB")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    }
}

/** Hands every GATT event on to [app]. */
open class ForwardingGattCallback(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
    override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = app.onCharacteristicWrite(gatt, c, status)
    override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) = app.onCharacteristicRead(gatt, c, value, status)
    override fun onCharacteristicChanged(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) = app.onCharacteristicChanged(gatt, c, value)
    override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(gatt, d, status)
    override fun onDescriptorRead(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int, value: ByteArray) = app.onDescriptorRead(gatt, d, status, value)
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, rssi, status)
    override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) = app.onPhyUpdate(gatt, txPhy, rxPhy, status)
    override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) = app.onPhyRead(gatt, txPhy, rxPhy, status)
    override fun onServiceChanged(gatt: BluetoothGatt) = app.onServiceChanged(gatt)
}
