/*
 * Runs MainActivity under Robolectric against GatewayStandIn, with the saved host pointing at it
 * and recording allowed before setup; launch waits until the status line shows CONNECTED. The test
 * can also act as the desktop: desktopSends opens one more WebSocket to /ws/stream, sends
 * mac_input_state messages and keeps what the gateway forwards to it. Tests act on the binding's
 * views by typing, touching the mic, clicking buttons and dispatching insets, then wait for the
 * field, status, instruction text, the clipboard or the gateway's text, cursor and revision.
 */
package com.gardefen.remotemic

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.gardefen.remotemic.stubs.GatewayStandIn
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** MainActivity's jobs, against the desktop gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val gateway = GatewayStandIn()
    private lateinit var host: String
    /**
     * The socket is opened on first use, reused by later calls and closed in close().
     */
    private var desktop: WebSocket? = null
    private val desktopGot = CopyOnWriteArrayList<JSONObject>()
    private lateinit var controller: ActivityController<MainActivity>
    private val screen get() = controller.get().binding
    private val field get() = screen.etTranscript

    @Before
    fun launch() {
        LoopbackOnly.install()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        host = gateway.start()
        PreferencesManager.setServerHost(app, host)
        // setup() takes the activity through create, start and resume, so the gateway connection
        // begins here.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil("connected status") { screen.tvMacStatus.text == CONNECTED }
    }

    @After
    fun close() {
        desktop?.close(1000, null)
        // The lifecycle is wound down in order, pause then stop then destroy, before the gateway
        // is closed.
        controller.pause().stop().destroy()
        Thread.sleep(300) // the sockets' close handshakes end before the test does
        gateway.close()
        ShadowAudioRecord.clearSource()
        LoopbackOnly.assertNoneTried()
    }

    /**
     * Sends [states] as the desktop side of the gateway, which the test plays (connected once);
     * what the gateway sends that side is kept in [desktopGot].
     */
    private fun desktopSends(vararg states: JSONObject) {
        // Released by onOpen; await's result is ignored, so sending goes ahead after five seconds
        // even if the socket has not opened.
        val opened = CountDownLatch(1)
        val socket = desktop ?: OkHttpClient().newWebSocket(
            Request.Builder().url("ws://$host/ws/stream").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) = opened.countDown()
                override fun onMessage(webSocket: WebSocket, text: String) {
                    desktopGot += JSONObject(text)
                }
            }
        ).also { desktop = it; opened.await(5, TimeUnit.SECONDS) }
        // put overwrites any type already in the state, so every message goes out as
        // mac_input_state.
        states.forEach { socket.send(it.put("type", "mac_input_state").toString()) }
    }

    /** Types [text] over the whole field, as a user who selected all of it would. */
    private fun typeText(text: String) {
        // The text is replaced through the Editable so the field's text watchers see the edit.
        field.text.replace(0, field.length(), text)
        // Advancing the looper by 50 ms runs work that the edit posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
    }

    private fun touchMic(action: Int) {
        screen.btnMic.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
    }

    /** Lets the looper and the sockets run for a while, for what must not happen. */
    private fun settle() {
        // The wait is 400 ms of wall time, which also gives the socket threads time.
        val end = System.currentTimeMillis() + 400
        idleUntil("time to pass") { System.currentTimeMillis() > end }
    }

    @Test
    fun startConnectsToTheConfiguredGateway() {
        val green = ContextCompat.getColor(controller.get(), R.color.accent_green)
        assertEquals(green, screen.statusIndicator.backgroundTintList!!.defaultColor)
    }

    @Test
    fun typingReachesTheDesktop() {
        typeText("Dear team")
        idleUntil("desktop text") { gateway.text == "Dear team" }
        // 9 is the length of "Dear team", the end of the typed text.
        assertEquals(9, gateway.cursor)
    }

    @Test
    fun desktopStateReplacesTheField() {
        desktopSends(JSONObject().put("app", "TextEdit").put("text", "From the desktop").put("cursor", 4).put("revision", 3))
        idleUntil("desktop text in the field") { field.text.toString() == "From the desktop" }
        assertEquals(4, field.selectionStart)
        // The status line names the app from the state.
        assertEquals("متصل به TextEdit 🖥️", screen.tvMacStatus.text.toString())
    }

    @Test
    fun desktopStateIsSkippedForItsOwnSourceAnOlderRevisionAndRightAfterALocalEdit() {
        // A state whose source is "android" is not applied, so the field stays empty.
        desktopSends(JSONObject().put("source", "android").put("text", "echo of the phone"))
        settle()
        assertEquals("", field.text.toString())

        // Revision 10 is applied and the later revision 5 is ignored.
        desktopSends(
            JSONObject().put("text", "revision ten").put("revision", 10),
            JSONObject().put("text", "revision five").put("revision", 5)
        )
        settle()
        assertEquals("revision ten", field.text.toString())

        typeText("typed just now")
        // Revision 11 is newer than 10, but it comes right after the local edit and is still not
        // applied.
        desktopSends(JSONObject().put("text", "desktop too late").put("revision", 11))
        settle()
        assertEquals("typed just now", field.text.toString())
    }

    @Test
    fun holdingTheMicShowsAPreviewThenInsertsTheSpeechAtTheCursor() {
        // Connects the desktop side with no states, only so that desktopGot collects what the
        // gateway forwards.
        desktopSends()
        typeText("Dear team, thanks")
        // The cursor sits right after "Dear team", where the speech goes.
        field.setSelection(9)
        feedMicrophone(helloWorld)
        touchMic(MotionEvent.ACTION_DOWN)
        idleUntil("live preview of the whole speech") { field.text.contains("world") }
        // The preview is inserted at the cursor with a space after "Dear team", and ", thanks" is
        // kept after it.
        assertTrue(field.text.startsWith("Dear team ") && field.text.endsWith(", thanks"))
        // The partial text carries a ForegroundColorSpan of the colour 0xFF94A3B8.
        val grey = field.text.getSpans(0, field.length(), ForegroundColorSpan::class.java)
            .filter { it.foregroundColor == 0xFF94A3B8.toInt() }
        assertTrue("grey partial text", grey.isNotEmpty())

        touchMic(MotionEvent.ACTION_UP)
        idleUntil("final text") { screen.tvInstruction.text == "✨ گفتار در مک درج و با گوشی همگام شد" }
        assertEquals("Dear team hello world , thanks", field.text.toString())
        // The cursor lands after the inserted speech and its space: "Dear team " (10) plus "hello
        // world " (12) gives 22.
        assertEquals("Dear team hello world ".length, field.selectionStart)
        idleUntil("desktop text") { gateway.text == "Dear team hello world , thanks" }
        // The gateway typed the speech at the cursor where the mic was pressed, not after the preview.
        val typed = { desktopGot.filter { it.getString("source") == "speech" } }
        idleUntil("speech typed on the desktop") { typed().isNotEmpty() }
        // The speech message to the desktop carries cursor 21, the length of "Dear team hello
        // world".
        assertEquals(21, typed().single().getInt("cursor"))
    }

    @Test
    fun silenceRemovesThePreviewAndKeepsTheText() {
        typeText("Dear team")
        feedMicrophone(ByteArray(0))
        touchMic(MotionEvent.ACTION_DOWN)
        // This is a real sleep so the recording runs over the fed silence before release.
        Thread.sleep(1200)
        touchMic(MotionEvent.ACTION_UP)
        idleUntil("empty result") { screen.tvInstruction.text == "صدایی تشخیص داده نشد" }
        assertEquals("Dear team", field.text.toString())
        // Neither the field nor the desktop keeps any preview text.
        assertEquals("Dear team", gateway.text)
    }

    @Test
    fun micWithoutPermissionAsksForIt() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // The request is captured beforehand, so assertNotSame shows that touching the mic made a
        // new request.
        val before = shadowOf(controller.get()).lastRequestedPermission
        touchMic(MotionEvent.ACTION_DOWN)
        val asked = shadowOf(controller.get()).lastRequestedPermission
        assertNotSame(before, asked)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // The instruction stays at hold_to_speak, so no recording began.
        assertEquals(controller.get().getString(R.string.hold_to_speak), screen.tvInstruction.text.toString())
    }

    @Test
    fun sendToDesktopReplacesTheDesktopText() {
        typeText("Send me")
        idleUntil("typed text on the desktop") { gateway.text == "Send me" }
        // Only the cursor changes, and the send carries it: the gateway's cursor becomes 4.
        field.setSelection(4)
        screen.btnSendToMac.performClick()
        idleUntil("paste done") { screen.tvInstruction.text == "✨ متن با موفقیت در مک تایپ شد" }
        assertEquals("Send me", gateway.text)
        assertEquals(4, gateway.cursor)
    }

    @Test
    fun sendingAnEmptyFieldShowsAToastAndSendsNothing() {
        val revision = gateway.revision
        screen.btnSendToMac.performClick()
        assertEquals("متنی برای ارسال وجود ندارد", ShadowToast.getTextOfLatestToast())
        settle()
        // An unchanged revision after settling shows nothing reached the gateway.
        assertEquals(revision, gateway.revision)
    }

    @Test
    fun clearEmptiesTheFieldAndTheDesktop() {
        typeText("Old words")
        idleUntil("typed text on the desktop") { gateway.text == "Old words" }
        val revision = gateway.revision
        screen.btnClearText.performClick()
        assertEquals("", field.text.toString())
        // Clearing moves the gateway's revision forward by exactly two updates.
        idleUntil("desktop cleared twice") { gateway.revision == revision + 2 }
        assertEquals("", gateway.text)
    }

    @Test
    fun copyPutsTheTextOnTheClipboard() {
        typeText("Copy this")
        screen.btnCopyText.performClick()
        val clipboard = controller.get().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Copy this", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun keyboardHidesTheVoiceSection() {
        // Dispatches insets with only the IME visibility set to the root layout, as the keyboard
        // showing or hiding would.
        fun keyboard(shown: Boolean) = ViewCompat.dispatchApplyWindowInsets(
            screen.rootLayout, WindowInsetsCompat.Builder().setVisible(WindowInsetsCompat.Type.ime(), shown).build()
        )
        keyboard(shown = true)
        assertEquals(View.GONE, screen.bottomVoiceSection.visibility)
        assertEquals(View.GONE, screen.actionButtonsRow.visibility)
        keyboard(shown = false)
        assertEquals(View.VISIBLE, screen.bottomVoiceSection.visibility)
    }

    @Test
    fun logsSheetShowsCopiesAndClearsTheLogs() {
        // Logged before the sheet opens, so the sheet shows earlier lines as well.
        AppLogger.log("Test", "before the sheet")
        screen.btnOpenLogs.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val logs = sheet.findViewById<TextView>(R.id.tvSheetLogs)
        assertTrue(logs.text.contains("[Test] before the sheet"))

        AppLogger.log("Test", "while open")
        // A line logged while the sheet is open is appended live.
        assertTrue(logs.text.endsWith("[Test] while open"))

        sheet.findViewById<MaterialButton>(R.id.btnSheetCopyLogs).performClick()
        val clipboard = controller.get().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(AppLogger.getAllLogs(), clipboard.primaryClip!!.getItemAt(0).text.toString())

        sheet.findViewById<MaterialButton>(R.id.btnSheetClearLogs).performClick()
        assertEquals("", AppLogger.getAllLogs())
        // Clearing empties AppLogger, and the sheet shows its cleared message in place of the
        // lines.
        assertEquals("کنسول لاگ پاک شد.", logs.text.toString())
    }

    private companion object {
        /**
         * The status text that launch waits for.
         */
        const val CONNECTED = "متصل به مک ✅"
    }
}
