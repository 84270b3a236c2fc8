/*
 * Runs the sign-in screen. It restores saved switches and credentials from the user store, checks
 * input through LoginViewModel's form state, and on login builds an SSPEngine, configures it with
 * the stored server address and port, and logs in. On success it passes the engine to ScanActivity
 * inside a binder wrapper. enableUI is the shared gate: controls are off while work runs and back
 * on afterwards, and _uiEnabled also decides whether the settings menu item and the login button
 * can be used. onCreate must create both stores before updateTheme, which reads the config store.
 */
package com.elranix.ssp.ui.login

import android.app.NotificationManager
import android.content.Intent
import android.content.res.Configuration
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationManagerCompat
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.elranix.ssp.R
import com.elranix.ssp.data.ObjectWrapperForBinder
import com.elranix.ssp.data.model.LoginConfigData
import com.elranix.ssp.data.store.KeyIdStore
import com.elranix.ssp.data.store.LoginConfigStore
import com.elranix.ssp.data.store.LoginUserStore
import com.elranix.ssp.databinding.ActivityLoginBinding
import com.elranix.ssp.ui.afterTextChanged
import com.elranix.ssp.ui.login.config.LoginConfigDialog
import com.elranix.ssp.ui.scan.ScanActivity
import com.elranix.ssp_library.Result
import com.elranix.ssp_library.SSPEngine
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.MainScope

class LoginActivity : AppCompatActivity() {

    companion object {
        const val TAG = "LOGIN"
    }

    /**
     * Mirrors the last enableUI call. onPrepareOptionsMenu and the form-state observer read it, so
     * neither re-enables controls while a login is running.
     */
    private var _uiEnabled = false

    internal lateinit var binding: ActivityLoginBinding

    private lateinit var _loginConfigStore: LoginConfigStore
    internal lateinit var _loginUserStore: LoginUserStore
    private lateinit var _loginViewModel: LoginViewModel

    /**
     * Toggles every input control together and shows the progress indicator only while they are
     * disabled. invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the server settings
     * item follows the same state.
     */
    internal fun enableUI(enable: Boolean) {
        _uiEnabled = enable

        // Enable Menu bar item
        invalidateOptionsMenu()

        binding.loading.visibility = if (enable) View.GONE else View.VISIBLE
        binding.username.isEnabled = enable
        binding.password.isEnabled = enable
        binding.switchRememberMe.isEnabled = enable
        binding.switchAutoLogin.isEnabled = enable
        binding.login.isEnabled = enable
    }

    fun login(username: String, password: String) {
        // With no stored server address, login returns before touching the UI, so the controls
        // keep their current state.
        val serverAddress = _loginConfigStore.getServerAddress() ?: return
        val serverPort = _loginConfigStore.getServerPort()

        MainScope().launch {
            // Disable UI Controls
            enableUI(false)

            // The identifier from KeyIdStore and the phone model together identify this device to
            // the SSPEngine.
            val androidID = KeyIdStore(this@LoginActivity.binding.root.context).getUUID()
            val deviceName = android.os.Build.MODEL
            val sspEngine = SSPEngine(androidID, deviceName, this@LoginActivity.applicationContext)

            // Check if everything configured properly, if not then show the error
            val sspEngineConfigure = sspEngine.configure(serverAddress, serverPort)
            // A configuration error re-enables the controls and shows the engine's message, or
            // "Unknown Error" when that message is null. The coroutine then ends without trying to
            // log in.
            if (sspEngineConfigure is Result.Error) {
                // Operation on UI thread
                MainScope().launch {
                    // Enable UI Controls
                    enableUI(true)

                    // Show SnackBar
                    showSnackBar(sspEngineConfigure.error ?: "Unknown Error")
                }
                return@launch
            }

            // Attempt to Login
            val loginResult = sspEngine.login(username, password)

            // Operation on UI thread
            if (loginResult is Result.Success) {
                // Save Remember me and Auto login details
                if (binding.switchRememberMe.isChecked) {
                    // Update LoginUserStore with latest credentials
                    _loginUserStore.updateUsername(binding.username.text.toString())
                    _loginUserStore.updatePassword(binding.password.text.toString())
                } else {
                    // Clear user store saved details
                    _loginUserStore.updateUsername("")
                    // With Remember Me off, a successful login overwrites the stored credentials
                    // with empty strings, so the next onCreate has nothing to restore.
                    _loginUserStore.updatePassword("")

                    // Clear UI accordingly
                    binding.username.text = Editable.Factory.getInstance().newEditable("")
                    // The fields are emptied as well, so the screen shows no credentials after
                    // this login.
                    binding.password.text = Editable.Factory.getInstance().newEditable("")
                }
                // Both switch states are saved on every successful login, whether or not the
                // credentials were kept.
                _loginUserStore.updateRememberMe(binding.switchRememberMe.isChecked)
                _loginUserStore.updateAutoLogin(binding.switchAutoLogin.isChecked)

                // Create bundle with sspEngine to go to scan activity
                val bundle = Bundle()
                // The engine travels as a binder under the key "ssp_engine", wrapped in
                // ObjectWrapperForBinder, so the receiving screen must read it back from that key.
                bundle.putBinder("ssp_engine", ObjectWrapperForBinder(sspEngine))
                val intent = Intent(binding.root.context, ScanActivity::class.java)
                intent.putExtras(bundle)

                // Controls are re-enabled before ScanActivity starts, so this screen is usable
                // again if the user returns.
                MainScope().launch {
                    // Enable UI Controls
                    enableUI(true)

                    // Start ScanActivity
                    startActivity(intent)
                }
            } else {
                // Operation on UI thread
                MainScope().launch {
                    // Enable UI Controls
                    enableUI(true)
                    // Show SnackBar
                    showSnackBar(loginResult.error ?: "Unknown Error")
                }
            }
        }
    }

