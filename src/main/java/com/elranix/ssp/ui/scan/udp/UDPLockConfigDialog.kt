/*
 * Shows a modal dialog for editing the host and port of a UDP lock, stored in private shared
 * preferences with defaults when unset. onCreateDialog builds the dialog and binding, onCreateView
 * sizes the window, and onStart fills the fields from stored values and installs the button
 * handlers. Connect validates the input, saves it and passes it to the callback, while Cancel
 * passes null. The companion functions read and write the same preferences for other callers.
 */
package com.elranix.ssp.ui.scan.udp

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.edit
import androidx.fragment.app.DialogFragment

import com.elranix.ssp.R
import com.elranix.ssp.data.model.UDPLockConfig
import com.elranix.ssp.databinding.DialogUdpLockBinding

class UDPLockConfigDialog(private val callback: (UDPLockConfig?) -> Unit = {}) : DialogFragment() {

    // Set in onCreateDialog; the binding getter throws if it is read before then.
    private var _binding: DialogUdpLockBinding? = null
    private lateinit var _dialog: AlertDialog
    // True when the dialog is being recreated from saved state; onStart checks it.
    private var _restored = false

    private val binding get() = _binding!!

    companion object {
        private const val PREFS_FILE_NAME = "UDPLockConfig"
        private const val PREF_UDP_ADDRESS = "udpLock.address"
        private const val PREF_UDP_PORT = "udpLock.port"
        private const val DEFAULT_ADDRESS = "10.0.2.2"
        private const val DEFAULT_PORT = 20000
        /**
         * Missing keys, or a stored null address, fall back to the defaults.
         */
        fun getConfig(context: Context): UDPLockConfig {
            val preferences = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE)
            return UDPLockConfig(
                host = preferences.getString(PREF_UDP_ADDRESS, DEFAULT_ADDRESS)
                    ?: DEFAULT_ADDRESS,
                port = preferences.getInt(PREF_UDP_PORT, DEFAULT_PORT)
            )
        }

        /**
         * The KTX edit block applies both values together once the block finishes.
         */
        fun updateConfig(context: Context, config: UDPLockConfig) {
            context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE).edit {
                putString(PREF_UDP_ADDRESS, config.host)
                putInt(PREF_UDP_PORT, config.port)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Width is 85% of the screen, so a 1080 px wide screen gives 918 px, and height follows
        // the content.
        val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog!!.window?.setLayout(width, height)
        dialog!!.window?.setBackgroundDrawableResource(R.drawable.round_corner)
        return binding.root
    }

    // Accepts ports 0 to 65535 and hosts of at least three characters, so "a.b" passes and "ab"
    // fails.
    private fun checkConfig(host: String, port: Int): Boolean {
        if(port>65535 || port < 0) return false
        return !(host.length < 3)
    }

    override fun onStart() {
        super.onStart()
        // A dialog that the framework restored has lost its caller's callback, so it closes.
        if (_restored) return dismiss()
        val config = getConfig(binding.root.context)
        binding.edittextHost.text = Editable.Factory.getInstance().newEditable(config.host)
        binding.edittextPort.text =
            Editable.Factory.getInstance().newEditable(config.port.toString())

        (_dialog.getButton(AlertDialog.BUTTON_POSITIVE)).setOnClickListener {
            val host = binding.edittextHost.text.toString()
            // A non-numeric port is treated as invalid so it is rejected below
            val port = binding.edittextPort.text.toString().toIntOrNull() ?: -1
            if(checkConfig(host, port)){
                val config = UDPLockConfig(host, port)
                updateConfig(binding.root.context, config)
                callback(config)
                _dialog.dismiss()}
            else {
                Toast.makeText(binding.root.context,"Incorrect settings",Toast.LENGTH_LONG).show()
            }
        }
        (_dialog.getButton(AlertDialog.BUTTON_NEGATIVE)).setOnClickListener {
            _dialog.dismiss()
            callback(null)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _restored = savedInstanceState != null
        _binding = DialogUdpLockBinding.inflate(layoutInflater)
        val builder = AlertDialog.Builder(context)
        // Back press and outside touches cannot close it, so it closes only through the buttons,
        // which both invoke the callback. The fragment's own flag is the one the dialog gets.
        builder.setCancelable(false)
        isCancelable = false
        builder.setTitle(resources.getString(R.string.dialog_udp_lock_title))
        builder.setView(_binding?.root)
        // A null listener here lets onStart install its own handler.
        builder.setPositiveButton("Connect", null)
        builder.setNegativeButton("Cancel", null)
        _dialog = builder.create()
        _dialog.setCanceledOnTouchOutside(false)
        return _dialog
    }


}
