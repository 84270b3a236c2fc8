/*
 * Checks what LoginActivity does at start: it clears notifications posted earlier, shows the
 * version line, and when opened with an NFC tag before sign-in asks the user to sign in and scan
 * again.
 */
package com.elranix.ssp.ui.login

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import com.elranix.ssp.R
import com.elranix.ssp.data.store.LoginConfigStore
import com.elranix.ssp.support.TestSupport
import com.elranix.ssp.support.TestSupport.texts
import com.elranix.ssp.support.TestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginHousekeepingTest {

    @Test
    fun startClearsNotificationsShowsTheVersionAndAsksToSignInForAnNfcTag() {
        val context = TestSupport.context
        LoginConfigStore(context).updateDarkMode(false)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val notifications = context.getSystemService(NotificationManager::class.java)!!
        notifications.createNotificationChannel(NotificationChannel("c", "c", NotificationManager.IMPORTANCE_LOW))
        // A notification is posted beforehand on its own channel, so the zero count checked later
        // shows that start-up cleared it.
        notifications.notify(7, Notification.Builder(context, "c").setSmallIcon(R.drawable.ic_notification).build())

        // A tag with a four-byte id and no technologies, handed over under EXTRA_TAG as an NFC
        // intent carries it.
        val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(), arrayOf(), 0L)
        val intent = Intent(context, LoginActivity::class.java).putExtra(NfcAdapter.EXTRA_TAG, tag)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        waitUntil { activity.binding.username.isEnabled }

        assertEquals(0, notifications.activeNotifications.size)
        assertEquals("Version: 0.1.0", activity.binding.versionTextView.text.toString())
        // The snackbar may appear only after start-up work, so it is waited for rather than
        // checked at once.
        waitUntil(what = "snackbar") { "Please sign in, and scan tag again." in texts(activity) }
    }
}
