/*
 * The app's start (README): Robolectric stands in for the Android device that hosts the app. It
 * starts the desktop gateway stand-in, points the server-host setting at it, launches MainActivity
 * as the launcher does, and prints what the screen then shows.
 */
package com.gardefen.remotemic.stubs

import android.os.Looper
import com.gardefen.remotemic.MainActivity
import com.gardefen.remotemic.PreferencesManager
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun main() {
    val result = JUnitCore.runClasses(AppHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        GatewayStandIn().use { gateway ->
            val host = gateway.start()
            PreferencesManager.setServerHost(RuntimeEnvironment.getApplication(), host)
            val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().binding
            val waitingSince = screen.tvMacStatus.text
            val end = System.currentTimeMillis() + 5000
            while (screen.tvMacStatus.text == waitingSince && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            println("Desktop gateway stand-in on $host")
            println("Status: ${screen.tvMacStatus.text}")
            println("Instruction: ${screen.tvInstruction.text}")
        }
    }
}
