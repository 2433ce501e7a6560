package com.gardefen.remotemic

import com.gardefen.remotemic.stubs.StreamingRecognizerStandIn
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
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
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class GardefenLiveStreamerTest {
    private val recognizer = StreamingRecognizerStandIn()
    private val scripted = MockWebServer()
    private val connected = CopyOnWriteArrayList<Boolean>()
    private val partials = CopyOnWriteArrayList<String>()
    private val levels = CopyOnWriteArrayList<Float>()
    private val finals = CopyOnWriteArrayList<String>()
    private val errors = CopyOnWriteArrayList<String>()

    private fun streamer(vararg endpoints: String) = GardefenLiveStreamer(
        { _, isConnected -> connected += isConnected }, { partials += it }, { levels += it },
        { finals += it }, { errors += it }, endpoints.toList()
    )

    @Before
    fun guard() = LoopbackOnly.install()

    @After
    fun close() {
        recognizer.close()
        scripted.shutdown()
        ShadowAudioRecord.clearSource()
        LoopbackOnly.assertNoneTried()
    }

    @Test
    fun streamingGivesPartialsLevelsAndTheRecognizedText() {
        val streamer = streamer(recognizer.start())
        idleUntil("connected") { connected.contains(true) }
        feedMicrophone(helloWorld)
        streamer.startStreaming()
        idleUntil("a partial of the whole speech") { partials.any { it.contains("world") } }
        streamer.stopStreaming()
        idleUntil("final text") { finals.isNotEmpty() }
        assertEquals(listOf("hello world"), finals)
        assertTrue(levels.any { it > 0f })
    }

    @Test
    fun aRefusingEndpointGivesAnErrorAndTheNextPrewarmUsesTheNextOne() {
        val refusing = "ws://127.0.0.1:${ServerSocket(0).use { it.localPort }}/stream"
        val streamer = streamer(refusing, recognizer.start())
        idleUntil("error") { errors.isNotEmpty() }
        assertEquals(listOf(false), connected)
        streamer.prewarmWebSocket()
        idleUntil("connected to the next endpoint") { connected.contains(true) }
    }

    /** The final text of a session whose server sends [parts] and then <fin>. */
    private fun finalTextOf(vararg parts: JSONObject): String {
        scripted.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val all = JSONArray(parts.toList() + part("<fin>"))
                webSocket.send(JSONObject().put("type", "data").put("parts", all).toString())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        }))
        finals.clear()
        streamer("ws://127.0.0.1:${scripted.port}/stream")
        idleUntil("final text") { finals.isNotEmpty() }
        return finals.single()
    }

    private fun part(text: String) = JSONObject().put("text", text).put("is_final", true)

    @Test
    fun theFinalTextIsSanitized() {
        scripted.start(InetAddress.getByName("127.0.0.1"), 0)
        assertEquals("سلام دنیا hello", finalTextOf(part("سلام you دنیا hello")))
        assertEquals("سلام دنیا خوب", finalTextOf(part("سلام دنیا خوب hello")))
        assertEquals("hello you big world سلام", finalTextOf(part("hello you big world سلام")))
        assertEquals("12  34", finalTextOf(part(" 12  34 ")))
        assertEquals("hello big world", finalTextOf(part("hello big world"), part(" ترجمه").put("translation_status", "translation")))
    }
}
