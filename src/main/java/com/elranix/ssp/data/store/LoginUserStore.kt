package com.elranix.ssp.data.store

import android.content.Context

class LoginUserStore(context: Context) {
    private val _sharedPreferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)

    fun updateUsername(username: String) {
        _sharedPreferences
                .edit()
                .putString(PREF_USERNAME, username)
                .apply()
    }

    fun getUsername(): String {
        return _sharedPreferences.getString(PREF_USERNAME, "")?:""
    }

    fun updatePassword(password: String) {
        _sharedPreferences
                .edit()
                .putString(PREF_PASSWORD, password)
                .apply()
    }

    fun getPassword(): String {
        return _sharedPreferences.getString(PREF_PASSWORD, "")?:""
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
        const val PREF_USERNAME = "login.username"
        const val PREF_PASSWORD = "login.password"
        const val PREF_REMEMBER_ME = "login.remember_me"
        const val PREF_AUTO_LOGIN = "login.auto_login"
    }
}
