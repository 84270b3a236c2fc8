// Stand-in for a smart lock reached over UDP (a device that can't be had here): a LockDevice
// behind a UDP socket on this machine.
package com.elranix.stubs.lock

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

/** Answers each datagram to its sender; [port] 0 takes a free port. */
class UdpLock(val device: LockDevice, port: Int = 0) {
    private val socket = DatagramSocket(port, InetAddress.getLoopbackAddress())
    val port: Int get() = socket.localPort

    init {
        thread(isDaemon = true, name = "udp-lock") {
            val buffer = ByteArray(2048)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (e: Exception) {
                    break
                }
                val answer = device.handle(String(packet.data, 0, packet.length))?.encodeToByteArray() ?: continue
                socket.send(DatagramPacket(answer, answer.size, packet.socketAddress))
            }
        }
    }

    fun close() = socket.close()
}
