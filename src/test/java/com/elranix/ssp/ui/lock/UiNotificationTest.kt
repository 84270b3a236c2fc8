/*
 * Checks how UiNotification maps string ids to system notifications: shows with the same string id
 * share one system id and replace each other, shows without an id each get their own, and an entry
 * goes away through its autoDismiss timer or a dismiss request.
 */
package com.elranix.ssp.ui.lock

import android.app.NotificationManager
import android.os.Looper
import com.elranix.ssp.support.TestSupport
import com.elranix.ssp.ui.lock.ui.UiNotification
import com.elranix.ssp_library.model.ui.UiNotificationData
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UiNotificationTest {
    private val context = TestSupport.context
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    private fun active() = manager.activeNotifications.map { it.id }.sorted()

    @Test
    fun notificationsWithAnIdReuseItAndAreDismissedByIdOrTimer() {
        // The channel is created first, since the notifications are posted to it.
        UiNotification.createChannel(context)
        UiNotification.show(context, UiNotificationData("Door", "<b>open</b>", id = "door-1"))
        UiNotification.show(context, UiNotificationData("No id", "first"))
        UiNotification.show(context, UiNotificationData("No id", "second"))
        // The system id of the "Door" notification is found by its title, so later steps can
        // follow it.
        val doorId = manager.activeNotifications.single { it.notification.extras.getString("android.title") == "Door" }.id
        assertEquals(3, active().size)

        // The same id replaces its notification, and its timer dismisses it.
        UiNotification.show(context, UiNotificationData("Door", "closed", id = "door-1", autoDismiss = 1_000))
        assertEquals(3, active().size)
        // The timer runs on the main looper; advancing 1 100 ms passes the 1 000 ms autoDismiss.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100))
        assertTrue(doorId !in active())
        assertEquals(2, active().size)

        // Showing the same string id again brings back the same system id.
        UiNotification.show(context, UiNotificationData("Door", "again", id = "door-1"))
        assertTrue(doorId in active())
        UiNotification.show(context, UiNotificationData("", "", id = "door-1", dismiss = true))
        assertTrue(doorId !in active())
    }
}
