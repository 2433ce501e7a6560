/*
 * Stores the dictation server host in private shared preferences, without a scheme or trailing
 * slash. Reading falls back to a built-in default when nothing usable is stored.
 */
package com.gardefen.remotemic

import android.content.Context
import android.content.SharedPreferences

object PreferencesManager {
    private const val PREFS_NAME = "gardefen_prefs"
    private const val KEY_SERVER_HOST = "server_host"
    
    const val DEFAULT_SERVER_HOST = "203.0.113.10:8089"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getServerHost(context: Context): String {
        val prefs = getPrefs(context)
        val host = prefs.getString(KEY_SERVER_HOST, DEFAULT_SERVER_HOST)
        // A stored blank value such as "  " also yields the default.
        return if (host.isNullOrBlank()) DEFAULT_SERVER_HOST else host.trim()
    }

    fun setServerHost(context: Context, host: String) {
        val cleanHost = host.trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .removePrefix("ws://")
            .removePrefix("wss://")
            .removeSuffix("/")
        
        val prefs = getPrefs(context)
        // apply() commits in memory right away and writes to disk in the background.
        prefs.edit().putString(KEY_SERVER_HOST, cleanHost).apply()
    }
}