    /**
     * Opens the settings dialog filled with the stored address, port and dark-mode flag. A Success
     * result is written back to the config store; any other result leaves the store unchanged.
     */
    private fun showLoginConfig() {
        val serverAddress = _loginConfigStore.getServerAddress()
        val serverPort = _loginConfigStore.getServerPort()

        val darkModeEnabled = _loginConfigStore.getDarkModeEnabled()

        val loginConfigData = LoginConfigData(serverAddress!!, serverPort, darkModeEnabled)
        val loginConfigDialog = LoginConfigDialog(loginConfigData) {
            if (it is Result.Success) {
                _loginConfigStore.updateServerAddress(it.data.address)
                _loginConfigStore.updateServerPort(it.data.port)
                _loginConfigStore.updateDarkMode(it.data.darkModeEnabled)

                // The result is compared against the value captured before the dialog opened. This
                // way, changing only the server details never triggers a theme switch.
                if (darkModeEnabled != it.data.darkModeEnabled) {
                    MainScope().launch {
                        updateTheme()
                    }
                }
            }
        }

        loginConfigDialog.show(supportFragmentManager, "ConfigDialog")
    }

    /**
     * Cancels all of this app's notifications through NotificationManagerCompat, but only when
     * activeNotifications reports at least one.
     */
    private fun clearPendingNotifications() {
        // Clear pending notifications
        val notificationManager =
            this.applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val notifications = notificationManager.activeNotifications
        if (notifications.isNotEmpty()) {
            val notificationManagerCompat = NotificationManagerCompat.from(this)
            notificationManagerCompat.cancelAll()
        }
    }

    /**
     * A tag delivered to this screen cannot be handled before sign-in, so the user is asked to
     * scan again after logging in. Without an NFC adapter only an error is logged, and a null
     * intent does nothing.
     */
    private fun checkIntentForNfcTag(intent: Intent?) {
        // Check if intent has NFC tag data
        // Check for available NFC Adapter
        if (intent != null) {
            val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
            if (nfcAdapter != null) {
                val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                if (tag != null) {
                    // Ask the user to sign in before scanning the tag
                    Snackbar.make(binding.root, "Please sign in, and scan tag again.", Snackbar.LENGTH_LONG).show()
                }
            } else {
                Log.e(TAG, "NFC Not Supported")
            }
        }
    }

    /**
     * Tags that reach an already running instance arrive here instead of in onCreate, so both
     * paths share the same check.
     */
    override fun onNewIntent(intent: Intent?) {
        checkIntentForNfcTag(intent)

        super.onNewIntent(intent)
    }

    /**
     * Compares the stored dark-mode preference with the night bits of uiMode and sets the default
     * night mode only when they disagree, returning true in that case. Example: with the
     * preference on and the bits UI_MODE_NIGHT_NO, it sets MODE_NIGHT_YES and returns true. With
     * the preference on and the bits already night, it returns false. An undefined night value
     * matches neither branch, so the result is false.
     */
    internal fun updateTheme(): Boolean {
        if (_loginConfigStore.getDarkModeEnabled()) {
            if (resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)

                return true
            }
        } else {
            if (resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

                return true
            }
        }

        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Controls start disabled until the saved preferences below have been applied.
        enableUI(false)

        _loginViewModel = LoginViewModel()
        _loginConfigStore = LoginConfigStore(this.binding.root.context)
        _loginUserStore = LoginUserStore(this.binding.root.context)

        // Force Theme Change
        if (updateTheme()) {
            // True means the night mode was just changed, which makes AppCompat recreate the
            // activity. The rest of setup is skipped because the new instance runs onCreate again.
            return
        }

        // Check Intent
        checkIntentForNfcTag(intent)

        // Clear pending notifications
        clearPendingNotifications()

