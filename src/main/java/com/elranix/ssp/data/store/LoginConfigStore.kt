/*
 * Saves the server address, the server port and a dark-mode flag in one private preferences file.
 * Each value has a setter and a getter, and each getter falls back to its companion default when
 * nothing was saved.
 */
package com.elranix.ssp.data.store

import android.content.Context

class LoginConfigStore(context: Context) {
    private val _sharedPreferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Writes go through apply and finish asynchronously, but a following get already sees the new
     * value in memory.
     */
    fun updateServerAddress(address: String) {
        _sharedPreferences
                .edit()
                .putString(PREF_SERVER_ADDRESS, address)
                .apply()
    }

    /**
     * Nullable because SharedPreferences.getString is declared nullable, so callers must handle
     * null.
     */
    fun getServerAddress(): String? {
        return _sharedPreferences.getString(PREF_SERVER_ADDRESS, DEFAULT_SERVER_ADDRESS)
    }

    fun updateServerPort(port: Int) {
        _sharedPreferences
                .edit()
                .putInt(PREF_SERVER_PORT, port)
                .apply()
    }

    fun getServerPort(): Int {
        return _sharedPreferences.getInt(PREF_SERVER_PORT, DEFAULT_SERVER_PORT)
    }

    fun updateDarkMode(darkMode: Boolean) {
        _sharedPreferences
                .edit()
                .putBoolean(PREF_DARK_MODE, darkMode)
                .apply()
    }

    /**
     * Dark mode is on unless it was explicitly turned off.
     */
    fun getDarkModeEnabled(): Boolean {
        return _sharedPreferences.getBoolean(PREF_DARK_MODE, DEFAULT_DARK_MODE)
    }

    companion object {
        const val DEFAULT_SERVER_ADDRESS = ""
        const val DEFAULT_SERVER_PORT = 443
        const val DEFAULT_DARK_MODE = true

        const val PREFS_FILE_NAME = "ServerSettingsPrefs"
        const val PREF_SERVER_ADDRESS = "server.address"
        const val PREF_SERVER_PORT = "server.port"
        const val PREF_DARK_MODE = "ui.dark_mode"
    }
}
