/*
 * Shared Robolectric helpers. startServer() brings up a LockServiceServer on a free port and
 * writes its address into LoginConfigStore, waitUntil() drives the main looper while background
 * work runs in real time, and texts() reads what a window shows. The top-level functions build a
 * signed-in SSPEngine, wrap it in the intent LoginActivity would send, and open or inspect the
 * scan and lock screens; ServerRule gives each test a fresh server.
 */
package com.elranix.ssp.support

import android.app.Activity
import android.app.NotificationManager
import com.elranix.ssp.ui.lock.LockActivity
import com.elranix.ssp.ui.scan.ScanActivity
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import android.content.Intent
import android.os.Bundle
import com.elranix.ssp.data.ObjectWrapperForBinder
import com.elranix.ssp_library.Result
import com.elranix.ssp_library.SSPEngine
import kotlinx.coroutines.runBlocking
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.elranix.ssp.data.store.LoginConfigStore
import com.elranix.stubs.server.LockServiceServer
import com.elranix.stubs.server.ServerData
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Helpers for tests that run the app against the stand-ins. */
object TestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Port 0 lets the system pick an unused port; the socket is closed at once so the server can
     * bind it.
     */
    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /** A lock-service server stand-in on a free port of this machine, set as the app's server. */
    fun startServer(tokenLifetimeSeconds: Long = 3600): LockServiceServer {
        val server = LockServiceServer(ServerData.load(), freePort(), tokenLifetimeSeconds).start()
        // Writing the config before any activity is built makes the app connect to this server;
        // dark mode is turned off to keep the light theme the tests assume.
        LoginConfigStore(context).apply {
            updateServerAddress("http://127.0.0.1")
            updateServerPort(server.port)
            updateDarkMode(false)
        }
        return server
    }

    /**
     * Runs the main looper, its clock kept in step with real time, until [condition] holds,
     * failing after [timeoutMs].
     */
    fun waitUntil(timeoutMs: Long = 10_000, what: String = "condition", state: () -> Any = { "" }, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // idleFor advances the main looper's clock by STEP and runs what falls due, then the
            // real sleep gives background threads the same STEP; with the default 10 000 ms
            // timeout that is at most about 500 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP))
            if (condition()) return
            // state() is evaluated only on failure, to add context to the message.
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what ${state()}")
            Thread.sleep(STEP)
        }
    }

    private const val STEP = 20L

    /** Every text shown in the activity's window, Snackbars included. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(root: View): List<String> {
        val found = mutableListOf<String>()
        fun walk(view: View) {
            // Only shown views with text count; buttons and edit fields count too, being TextView
            // subclasses, and children are visited depth first in child order.
            if (view is TextView && view.isShown && view.text.isNotEmpty()) found.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return found
    }
}

/** The lock-service server stand-in around each test, set as the app's server. */
class ServerRule(private val tokenLifetimeSeconds: Long = 3600) : ExternalResource() {
    lateinit var server: LockServiceServer

    override fun before() {
        // A new server for each test, so no server state carries over between tests.
        server = TestSupport.startServer(tokenLifetimeSeconds)
    }

    override fun after() = server.stop()
}

/** An engine configured for [server] and signed in as the stand-in's alice, as LoginActivity makes it. */
fun signedInEngine(server: LockServiceServer): SSPEngine = runBlocking {
    SSPEngine("key-1", "box-1", TestSupport.context).apply {
        configure("http://127.0.0.1", server.port)
        // check() throws if sign-in fails, so a test never starts with a signed-out engine.
        check(login("alice", "secret123") is Result.Success)
    }
}

/** The intent LoginActivity starts an activity with, carrying [engine]. */
fun <T : Activity> engineIntent(activity: Class<T>, engine: SSPEngine): Intent =
    Intent(TestSupport.context, activity).putExtras(Bundle().apply { putBinder("ssp_engine", ObjectWrapperForBinder(engine)) })

/**
 * The scan screen with a signed-in engine, once the server has answered its "hello" (the live
 * channel is open and its notification shown).
 */
fun openScanScreen(server: LockServiceServer): ActivityController<ScanActivity> {
    val controller = Robolectric.buildActivity(ScanActivity::class.java, engineIntent(ScanActivity::class.java, signedInEngine(server))).setup()
    val notifications = TestSupport.context.getSystemService(NotificationManager::class.java)!!
    // An active notification is the sign that the hello arrived; 15 s leaves room for sign-in and
    // connecting.
    TestSupport.waitUntil(15_000, "the server's hello") { notifications.activeNotifications.isNotEmpty() }
    return controller
}

/** The message the lock screen shows. */
fun LockActivity.lockMessage() = binding.keyActivityTextViewProgressName.text.toString()

/** The resource of the lock image the lock screen shows. */
fun LockActivity.lockImage() = shadowOf(binding.keyActivityImageViewLock.drawable).createdFromResId

/** Waits until the lock screen has found its lock: titled with it, and its actions shown. */
fun LockActivity.waitForLock(title: String) = TestSupport.waitUntil(20_000, "lock found", { "title=${this.title} message=${lockMessage()}" }) {
    this.title == title && binding.lockActivityButtonUnlock.visibility == View.VISIBLE
}
