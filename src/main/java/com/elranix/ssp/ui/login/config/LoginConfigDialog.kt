/*
 * Lets the user edit the server address, port and dark-mode flag in an alert dialog and hands the
 * outcome to a callback. onCreateDialog builds the dialog and the view binding. onStart runs after
 * the dialog is shown: it fills the fields from the current config, wires the buttons, and
 * connects the text fields to a LoginConfigViewModel whose state enables Update. The callback
 * receives either the new config or an error when the user presses Cancel. The binding is dropped
 * when the view is destroyed.
 */
package com.elranix.ssp.ui.login.config

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elranix.ssp.R
import com.elranix.ssp.data.model.LoginConfigData
import com.elranix.ssp.databinding.DialogServerSettingsBinding
import com.elranix.ssp.ui.afterTextChanged
import com.elranix.ssp_library.Result
import java.io.IOException
import androidx.fragment.app.DialogFragment

class LoginConfigDialog(
    private val currentConfig: LoginConfigData? = null,
    private val listener: (Result<LoginConfigData>) -> Unit = {}): DialogFragment() {

    private lateinit var _builder: AlertDialog.Builder
    private lateinit var _dialog: AlertDialog
    private lateinit var _viewModel: LoginConfigViewModel
    private var _restored = false

    private var _binding: DialogServerSettingsBinding? = null
    private val binding get() = _binding!!


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The dialog window takes 85% of the screen width, e.g. 918 px on a 1080 px wide screen.
        val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
        dialog!!.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog!!.window?.setBackgroundDrawableResource(R.drawable.round_corner)
        return binding.root
    }

    override fun onStart() {
        // The alert's buttons exist only once super.onStart has shown the dialog, so every
        // getButton call must come after it.
        super.onStart()
        // A dialog that the framework restored has lost its caller's listener, so it closes.
        if (_restored) return dismiss()
        // Set up once: a dialog that comes back to the foreground keeps its fields as edited.
        if (::_viewModel.isInitialized) return

        if (currentConfig != null) {
            binding.address.text = Editable.Factory.getInstance().newEditable(currentConfig.address)
            binding.port.text = Editable.Factory.getInstance().newEditable(currentConfig.port.toString())
            binding.switchDarkMode.isChecked = currentConfig.darkModeEnabled
        }

        // The buttons were built with null listeners; replacing their click listeners here stops
        // the default auto-close, so each handler reports to the callback before dismissing.
        _dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
            listener(Result.Error(IOException("User cancelled request")))
            _dialog.dismiss()
        }

        val positiveBtn = _dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveBtn.setOnClickListener {
            val address = binding.address.text.toString()
            // Blank or non-numeric port text becomes 0, which the view model rejects as a port.
            val port = binding.port.text.toString().toIntOrNull() ?: 0
            val darkModeEnabled = binding.switchDarkMode.isChecked

            val newConfig = LoginConfigData(
                address = if (address.startsWith("http://") || address.startsWith("https://")) address else "http://$address",
                port = port,
                darkModeEnabled = darkModeEnabled
            )

            listener(Result.Success(newConfig))
            _dialog.dismiss()
        }

        _viewModel = LoginConfigViewModel()
        _viewModel.configFormState.observe(this) {
            if (it == null) {
                return@observe
            }

            // Each state carries at most one error, so the field messages follow the view model's
            // check order.
            positiveBtn.isEnabled = it.isDataValid

            if (it.addressError != null) {
                binding.address.error = getString(it.addressError)
            }

            if (it.portError != null) {
                binding.port.error = getString(it.portError)
            }
        }

        binding.address.afterTextChanged {
            updateViewModel()
        }

        binding.port.afterTextChanged {
            updateViewModel()
        }
        // Update is enabled only once the fields as shown are valid.
        updateViewModel()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A non-null saved state marks a dialog the framework recreated, which onStart then
        // closes.
        _restored = savedInstanceState != null
        _binding = DialogServerSettingsBinding.inflate(layoutInflater)
        _builder = AlertDialog.Builder(context)
        _builder.setCancelable(false)
        _builder.setView(_binding?.root)
        _builder.setPositiveButton("Update", null)
        _builder.setNegativeButton("Cancel", null)

        _dialog = _builder.create()
        return _dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is released with the view, so it must not be read after this point.
        _binding = null
    }

    private fun updateViewModel() {
        // Parses the port the same way as the Update handler, so blank or non-numeric text counts
        // as 0.
        val port = binding.port.text.toString().toIntOrNull() ?: 0
        _viewModel.configDataChanged(binding.address.text.toString(), port)
    }
}
