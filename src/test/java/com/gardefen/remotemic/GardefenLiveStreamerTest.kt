/*
 * Tests GardefenLiveStreamer under Robolectric, against the endpoint that recognizer.start()
 * returns or against a MockWebServer scripted for each test. Every streamer is built through
 * streamer(), whose five callbacks append to lists that the tests poll, and close() stops every
 * streamer built. A streamer opens its socket when it is constructed, so tests wait for a
 * connection before feeding the shadow microphone and calling startStreaming. finalTextOf and
 * endingWith script a server that sends the given text parts followed by a "<fin>" part, and the
 * tests read the streamer's final text from that.
 */
package com.gardefen.remotemic

import android.media.AudioRecord
import android.os.Looper
import android.os.Parcel
import com.gardefen.remotemic.stubs.StreamingRecognizerStandIn
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class GardefenLiveStreamerTest {
    private val recognizer = StreamingRecognizerStandIn()
    private val scripted = MockWebServer()
    /**
     * The lists are CopyOnWriteArrayList so the callbacks can append from any thread while the
     * test thread reads and filters them.
     */
    private val connected = CopyOnWriteArrayList<Boolean>()
    private val partials = CopyOnWriteArrayList<String>()
    private val levels = CopyOnWriteArrayList<Float>()
    private val finals = CopyOnWriteArrayList<String>()
    private val errors = CopyOnWriteArrayList<String>()

    /**
     * Holds every streamer built, including those made inside finalTextOf, so close() can stop all
     * of them.
     */
    private val streamers = CopyOnWriteArrayList<GardefenLiveStreamer>()

    /**
     * The arguments follow the constructor's order: connection state (its first parameter is
     * ignored), partial text, level, final text, error, then the endpoints in the order they are
     * tried.
     */
    private fun streamer(vararg endpoints: String) = GardefenLiveStreamer(
        { _, isConnected -> connected += isConnected }, { partials += it }, { levels += it },
        { finals += it }, { errors += it }, endpoints.toList()
    ).also { streamers += it }

    @Before
    fun guard() = LoopbackOnly.install()

    @After
    fun close() {
        streamers.forEach { it.stopStreaming() } // no recording is left running for the next test
        recognizer.close()
        scripted.shutdown()
        ShadowAudioRecord.clearSource()
        LoopbackOnly.assertNoneTried()
    }

    @Test
    fun streamingGivesPartialsLevelsAndTheRecognizedText() {
        val streamer = streamer(recognizer.start())
        // Nothing has been started yet, so a true here comes from the connection that construction
        // opens.
        idleUntil("connected") { connected.contains(true) }
        // The microphone is fed before startStreaming so the recording reads the speech from its
        // first buffer.
        feedMicrophone(helloWorld)
        streamer.startStreaming()
        idleUntil("a partial of the whole speech") { partials.any { it.contains("world") } }
        streamer.stopStreaming()
        idleUntil("final text") { finals.isNotEmpty() }
        assertEquals(listOf("hello world"), finals)
        // A level above zero shows that the fed speech, not silence, reached the level callback.
        assertTrue(levels.any { it > 0f })
    }

    @Test
    fun aRefusingEndpointGivesAnErrorAndTheNextPrewarmUsesTheNextOne() {
        // Binding port 0 picks a free port and closing it at once leaves an address that refuses
        // connections.
        val refusing = "ws://127.0.0.1:${ServerSocket(0).use { it.localPort }}/stream"
        val streamer = streamer(refusing, recognizer.start())
        idleUntil("error") { errors.isNotEmpty() }
        // The refused connect reports exactly one false and never a true.
        assertEquals(listOf(false), connected)
        // The second endpoint is only reached through this prewarm, so the connection that follows
        // shows the streamer moved on.
        streamer.prewarmWebSocket()
        idleUntil("connected to the next endpoint") { connected.contains(true) }
    }

    /** A server that answers finalize with "hello" and <fin> at once, after a 200 ms handshake. */
    @Test
    fun aSessionStartedWhileConnectingUsesThatSocketAndGivesOneFinal() {
        scripted.start(InetAddress.getByName("127.0.0.1"), 0)
        // The 200 ms header delay keeps the handshake open, so startStreaming below runs while the
        // socket is still connecting.
        val session = MockResponse().setHeadersDelay(200, TimeUnit.MILLISECONDS).withWebSocketUpgrade(object : WebSocketListener() {
            // The server sends the same "hello" plus "<fin>" reply to each text message it gets,
            // not only to one kind.
            override fun onMessage(webSocket: WebSocket, text: String) {
                webSocket.send(endingWith(part("hello")))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        })
        repeat(2) { scripted.enqueue(session) } // the second for the prewarm after the final
        val streamer = streamer("ws://127.0.0.1:${scripted.port}/stream")
        // Empty audio means the only text in the session is the scripted reply.
        feedMicrophone(ByteArray(0))
        streamer.startStreaming()
        idleUntil("connected") { connected.contains(true) }
        // One request shows the session reused the socket that was already connecting instead of
        // opening a second one.
        assertEquals(1, scripted.requestCount)
        streamer.stopStreaming()
        idleUntil("final text") { finals.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS) // past the stop's 650 ms fallback
        // After the fallback time has passed, there is still exactly one final.
        assertEquals(listOf("hello"), finals)
    }

    @Test
    @Config(shadows = [BrokenMicrophone::class])
    fun aMicrophoneThatFailsIsTriedAgainOnTheNextStart() {
        val streamer = streamer(recognizer.start())
        streamer.startStreaming()
        streamer.startStreaming()
        assertEquals(2, errors.count { it == "عدم امکان راه‌اندازی سخت‌افزار میکروفون" })
    }

    /** The final text of a session whose server sends [parts] and then <fin>. */
    private fun finalTextOf(vararg parts: JSONObject): String {
        // Each call queues one upgrade, and the server sends the parts as soon as the socket
        // opens, without waiting for a message.
        scripted.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(endingWith(*parts))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        }))
        // Clearing makes single() see only this session's final, even though earlier streamers
        // stay alive until close().
        finals.clear()
        // The streamer is not kept, because its construction alone connects and triggers the
        // scripted parts.
        streamer("ws://127.0.0.1:${scripted.port}/stream")
        idleUntil("final text") { finals.isNotEmpty() }
        return finals.single()
    }

    /**
     * Each part is marked is_final, so it counts toward the final text.
     */
    private fun part(text: String) = JSONObject().put("text", text).put("is_final", true)

    /** A data message with [parts] and then <fin>, which ends the session. */
    private fun endingWith(vararg parts: JSONObject) =
        JSONObject().put("type", "data").put("parts", JSONArray(parts.toList() + part("<fin>"))).toString()

    @Test
    fun theFinalTextIsSanitized() {
        // The server is started once, and each finalTextOf call queues its own response.
        scripted.start(InetAddress.getByName("127.0.0.1"), 0)
        // In these cases, "you" between two Persian words is dropped, and a trailing "hello" after
        // Persian text is dropped in the second case but kept in the first.
        assertEquals("سلام دنیا hello", finalTextOf(part("سلام you دنیا hello")))
        assertEquals("سلام دنیا خوب", finalTextOf(part("سلام دنیا خوب hello")))
        assertEquals("hello you big world سلام", finalTextOf(part("hello you big world سلام")))
        // Outer spaces are trimmed while the double space inside is kept.
        assertEquals("12  34", finalTextOf(part(" 12  34 ")))
        // A part with translation_status "translation" is left out of the final text.
        assertEquals("hello big world", finalTextOf(part("hello big world"), part(" ترجمه").put("translation_status", "translation")))
    }
}

/** A microphone that another app holds: every AudioRecord fails to initialize. */
@Implements(AudioRecord::class)
class BrokenMicrophone {
    /**
     * Returning AudioRecord.ERROR from the native setup makes construction report a failed
     * initialization; the parameter list has to match the platform's native method for Robolectric
     * to bind this shadow.
     */
    @Implementation
    @Suppress("UNUSED_PARAMETER")
    protected fun native_setup(
        recorder: Any?, attributes: Any?, sampleRate: IntArray?, channelMask: Int, channelIndexMask: Int, format: Int,
        bufferSize: Int, session: IntArray?, attribution: Parcel?, nativeRecord: Long, sharedHistoryMs: Int, halFlags: Int
    ): Int = AudioRecord.ERROR
}
