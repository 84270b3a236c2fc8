// Starts the stand-ins on this machine: the lock-service server and a UDP lock.
package com.elranix.stubs

import com.elranix.stubs.lock.LockDevice
import com.elranix.stubs.lock.UdpLock
import com.elranix.stubs.server.LockServiceServer
import com.elranix.stubs.server.ServerData

/** Ports from the settings ssp.server.port (8080) and ssp.lock.port (20000); the lock's RFID from ssp.lock.rfid. */
fun main() {
    val server = LockServiceServer(ServerData.load(), Integer.getInteger("ssp.server.port", 8080)).start()
    val lock = UdpLock(LockDevice(System.getProperty("ssp.lock.rfid", "A1B2C3")), Integer.getInteger("ssp.lock.port", 20000))
    println("lock-service server stand-in on http://127.0.0.1:${server.port}")
    println("UDP lock stand-in ${lock.device.rfId} on 127.0.0.1:${lock.port}")
    Thread.currentThread().join()
}
