/*
 * Stores login details in two preferences files. The username and the remember-me and auto-login
 * flags go in a plain private file, and the password goes in an encrypted one. Getters return an
 * empty string or false when nothing was saved, so callers never get null.
 */
package com.elranix.ssp.data.store

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class LoginUserStore(context: Context) {
    /**
     * Holds the username and both flags, and is cleared of any password key on each password
     * update.
     */
    private val _sharedPreferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
    // The password is kept encrypted, under a key that the Android Keystore holds.
    private val _securePreferences = EncryptedSharedPreferences.create(
        context,
        SECURE_PREFS_FILE_NAME,
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun updateUsername(username: String) {
        _sharedPreferences
                .edit()
                .putString(PREF_USERNAME, username)
                .apply()
    }

    fun getUsername(): String {
        return _sharedPreferences.getString(PREF_USERNAME, "")?:""
    }

    /**
     * Both files use the same key name, so the remove call targets exactly the plain copy.
     */
    fun updatePassword(password: String) {
        _securePreferences
                .edit()
                .putString(PREF_PASSWORD, password)
                .apply()
        // A password that an earlier version saved in clear is dropped.
        _sharedPreferences
                .edit()
                .remove(PREF_PASSWORD)
                .apply()
    }

    /**
     * Reads only the encrypted file, so a password still sitting in the plain file is not picked
     * up here.
     */
    fun getPassword(): String {
        return _securePreferences.getString(PREF_PASSWORD, "")?:""
    }

    fun updateRememberMe(remember_me: Boolean) {
        _sharedPreferences
                .edit()
                .putBoolean(PREF_REMEMBER_ME, remember_me)
                .apply()
    }

    fun getRememberMe(): Boolean {
        return _sharedPreferences.getBoolean(PREF_REMEMBER_ME, false)
    }

    /**
     * Auto-login and remember-me are stored independently, and nothing here ties one to the other.
     */
    fun updateAutoLogin(auto_login: Boolean) {
        _sharedPreferences
                .edit()
                .putBoolean(PREF_AUTO_LOGIN, auto_login)
                .apply()
    }

    fun getAutoLogin(): Boolean {
        return _sharedPreferences.getBoolean(PREF_AUTO_LOGIN, false)
    }

    companion object {
        const val PREFS_FILE_NAME = "LoggedInUserPrefs"
        const val SECURE_PREFS_FILE_NAME = "LoggedInUserSecurePrefs"
        const val PREF_USERNAME = "login.username"
        const val PREF_PASSWORD = "login.password"
        const val PREF_REMEMBER_ME = "login.remember_me"
        const val PREF_AUTO_LOGIN = "login.auto_login"
    }
}
