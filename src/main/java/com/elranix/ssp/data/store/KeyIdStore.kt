/*
 * Keeps one random identifier per install in private preferences, and creates it the first time
 * getUUID asks for it.
 */
package com.elranix.ssp.data.store

import android.content.Context
import android.util.Log
import java.util.UUID

class KeyIdStore(context: Context) {
    private val _sharedPreferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)

    private fun getSavedUUID(): String {
        return _sharedPreferences.getString(PREF_UUID, "")?:""
    }

    private fun generateUUID() {
        var uuid = UUID.randomUUID().toString()
        Log.e("UUID","No uuid found, generated: $uuid")

        _sharedPreferences
                .edit()
                .putString(PREF_UUID, uuid)
                .apply()
    }

    /**
     * Returns the stored id. If the stored value is empty, it generates one and reads it back,
     * which works because apply updates the in-memory map at once.
     */
    fun getUUID() : String{
        var uuid = getSavedUUID()
        if(uuid == "")
        {
            generateUUID()
            uuid = getSavedUUID()
        }

        return uuid
    }

    companion object {
        const val PREFS_FILE_NAME = "KeyID"
        const val PREF_UUID = "keyid.uuid"
    }
}