        // Set Version
        val appVersionText = this.resources.getString(R.string.application_version) +
                ": " +
                this.resources.getString(R.string.app_version)
        binding.versionTextView.text = Editable.Factory.getInstance().newEditable(appVersionText)

        val username = binding.username
        val password = binding.password
        val login = binding.login
        val rememberMe = binding.switchRememberMe
        val autoLogin = binding.switchAutoLogin

        // Restores both switches first. With Remember Me on, it fills the fields and either waits
        // 500 ms and logs in, when Auto Login is on, or enables the controls. Otherwise it only
        // enables the controls. Text listeners are attached afterwards, so filling the fields
        // triggers no extra validation through them.
        MainScope().launch {
            // Get "Remember Me" Preference
            rememberMe.isChecked = _loginUserStore.getRememberMe()
            autoLogin.isChecked = _loginUserStore.getAutoLogin()

            if (_loginUserStore.getRememberMe()) {

                val _username = _loginUserStore.getUsername()
                val _password = _loginUserStore.getPassword()

                // The saved values are passed explicitly because the fields have not been filled
                // yet, and the default arguments would read the old text.
                updateLoginDetails(username, password, _username, _password)

                binding.username.text = Editable.Factory.getInstance().newEditable(_username)
                binding.password.text = Editable.Factory.getInstance().newEditable(_password)

                if (autoLogin.isChecked) {
                    // The short delay lets the screen appear before login disables the controls.
                    MainScope().launch {
                        // Add delay to show activity
                        delay(500L)

                        // Perform Login with user supplied credentials
                        login(_username, _password)
                    }
                } else {
                    enableUI(true)
                }
            } else {
                enableUI(true)
            }

            // Each edit revalidates both fields, using the default arguments that read their
            // current text.
            username.afterTextChanged {
                updateLoginDetails(username, password)
            }

            password.apply {
                afterTextChanged {
                    updateLoginDetails(username, password)
                }

                // The keyboard's Done action starts login. Returning false leaves the event
                // unconsumed.
                setOnEditorActionListener { _, actionId, _ ->
                    when (actionId) {
                        EditorInfo.IME_ACTION_DONE ->
                            login(username.text.toString(), password.text.toString())
                    }
                    false
                }

                // Here login is the button captured above. Because the button has no invoke, the
                // call inside the lambda resolves to this activity's login method.
                login.setOnClickListener {
                    login(username.text.toString(), password.text.toString())
                }
            }
        }

        // Turning Remember Me off also turns Auto Login off and saves that, so Auto Login is never
        // stored as on without remembered credentials.
        rememberMe.setOnClickListener {
            // Update Preference
            _loginUserStore.updateRememberMe(rememberMe.isChecked)

            // Uncheck Auto Login if remember me is false
            if (!rememberMe.isChecked and autoLogin.isChecked) {
                binding.switchAutoLogin.isChecked = false
                _loginUserStore.updateAutoLogin(false)
            }
        }

        // Auto Login is saved as on only when Remember Me is also on. Otherwise the switch is
        // flipped back off right away.
        autoLogin.setOnClickListener {
            // Update Preference
            _loginUserStore.updateAutoLogin(autoLogin.isChecked and rememberMe.isChecked)

            // Uncheck Auto Login if remember me is false
            if (autoLogin.isChecked and !rememberMe.isChecked) {
                autoLogin.isChecked = false
            }
        }

        // The button is enabled only when the form is valid and the controls are enabled, so a
        // valid-form update during a login leaves it off. Errors are set only when present, and
        // nothing here clears an earlier error.
        _loginViewModel.loginFormState.observe(this) {
            val loginState = it ?: return@observe

            // enable login button if both username & password are valid
            login.isEnabled = (loginState.isDataValid) and _uiEnabled

            if (loginState.usernameError != null) {
                username.error = getString(loginState.usernameError)
            }

            if (loginState.passwordError != null) {
                password.error = getString(loginState.passwordError)
            }
        }
    }

    /**
     * un and pw default to the fields' current text. Callers pass values explicitly when the
     * fields do not yet hold them.
     */
    private fun updateLoginDetails(
        username: TextInputEditText,
        password: TextInputEditText,
        un: String = username.text.toString(),
        pw: String = password.text.toString()
    ) {
        _loginViewModel.loginDataChanged(username = un, password = pw)
    }

    internal fun showSnackBar(errorString: String) {
        Snackbar.make(binding.root, errorString, Snackbar.LENGTH_LONG).show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.login_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.server_settings -> {
                showLoginConfig()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Runs again after each invalidateOptionsMenu from enableUI, so server settings stays
        // unavailable while controls are disabled.
        menu?.findItem(R.id.server_settings)?.isEnabled = _uiEnabled
        return super.onPrepareOptionsMenu(menu)
    }
}
