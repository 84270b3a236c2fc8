/*
 * Tests the server settings dialog that LoginActivity opens from its menu, and what the dialog
 * writes to LoginConfigStore. Before building the screen, openDialog seeds the store with a known
 * address, port and dark mode off, so every test starts from the same values. It then shows the
 * dialog and keeps it in dialog. Tests edit the fields, press the buttons and read the store back.
 * resetTheme undoes any night mode a test set, because AppCompatDelegate's default night mode is
 * process wide and would carry into the next test.
 */
package com.elranix.ssp.ui.login

import android.app.AlertDialog
import android.widget.EditText
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatDelegate
import com.elranix.ssp.R
import com.elranix.ssp.data.store.LoginConfigStore
import com.elranix.ssp.support.TestSupport
import com.elranix.ssp.support.TestSupport.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ServerSettingsTest {
    /**
     * This uses the same app preferences as the activity, so the values written here are the ones
     * the screen reads.
     */
    private val store = LoginConfigStore(TestSupport.context)
    private lateinit var dialog: AlertDialog
    private lateinit var screen: ActivityController<LoginActivity>

    @Before
    fun openDialog() {
        store.updateServerAddress("http://old.example.com")
        store.updateServerPort(8443)
        store.updateDarkMode(false)
        screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        waitUntil { screen.get().binding.username.isEnabled }
        showDialog()
    }

    private fun showDialog() {
        // clickMenuItem returns false when no item with that id handles the click, so the assert
        // catches a missing menu entry.
        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.server_settings))
        // The test waits until the latest dialog is a showing AlertDialog rather than taking
        // whatever dialog exists right after the click.
        waitUntil(what = "dialog") { ShadowDialog.getLatestDialog().let { it is AlertDialog && it.isShowing } }
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
    }

    @After
    fun resetTheme() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)

    /**
     * The !! makes an id the dialog lacks fail at once, instead of later on a null.
     */
    private fun field(id: Int) = dialog.findViewById<EditText>(id)!!

    @Test
    fun invalidAddressOrPortShowsItsErrorAndDisablesUpdate() {
        val update = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // A trailing slash makes the address invalid. The test waits on the button because the
        // check follows the text change rather than being read at once.
        field(R.id.address).setText("http://example.com/")
        waitUntil { !update.isEnabled }
        assertEquals(TestSupport.context.getString(R.string.invalid_server_address), field(R.id.address).error)

        field(R.id.address).setText("127.0.0.1")
        // 70000 is above 65535, the largest TCP port, so only the port field gets an error now
        // that the address is valid.
        field(R.id.port).setText("70000")
        waitUntil { field(R.id.port).error != null }
        assertEquals(TestSupport.context.getString(R.string.invalid_server_port), field(R.id.port).error)
        assertFalse(update.isEnabled)

        // With both fields valid again, Update is enabled again.
        field(R.id.port).setText("8080")
        waitUntil { update.isEnabled }
    }

    @Test
    fun updateStartsDisabledWithNoServerSet() {
        // The dialog is closed with Cancel before the address is cleared, so the reopened dialog
        // reads the empty value from the store.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        store.updateServerAddress("")
        showDialog()
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
    }

    @Test
    fun aRecreatedScreenClosesTheRestoredDialog() {
        // recreate() destroys and rebuilds the activity. The "ConfigDialog" fragment that comes
        // back with it must be removed.
        screen.recreate()
        waitUntil(what = "dialog closed") { screen.get().supportFragmentManager.findFragmentByTag("ConfigDialog") == null }
    }

    @Test
    fun updateSavesWithHttpAddedAndSwitchesToDarkMode() {
        field(R.id.address).setText("127.0.0.1")
        field(R.id.port).setText("8080")
        // Setting isChecked directly, without a click, still has to be saved when Update is
        // pressed.
        dialog.findViewById<CompoundButton>(R.id.switch_dark_mode)!!.isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The wait is on the process-wide night mode, which is switched after the save.
        waitUntil { AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES }
        assertEquals("http://127.0.0.1", store.getServerAddress())
        assertEquals(8080, store.getServerPort())
        assertTrue(store.getDarkModeEnabled())
    }

    @Test
    fun cancelChangesNothing() {
        // An edit followed by Cancel must leave the seeded address and port untouched.
        field(R.id.address).setText("127.0.0.1")
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil { !dialog.isShowing }
        assertEquals("http://old.example.com", store.getServerAddress())
        assertEquals(8443, store.getServerPort())
    }
}
