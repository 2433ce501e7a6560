/*
 * Stand-in for the desktop gateway: the desktop program that types what the phone sends into the
 * desktop's focused input field. That program can't be had here; this one is written from what the
 * app's code sends and reads. It keeps the desktop's input state (text, cursor, revision) instead of
 * typing, and listens on 127.0.0.1 only:
 * - WebSocket /ws/stream: on connect a sync_state with source server_init; phone_input_edit,
 *   update_input and insert_speech change the state, which goes on to the other peers as
 *   sync_state; a peer's mac_input_state or sync_state (the desktop side) is taken and sent on.
 *   start, binary PCM and stop per session_id give partial messages (text, final_text,
 *   partial_text) and one final, whose text is typed at the cursor; failures give error.
 * - GET /health; POST /paste (JSON text, cursor_pos); POST /dictate (raw 16 kHz 16-bit mono PCM in,
 *   {"text": ...} out, the text typed at the cursor).
 * Speech is recognized by Pocketsphinx (Debian's pocketsphinx).
 */
package com.gardefen.remotemic.stubs

import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONException
import org.json.JSONObject

class GatewayStandIn : Dispatcher(), Closeable {
    private val server = MockWebServer()
    private val peers = CopyOnWriteArrayList<WebSocket>()
    private var selection = 0
    private var app = "Desktop"

    var text = ""
        private set
    var cursor = 0
        private set
    var revision = 0L
        private set

    /** Listens on 127.0.0.1:[port] (0: a free one) and returns that host:port. */
    fun start(port: Int = 0): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "127.0.0.1:${server.port}"
    }

    override fun close() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse = try {
        when ("${request.method} ${request.requestUrl?.encodedPath}") {
            "GET /ws/stream" -> MockResponse().withWebSocketUpgrade(Peer())
            "GET /health" -> reply(200, JSONObject().put("status", "ok"))
            "POST /paste" -> {
                val paste = JSONObject(request.body.readUtf8())
                val pasted = paste.getString("text")
                update(pasted, paste.optInt("cursor_pos", pasted.length), 0, "http_post", null)
                reply(200, JSONObject().put("status", "ok"))
            }
            "POST /dictate" -> {
                val spoken = Pocketsphinx.recognize(request.body.readByteArray())
                type(spoken, cursor, "http_post", null)
                reply(200, JSONObject().put("text", spoken))
            }
            else -> reply(404, JSONObject().put("error", "no such path"))
        }
    } catch (e: Exception) {
        val badRequest = e is IllegalArgumentException || e is JSONException
        reply(if (badRequest) 400 else 500, JSONObject().put("error", e.message ?: e.toString()))
    }

    private fun reply(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    /** Types [spoken] at [at] as the desktop would, with a space after a word before it. */
    @Synchronized
    private fun type(spoken: String, at: Int, source: String, from: WebSocket?) {
        if (spoken.isEmpty()) return
        val pos = at.coerceIn(0, text.length)
        val piece = if (pos > 0 && !text[pos - 1].isWhitespace()) " $spoken" else spoken
        update(text.substring(0, pos) + piece + text.substring(pos), pos + piece.length, 0, source, from)
    }

    /** Takes a new input state and sends it on to every peer but [from]. */
    @Synchronized
    private fun update(
        newText: String, newCursor: Int, newSelection: Int, source: String, from: WebSocket?,
        newRevision: Long = revision + 1, newApp: String = app
    ) {
        text = newText
        cursor = newCursor.coerceIn(0, newText.length)
        selection = newSelection
        revision = newRevision
        app = newApp
        val message = state(source).toString()
        peers.filter { it !== from }.forEach { it.send(message) }
    }

    @Synchronized
    private fun state(source: String) = JSONObject().put("type", "sync_state").put("source", source)
        .put("app", app).put("text", text).put("cursor", cursor).put("selection", selection)
        .put("revision", revision).put("timestamp", System.currentTimeMillis() / 1000.0)

    /** One WebSocket peer: the phone, or the desktop side. */
    private inner class Peer : WebSocketListener() {
        private var session: Session? = null

        /** One speech session of this peer, from start to stop. */
        private inner class Session(val id: String, var cursorPos: Int, webSocket: WebSocket) {
            var lastWords = emptyList<String>()
            val speech = StreamingSpeech({ words -> partial(webSocket, this, words) }, { e -> error(webSocket, id, e) })
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            peers += webSocket
            webSocket.send(state("server_init").toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                val message = JSONObject(text)
                val source = message.optString("source", "android")
                when (val type = message.optString("type")) {
                    "phone_input_edit", "update_input" -> {
                        val edited = message.getString("text")
                        update(edited, message.optInt("cursor", edited.length), message.optInt("selection"), source, webSocket)
                    }
                    "insert_speech" -> type(message.getString("text"), message.optInt("cursor", cursor), source, webSocket)
                    "mac_input_state", "sync_state" -> {
                        val desktop = message.getString("text")
                        update(
                            desktop, message.optInt("cursor", desktop.length), message.optInt("selection"),
                            message.optString("source", "mac"), webSocket,
                            message.optLong("revision", revision + 1), message.optString("app", app)
                        )
                    }
                    "start" -> {
                        session?.speech?.cancel()
                        session = Session(message.getString("session_id"), message.optInt("cursor_pos", cursor), webSocket)
                    }
                    "stop" -> stop(webSocket, message)
                    else -> throw IllegalArgumentException("unknown message type '$type'")
                }
            } catch (e: Exception) {
                error(webSocket, "", e)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val current = session ?: return error(webSocket, "", IllegalStateException("audio came before start"))
            try {
                current.speech.add(bytes.toByteArray())
            } catch (e: IllegalArgumentException) {
                error(webSocket, current.id, e)
            }
        }

        /** Sends the words so far: those that the last partial had too are final_text. */
        private fun partial(webSocket: WebSocket, s: Session, words: List<String>) {
            val stable = words.zip(s.lastWords).takeWhile { (now, before) -> now == before }.size
            s.lastWords = words
            if (words.isEmpty()) return
            webSocket.send(
                JSONObject().put("type", "partial").put("session_id", s.id)
                    .put("text", words.joinToString(" "))
                    .put("final_text", words.take(stable).joinToString(" "))
                    .put("partial_text", words.drop(stable).joinToString(" ")).toString()
            )
        }

        private fun stop(webSocket: WebSocket, message: JSONObject) {
            val id = message.optString("session_id")
            val s = session?.takeIf { it.id == id } ?: throw IllegalStateException("no session '$id' to stop")
            session = null
            s.cursorPos = message.optInt("cursor_pos", s.cursorPos)
            s.speech.end { spoken ->
                type(spoken, s.cursorPos, "speech", webSocket)
                webSocket.send(JSONObject().put("type", "final").put("session_id", s.id).put("text", spoken).toString())
            }
        }

        private fun error(webSocket: WebSocket, sessionId: String, e: Exception) {
            webSocket.send(
                JSONObject().put("type", "error").put("session_id", sessionId)
                    .put("message", e.message ?: e.toString()).toString()
            )
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) {
            peers -= webSocket
            session?.speech?.cancel()
        }
    }
}
