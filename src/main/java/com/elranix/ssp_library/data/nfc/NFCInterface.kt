/*
 * Bridges a lock to an ST25DV tag's fast-transfer mailbox through a polling loop. discover checks
 * the tag's product and wraps it in StFtm. open then loops on the calling coroutine, sending at
 * most one queued frame via setData per pass before each getData read, until close clears the
 * shared _initialized flag. send only appends to the synchronized queue that the loop drains.
 * Received frames and state changes reach the callbacks set through onMessageReceived and
 * onConnectionChange, so set those before open.
 */
package com.elranix.ssp_library.data.nfc

import android.nfc.Tag
import android.util.Log

import com.elranix.ssp_library.Result
import com.elranix.ssp_library.interfaces.LockInterface
import com.elranix.ssp_library.model.lock.LockConnectionState
import com.elranix.ssp_library.model.nfc.FtmActionStatus
import com.st.st25sdk.TagHelper

import java.io.IOException
import java.util.Collections
import java.util.Timer

import kotlin.concurrent.timer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class NFCInterface(private val ftm: StFtm) : LockInterface {
	private var _lockConnectionState: LockConnectionState = LockConnectionState.UNKNOWN
	/**
	 * Pending timer that reports DISCONNECTED if the tag stays away; non-null means one is running
	 * or has already fired.
	 */
	internal var _disconnectTimer: Timer? = null

	/**
	 * Only real transitions reach the listener, so repeated polls in the same state stay silent.
	 */
	private fun connectionChange(newState: LockConnectionState) {
		if (newState == _lockConnectionState) return
		_lockConnectionState = newState
		_onLockConnectionChange?.invoke(newState)
	}

	private var _initialized: Boolean = false
	/**
	 * Synchronized because send adds from one coroutine while the open loop removes from another;
	 * frames leave in FIFO order, one per pass.
	 */
	private val _txData: MutableList<ByteArray> = Collections.synchronizedList(ArrayList())
	private var _onMessageReceived: ((ByteArray) -> Unit)? = null
	private var _onLockConnectionChange: ((LockConnectionState) -> Unit)? = null

	/**
	 begin listening for tag
	 */
	override suspend fun open(): Boolean = withContext(Dispatchers.IO) {
		// Set before the board lookup so send can queue frames at once; the check below catches a
		// close that lands during getBoardInfo.
		_initialized = true

		val boardInfo = ftm.getBoardInfo()

		if (boardInfo == null) {
			Log.e(TAG, "FTM Board info not found")
			return@withContext false
		}
		Log.i(TAG, "FTM Board info found")
		Log.i(TAG, boardInfo.toString())

		if (!_initialized) {
			return@withContext _initialized
		}

		if (_txData.isNotEmpty()) {
			val data = _txData.removeAt(0)
			val err = ftm.setData(data)
			if (err != FtmActionStatus.ACTION_SUCCESSFUL) {
				Log.e(TAG, "send error $err")
			}
		}

		var result = ftm.getData()
		// The loop exits only after close, so the caller's coroutine stays busy for the whole
		// session.
		while (true) {
			when (result.actionStatus) {
				FtmActionStatus.ACTION_SUCCESSFUL, FtmActionStatus.NO_RESPONSE -> {
					connectionChange(LockConnectionState.CONNECTED)
					if (_disconnectTimer != null) {
						_disconnectTimer!!.cancel()
						_disconnectTimer = null
					}
					val data = result.data
					if (data != null) {
						// A one-byte reply is a status: AGAIN (0x01) is swallowed, and every
						// one-byte reply pauses POLL_RATE ms. Longer frames are delivered only
						// when their first byte is OK (0x00), and others are dropped.
						if (data.size == 1) {
							if (data[0] != NFC_RESULT_AGAIN) {
								_onMessageReceived?.invoke(data)
							}
							delay(POLL_RATE)
						} else if (data[0] == NFC_RESULT_OK) {
							_onMessageReceived?.invoke(data)
						}
					}
				}
				FtmActionStatus.TAG_NOT_IN_THE_FIELD -> {
					if (_disconnectTimer == null) {
						// Fires 5000 ms after the tag leaves, then cancels itself; the field stays
						// set, so no new timer starts until a successful read clears it.
						_disconnectTimer = timer(initialDelay = 5000, period = 1000) {
							connectionChange(LockConnectionState.DISCONNECTED)
							_disconnectTimer?.cancel()
						}
					}
					// TAG_NOT_IN_FIELD is reported at once, DISCONNECTED only once the timer
					// fires.
					connectionChange(LockConnectionState.TAG_NOT_IN_FIELD)
					delay(POLL_RATE)
				}
				else -> { }
			}

			if (!_initialized) {
				return@withContext _initialized
			}

			if (_txData.isNotEmpty()) {
				val data = _txData.removeAt(0)

				val err = ftm.setData(data)
				if (err != FtmActionStatus.ACTION_SUCCESSFUL) {
					Log.e(TAG, "send error $err")
				}
			}

			result = ftm.getData()
		}
		false
	}

	/**
	 stop sending RF field, disconnect tag
	 */
	override suspend fun close(): Boolean {
		// The open loop sees this at its next pass and returns false; later sends are rejected.
		_initialized = false

		ftm.close()

		return true
	}

	/**
	 Queue data to send over NFC
	 @param txData: data to send
	 @return false if the interface is not open, true if the data was queued
	 */
	override suspend fun send(txData: ByteArray): Boolean = withContext(Dispatchers.IO) {
		if (!_initialized) {
			return@withContext false
		}

		_txData.add(txData)
		return@withContext true
	}

	/**
	 receive data over NFC
	 @param callback: called with the received data
	 */
	override fun onMessageReceived(callback: (ByteArray) -> Unit) {
		_onMessageReceived = callback
	}

	override fun onConnectionChange(callback: (LockConnectionState) -> Unit) {
		_onLockConnectionChange = callback
	}

	companion object {
		const val TAG = "NFC_IF"
		const val POLL_RATE = 100L // ms

		const val NFC_RESULT_OK: Byte = 0x00
		const val NFC_RESULT_AGAIN: Byte = 0x01

		/**
		 Create an NFC interface for a discovered tag
		 @param nfcTag: tag
		 @return the interface or an error
		 */
		suspend fun discover(nfcTag: Tag): Result<NFCInterface> = withContext(Dispatchers.IO) {
			val result = StTagDiscovery.discover(nfcTag)

			// A discovery error wins over any tag in the result.
			if (result.e != null) {
				Log.e(TAG, "discover error: ${result.e}")
				return@withContext Result.Error(IOException(result.e.toString()))
			}

			val tag = result.nfcTag
			return@withContext if (tag != null) {

				when (result.productId) {
					// Only ST25DV04K I/J tags are accepted, which is what makes StFtm's ST25DVTag cast
					// hold.
					TagHelper.ProductID.PRODUCT_ST_ST25DV04K_I, TagHelper.ProductID.PRODUCT_ST_ST25DV04K_J -> Result.Success(NFCInterface(StFtm(tag)))
					else -> { Result.Error(IOException("incorrect tag")) }
				}
			} else {
				Result.Error(IOException("unknown error"))
			}
		}
	}
}
