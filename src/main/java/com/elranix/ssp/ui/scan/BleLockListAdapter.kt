/*
 * Feeds a list view with one row per BLE scan result, reusing recycled row views and showing each
 * lock's description, or its uppercased RFID when no description is known.
 */
package com.elranix.ssp.ui.scan

import android.content.Context
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.elranix.ssp.databinding.RowBleDeviceBinding
import com.elranix.ssp_library.model.ble.BleScanData

class BleLockListAdapter(
    private val context: Context,
    private val scanData: List<BleScanData>
) : BaseAdapter() {
    override fun getCount(): Int {
        return scanData.count()
    }

    override fun getItem(position: Int): BleScanData {
        return scanData[position]
    }

    /**
     * The id is simply the row position, so it follows the order of scanData rather than any
     * device identity.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is rebound rather than inflated again; inflating with attachToRoot false
        // leaves attaching the row to the list.
        val binding = if (convertView != null) {
            RowBleDeviceBinding.bind(convertView)
        } else {
            RowBleDeviceBinding.inflate(LayoutInflater.from(context), parent, false)
        }
        val data = getItem(position)
        binding.textView.text = Editable.Factory.getInstance()
            .newEditable(
                if (data.lockInfo?.description != null)
                    data.lockInfo?.description.toString()
                else "RFID ${data.rfId.uppercase()}"
            )
        return binding.root
    }

}
