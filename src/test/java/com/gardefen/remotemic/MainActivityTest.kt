package com.gardefen.remotemic

import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun launch() {
        LoopbackOnly.install()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        }))
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        PreferencesManager.setServerHost(RuntimeEnvironment.getApplication(), "127.0.0.1:${server.port}")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
        Thread.sleep(300) // the socket's close handshake ends before the test does
        server.shutdown()
        LoopbackOnly.assertNoneTried()
    }

    @Test
    fun startConnectsToTheConfiguredGateway() {
        assertEquals("/ws/stream", server.takeRequest().path)
        idleUntil("connected status") { activity.binding.tvMacStatus.text == "متصل به مک ✅" }
    }

    @Test
    fun logsSheetShowsCopiesAndClearsTheLogs() {
        AppLogger.log("Test", "before the sheet")
        activity.binding.btnOpenLogs.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val logs = sheet.findViewById<TextView>(R.id.tvSheetLogs)
        assertTrue(logs.text.contains("[Test] before the sheet"))

        AppLogger.log("Test", "while open")
        assertTrue(logs.text.endsWith("[Test] while open"))

        sheet.findViewById<MaterialButton>(R.id.btnSheetCopyLogs).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(AppLogger.getAllLogs(), clipboard.primaryClip!!.getItemAt(0).text.toString())

        sheet.findViewById<MaterialButton>(R.id.btnSheetClearLogs).performClick()
        assertEquals("", AppLogger.getAllLogs())
        assertEquals("کنسول لاگ پاک شد.", logs.text.toString())
    }
}
