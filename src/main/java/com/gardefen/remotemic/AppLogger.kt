package com.gardefen.remotemic

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's log console: every line goes to android.util.Log and is kept for the logs sheet.
 * onLogListener hears each new line, and "" when the logs are cleared.
 */
object AppLogger {
    private val lines = mutableListOf<String>()
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    var onLogListener: ((String) -> Unit)? = null

    fun log(tag: String, message: String) {
        Log.i(tag, message)
        val line = synchronized(lines) {
            "${timeFormat.format(Date())} [$tag] $message".also { lines.add(it) }
        }
        onLogListener?.invoke(line)
    }

    fun getAllLogs(): String = synchronized(lines) { lines.joinToString("\n") }

    fun clear() {
        synchronized(lines) { lines.clear() }
        onLogListener?.invoke("")
    }
}
