/*
 * Runs the app end to end under Robolectric against a local LockServiceServer. The server is
 * started first, so the stored server setting already points at it when LoginActivity is built,
 * and it is stopped in finally even when a step fails.
 */
package com.elranix.ssp

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import com.elranix.ssp.support.TestSupport
import com.elranix.ssp.support.TestSupport.texts
import com.elranix.ssp.support.TestSupport.waitUntil
import com.elranix.ssp.ui.login.LoginActivity
import com.elranix.ssp.ui.scan.ScanActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The program's start under Robolectric (the Android host here), run by the README's start
 * command: brings up the lock-service server stand-in, points the app's server setting at it,
 * launches LoginActivity, signs in (settings ssp.username and ssp.password) and opens the scan
 * screen, printing what each screen shows and writing screenshots to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    private fun show(activity: Activity, name: String) {
        println("== $name: ${activity.title}")
        texts(activity).forEach { println("   $it") }
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; draw() renders the whole window into
        // it, and the PNG goes under target/screens, whose folders are created first.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   (screenshot: $file)")
    }

    @Test
    fun start() {
        val server = TestSupport.startServer()
        println("lock-service server stand-in on http://127.0.0.1:${server.port}")
        try {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            // An enabled username field is taken as the sign that the login screen is ready for
            // input.
            waitUntil { login.binding.username.isEnabled }
            show(login, "login")

            login.binding.username.setText(System.getProperty("ssp.username", "alice"))
            login.binding.password.setText(System.getProperty("ssp.password", "secret123"))
            login.binding.login.performClick()
            // Sign-in ends either with a started activity or with a shown text containing
            // "invalid" in any case or "unavailable" as written; peek leaves the intent in place
            // for the next line.
            waitUntil(what = "sign in") {
                shadowOf(login).peekNextStartedActivity() != null || texts(login).any { it.contains("invalid", true) || it.contains("unavailable") }
            }
            // nextStartedActivity takes the intent; when none was started, a login-failed
            // screenshot is saved and the test ends there.
            val intent = shadowOf(login).nextStartedActivity ?: return show(login, "login-failed")

            // The scan screen is built from LoginActivity's own intent, so it receives the engine
            // that sign-in produced.
            val scan = Robolectric.buildActivity(ScanActivity::class.java, intent).setup().get()
            waitUntil(what = "the server's popup") { ShadowDialog.getLatestDialog() != null }
            show(scan, "scan")
            println("== popup: " + texts(ShadowDialog.getLatestDialog().window!!.decorView).joinToString(" | "))
            val notifications = scan.getSystemService(NotificationManager::class.java)
            shadowOf(notifications).allNotifications.forEach {
                println("== notification: ${it.extras.getString(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)}")
            }
        } finally {
            server.stop()
        }
    }
}
