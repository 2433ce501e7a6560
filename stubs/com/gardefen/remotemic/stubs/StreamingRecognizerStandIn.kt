/*
 * Stand-in for the cloud streaming recognizer that GardefenLiveStreamer streams to: its wss://
 * endpoints can't be reached here, so this one is written from what that class sends and reads.
 * It listens on 127.0.0.1 and takes, on a WebSocket (any path), binary 16 kHz 16-bit mono PCM; it
 * sends {"type":"data","parts":[{"text":..., "is_final":false}]} with the text so far, and on
 * {"type":"finalize"} the final parts and a <fin> part. Speech is recognized by Pocketsphinx.
 */
package com.gardefen.remotemic.stubs

import java.io.Closeable
import java.net.InetAddress
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class StreamingRecognizerStandIn : Dispatcher(), Closeable {
    private val server = MockWebServer()

    /** Listens on 127.0.0.1 (a free port) and returns the endpoint to stream to. */
    fun start(): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "ws://127.0.0.1:${server.port}/stream"
    }

    override fun close() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().withWebSocketUpgrade(Stream())

    private class Stream : WebSocketListener() {
        private var speech: StreamingSpeech? = null

        private fun utterance(webSocket: WebSocket) = speech ?: StreamingSpeech(
            { words -> if (words.isNotEmpty()) webSocket.send(data(part(words.joinToString(" "), false))) },
            { e -> webSocket.close(1011, e.message?.take(100)) }
        ).also { speech = it }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            try {
                utterance(webSocket).add(bytes.toByteArray())
            } catch (e: IllegalArgumentException) {
                webSocket.close(1003, e.message)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (JSONObject(text).optString("type") != "finalize") return
            val ending = utterance(webSocket)
            speech = null
            ending.end { spoken ->
                val finals = if (spoken.isEmpty()) emptyList() else listOf(part(spoken, true))
                webSocket.send(data(*(finals + part("<fin>", true)).toTypedArray()))
            }
        }

        private fun part(text: String, isFinal: Boolean) = JSONObject().put("text", text).put("is_final", isFinal)

        private fun data(vararg parts: JSONObject) =
            JSONObject().put("type", "data").put("parts", JSONArray(parts.toList())).toString()

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            speech?.cancel()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            speech?.cancel()
        }
    }
}
