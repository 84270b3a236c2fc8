/*
 * Runs one lock session through an engine and a lock interface, both passed in the launching
 * intent as binder wrappers. onCreate wires five command buttons to accessLock, subscribes to the
 * engine's live data streams, then calls connect. A successful connect returns action names, and
 * updateActions reveals the matching buttons. The shared flags _lockBusy and _lockInRange are read
 * by both busy updates and connection-state updates, so buttons are enabled only while the lock is
 * in range and not busy. A disconnect, a failed connect or a missing extra finishes the activity,
 * and onDestroy asks the engine to close the lock and cancels pending coroutines.
 */
package com.elranix.ssp.ui.lock

import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.elranix.ssp.R
import com.elranix.ssp.data.ObjectWrapperForBinder
import com.elranix.ssp.databinding.ActivityLockBinding
import com.elranix.ssp.ui.UiUtils
import com.elranix.ssp.ui.lock.ui.UiNotification
import com.elranix.ssp.ui.lock.ui.UiPopup
import com.elranix.ssp_library.Result
import com.elranix.ssp_library.SSPEngine
import com.elranix.ssp_library.data.lock.Lock
import com.elranix.ssp_library.interfaces.LockInterface
import com.elranix.ssp_library.model.SSPCommand
import com.elranix.ssp_library.model.lock.LockConnectionState
import com.elranix.ssp_library.model.ui.UiLockData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Delegating to MainScope makes the activity its own coroutine scope, so the bare launch calls
 * below run on the main dispatcher.
 */
class LockActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    lateinit var binding: ActivityLockBinding
    private var _sspEngine: SSPEngine? = null
    /**
     * Last busy flag reported by the engine, kept so that a later CONNECTED state restores the
     * right enabled state.
     */
    var _lockBusy = false
    /**
     * Starts true; TAG_NOT_IN_FIELD sets it false and CONNECTED sets it back to true.
     */
    var _lockInRange = true
    // Child scope of the activity scope, used by the engine while connecting
    private val _connectScope = CoroutineScope(this.coroutineContext + Job(this.coroutineContext[Job]))

    /**
     * A null message is dropped without any feedback.
     */
    private fun showError(errorString: String?) {
        if( errorString != null)
            Snackbar.make(binding.root, errorString, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Toggles all five buttons together, whether or not they are currently visible.
     */
    fun enableButtons( enabled: Boolean ) {
        binding.lockActivityButtonLock.isEnabled = enabled
        binding.lockActivityButtonUnlock.isEnabled = enabled
        binding.lockActivityButtonDuress.isEnabled = enabled
        binding.lockActivityButtonActivate.isEnabled = enabled
        binding.lockActivityButtonDeactivate.isEnabled = enabled
    }

    /**
     * INVISIBLE, not GONE, so hidden buttons still keep their layout space.
     */
    private fun clearActions() {
        binding.lockActivityButtonUnlock.visibility = View.INVISIBLE
        binding.lockActivityButtonLock.visibility = View.INVISIBLE
        binding.lockActivityButtonDuress.visibility = View.INVISIBLE
        binding.lockActivityButtonActivate.visibility = View.INVISIBLE
        binding.lockActivityButtonDeactivate.visibility = View.INVISIBLE
    }

    /**
     * Only reveals buttons and never hides any, so it relies on clearActions having run first.
     * Unknown names are ignored. For example, ["lock", "unlock"] leaves duress, activate and
     * deactivate hidden.
     */
    fun updateActions(actions: List<String>) {
        actions.forEach {
            when (it) {
                "unlock" -> binding.lockActivityButtonUnlock.visibility = View.VISIBLE
                "lock" -> binding.lockActivityButtonLock.visibility = View.VISIBLE
                "duress" -> binding.lockActivityButtonDuress.visibility = View.VISIBLE
                "activate" -> binding.lockActivityButtonActivate.visibility = View.VISIBLE
                "deactivate" -> binding.lockActivityButtonDeactivate.visibility = View.VISIBLE
                else -> {
                }
            }
        }
    }

    /**
     * Every field of lockData is optional, and a null field leaves that part of the screen
     * unchanged.
     */
    fun updateLock(lockData: UiLockData) {
        lockData.busy?.let {
            _lockBusy = it
            // For example, busy=false while out of range keeps the buttons disabled, while
            // busy=false in range enables them.
            if (_lockInRange) enableButtons(!_lockBusy) else enableButtons(false)
            binding.keyActivityProgressBar.visibility = if (!it) View.INVISIBLE else View.VISIBLE
        }

        lockData.message?.let {
            binding.keyActivityTextViewProgressName.setText(Editable.Factory.getInstance().newEditable(it))
        }

        // "locking" and "unlocking" share the halfway image, and any unrecognised state string
        // leaves the current image in place.
        lockData.state?.let {
            launch {
                val resource = when (it) {
                    "locking" -> R.drawable.lock_halfway
                    "locked" -> R.drawable.lock_closed
                    "unlocking" -> R.drawable.lock_halfway
                    "unlocked" -> R.drawable.lock_open
                    "unknown" -> R.drawable.lock_unknown
                    else -> null
                }
                resource?.let { binding.keyActivityImageViewLock.setImageResource(it) }
            }
        }
    }

    private fun accessLock(command: SSPCommand) {
        launch {
            // With no engine the result is null rather than an Error, so the tap does nothing
            // visible.
            val result = _sspEngine?.accessLock(command)
            if (result is Result.Error) showError(result.error)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.e(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        binding = ActivityLockBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = ""

        // Buttons stay hidden until connect reports which actions are allowed.
        clearActions()
        binding.lockActivityButtonUnlock.setOnClickListener { accessLock(SSPCommand.UNLOCK) }
        binding.lockActivityButtonLock.setOnClickListener { accessLock(SSPCommand.LOCK) }
        binding.lockActivityButtonDuress.setOnClickListener { accessLock(SSPCommand.DURESS) }
        binding.lockActivityButtonActivate.setOnClickListener { accessLock(SSPCommand.ACTIVATE) }
        binding.lockActivityButtonDeactivate.setOnClickListener { accessLock(SSPCommand.DEACTIVATE) }

        try {
            // A missing extra or an object of the wrong type makes this cast throw, which sends
            // control to the catch block below.
            _sspEngine = (intent.extras?.getBinder("ssp_engine") as ObjectWrapperForBinder).data as SSPEngine

            // Each observer is bound to this activity's lifecycle, and UI work is pushed into a
            // coroutine on the activity scope.
            _sspEngine?.disconnectLiveData?.observe(this) { launch { finish() } }
            _sspEngine?.lockLiveData?.observe(this) { it?.handle { data -> launch { updateLock(data) } } }
            _sspEngine?.notificationLiveData?.observe(this) { it.handle { _notification -> launch { UiNotification.show(binding.root.context, _notification) } } }
            _sspEngine?.popupLiveData?.observe(this) { it.handle { _popup -> launch { UiPopup.show(binding.root.context, _popup) } } }
            // CONNECTED re-enables buttons according to the busy flag, TAG_NOT_IN_FIELD shows the
            // banner and disables them, DISCONNECTED shows a toast and finishes, and any other
            // state is ignored.
            _sspEngine?.lockConnectionLiveData?.observe(this) { it.handle { state ->
                when( state ) {
                    LockConnectionState.CONNECTED -> {
                        _lockInRange = true
                        launch {
                            binding.keyActivityTextViewBanner.visibility = View.GONE
                            enableButtons(! _lockBusy)
                        }
                    }
                    LockConnectionState.TAG_NOT_IN_FIELD -> {
                        _lockInRange = false
                        launch {
                            binding.keyActivityTextViewBanner.visibility = View.VISIBLE
                            enableButtons(false)
                        }
                    }
                    LockConnectionState.DISCONNECTED -> {
                        launch {
                            Toast.makeText(applicationContext,"Lock Disconnected",Toast.LENGTH_LONG).show()
                            finish()
                        }
                    }
                    else -> {
                    }
                }
            }}

            val lockInterface = (intent.extras?.getBinder("lock_interface") as ObjectWrapperForBinder).data as LockInterface
            launch {
                // The engine receives _connectScope for its own work. The title callback launches
                // in a fresh MainScope, so that update is not cancelled along with the activity's
                // children.
                val result = _sspEngine?.connect(Lock(lockInterface), _connectScope) {
                    it?.let {
                        MainScope().launch {
                            title = it
                        }
                    }
                }

                // The result is null only when no engine was obtained, and that case does nothing.
                when (result) {
                    is Result.Success -> {
                        Log.e(TAG, "User have the following actions: " + result.data)
                        launch { updateActions(result.data) }
                    }
                    is Result.Error -> {
                        Toast.makeText(applicationContext, result.error, Toast.LENGTH_LONG).show()
                        finish()
                    }
                    null -> {}
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(binding.root.context, "Unable to find Lock Interface", Toast.LENGTH_LONG).show()
            Log.e(TAG, "Did not find rest IF")
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A new MainScope is used because anything launched in the activity scope would be
        // cancelled by the next line before it ran.
        MainScope().launch { _sspEngine?.closeLock() }
        // _connectScope's Job was created as a child of this Job, so this call already reaches it
        // as well.
        coroutineContext.cancelChildren()
        UiUtils.cancelChildren(_connectScope)
    }

    companion object {
        const val TAG = "Lock"
    }
}
