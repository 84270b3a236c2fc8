/*
 * Posts and withdraws system notifications on one high-importance channel, keyed by an optional
 * tag string in the incoming data. createChannel must run before show on Android O and later,
 * because every notification is built for CHANNEL_ID. show either cancels the notification for a
 * tag or builds and posts one. Tagged notifications share a companion-wide list whose index
 * becomes the notification id, and each list entry can hold a timer that cancels its notification
 * later. Untagged notifications get fresh negative ids from a shared counter, so they never
 * collide with the non-negative tagged ids.
 */
package com.elranix.ssp.ui.lock.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.os.CountDownTimer
import android.text.Html
import androidx.core.app.NotificationCompat
import com.elranix.ssp.R
import com.elranix.ssp_library.model.ui.UiNotificationData

class UiNotification {

    companion object {
        private const val CHANNEL_ID = "ssp.notification"
        private const val NAME = "SSP Notification Channel"
        private const val DESCRIPTION = "Show user notification regarding SSP application"
        private const val IMPORTANCE = NotificationManager.IMPORTANCE_HIGH

        /**
         * Next id for untagged notifications; the postfix decrement in show hands out -1, then -2,
         * and so on.
         */
        private var notificationIdNullCount: Int = -1

        /**
         * Only ever appended to, so a tag keeps the same index, and therefore the same
         * notification id, for the life of the process.
         */
        private val spawnedNotifications: ArrayList<SSPNotification> = ArrayList()

        fun createChannel(context: Context) {
            // Channels exist only from API 26; on older versions the builder posts without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(CHANNEL_ID, NAME, IMPORTANCE).apply {
                    description = DESCRIPTION
                }
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }

        fun show(context: Context, data: UiNotificationData) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // For a dismiss request, stop any pending auto-dismiss timer for the tag and cancel
            // the notification posted under its list index; an unknown or null id does nothing.
            if (data.dismiss == true) {
                data.id?.let { rfidTag ->
                    spawnedNotifications.forEach { ssp ->
                        if (ssp.rfid == rfidTag) {
                            ssp.cdTimer?.cancel()
                            ssp.cdTimer = null
                            notificationManager.cancel(spawnedNotifications.indexOf(ssp))
                        }
                    }
                }
            } else {
                val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher_round))
                    .setStyle(NotificationCompat.BigTextStyle().bigText(Html.fromHtml(data.html)))
                    .setContentTitle(data.title).apply {
                        data.subText?.let { setSubText(it) }
                        // expireOn becomes the notification timestamp and is shown as a running
                        // chronometer instead of a fixed time.
                        data.expireOn?.let {
                            setWhen(it)
                            setUsesChronometer(true)
                        }
                    }

                // Notifications with an id reuse their list index as id; others get decreasing negative ids
                val notificationId: Int = if (data.id != null) {
                    val rfid = data.id!!
                    // Search if the RFID tag has been scanned before. If yes, kill the timer
                    var targetSwapScan: SSPNotification? = null
                    spawnedNotifications.forEach { ssp ->
                        if (ssp.rfid == rfid) {
                            // Kill old timer
                            ssp.cdTimer?.cancel()
                            ssp.cdTimer = null

                            // Reuse the existing SSPNotification for this RFID tag.
                            targetSwapScan = ssp
                        }
                    }
                    // Create a new SSPNotification instance if necessary
                    if (targetSwapScan == null) {
                        // A tag seen for the first time takes the next index, e.g. the third
                        // distinct tag gets id 2.
                        targetSwapScan = SSPNotification(rfid)
                        spawnedNotifications.add(targetSwapScan!!)
                    }

                    // Having the proper SSPNotification selected, we will create a
                    // new CountDownTimer if auto dismiss is requested.
                    spawnedNotifications.indexOf(targetSwapScan!!)
                        .also {
                            // Replace CDT if exists
                            data.autoDismiss?.let { timeMs ->
                                targetSwapScan!!.cdTimer = object : CountDownTimer(timeMs, timeMs) {
                                    override fun onTick(millisUntilFinished: Long) {}

                                    override fun onFinish() {
                                        notificationManager.cancel(it)
                                    }
                                }

                                targetSwapScan!!.cdTimer?.start()
                            }
                        }
                } else {
                    // The postfix decrement yields the old value, so the first untagged
                    // notification is posted with -1.
                    notificationIdNullCount--
                }

                // Posting with an id already in use replaces that notification, so a re-scanned
                // tag updates its existing entry.
                notificationManager.notify(
                    notificationId,
                    builder.build()
                )
            }
        }

        /**
         * Per-tag record holding the tag string and its pending auto-dismiss timer, if any.
         */
        class SSPNotification(val rfid: String, var cdTimer: CountDownTimer? = null)
    }
}
