/*
 * Holds screen helpers: opening the lock screen, building a busy dialog and cancelling a scope's
 * child coroutines. openLockActivity puts the engine and lock interface into the intent extras
 * inside binder wrappers. It suspends so background coroutines can call it, and switches to Main
 * only to start the activity.
 */
package com.elranix.ssp.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.elranix.ssp.R
import com.elranix.ssp.data.ObjectWrapperForBinder
import com.elranix.ssp.ui.lock.LockActivity
import com.elranix.ssp_library.SSPEngine
import com.elranix.ssp_library.interfaces.LockInterface
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.withContext

class UiUtils {
    companion object {
        suspend fun openLockActivity(
            context: Context,
            sspEngine: SSPEngine?,
            lockInterface: LockInterface,
        ) {
            val deviceIntent = Intent(context, LockActivity::class.java)
            val bundle = Bundle()
            // The key strings are the only link to whatever reads these extras, so both sides must
            // be changed together.
            bundle.putBinder("ssp_engine", ObjectWrapperForBinder(sspEngine))
            bundle.putBinder("lock_interface", ObjectWrapperForBinder(lockInterface))
            deviceIntent.putExtras(bundle)
            withContext(Dispatchers.Main) {
                context.startActivity(deviceIntent)
            }
        }

        /**
         * Returns the builder rather than a shown dialog; the caller must show it and keep the
         * result to dismiss it, since setCancelable(false) blocks back-press dismissal.
         */
        fun showBusyDialog(context: Context, title: String?, message: String?): AlertDialog.Builder {
            val builder = AlertDialog.Builder(context)
            builder.setCancelable(false)
            builder.setTitle(title)
            builder.setMessage(message)
            val progressBar = ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal)
            progressBar.isIndeterminate = true
            progressBar.indeterminateTintList = ColorStateList.valueOf(ContextCompat.getColor(context,R.color.smartlock_red))
            progressBar.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            builder.setView(progressBar)
            return builder
        }

        /**
         * Cancels only the children, so the scope's own Job stays active and can launch new work;
         * returns null when the scope's context has no Job.
         */
        fun cancelChildren(scope: CoroutineScope, cause: CancellationException? = null): Unit? =
            scope.coroutineContext[Job]?.cancelChildren(cause)

    }
}
