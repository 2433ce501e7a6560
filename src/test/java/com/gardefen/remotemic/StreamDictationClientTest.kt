/*
 * Tests StreamDictationClient against GatewayStandIn. connect builds a client whose connection
 * callback sets connected and whose seventh callback stores the completed text; the other
 * callbacks do nothing and the fifth argument is null. close() releases the client and gives the
 * socket time to close. The tests cover typing speech at a desktop cursor, not reconnecting after
 * release, and sending the whole recording to /dictate when the socket never opens.
 */
package com.gardefen.remotemic

import android.os.Looper
import com.gardefen.remotemic.stubs.GatewayStandIn
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class StreamDictationClientTest {
    private val gateway = GatewayStandIn()
    private var client: StreamDictationClient? = null
    private var connected = false
    private var completed: String? = null

    private fun connect(host: String) = StreamDictationClient(
        host, { connected = it }, {}, {}, null, {}, { completed = it }, {}
    ).also { client = it }

    @Before
    fun guard() = LoopbackOnly.install()

    @After
    fun close() {
        client?.release()
        Thread.sleep(300) // the socket's close handshake ends before the test does
        gateway.close()
        ShadowAudioRecord.clearSource()
        LoopbackOnly.assertNoneTried()
    }

    @Test
    fun sendSpeechInsertTypesAtTheDesktopCursor() {
        val client = connect(gateway.start())
        idleUntil("connected") { connected }
        client.sendPhoneEdit("Dear team", 9)
        // "hello" goes in at cursor 4 of "Dear team", which gives "Dear hello team" and a cursor
        // of 10, the end of "Dear hello".
        client.sendSpeechInsert("hello", 4)
        idleUntil("desktop text") { gateway.text == "Dear hello team" }
        assertEquals(10, gateway.cursor)
    }

    @Test
    fun releasedItDoesNotReconnect() {
        val client = connect(gateway.start())
        idleUntil("connected") { connected }
        // After release the connection callback reports false, and nothing reconnects afterwards.
        client.release()
        idleUntil("disconnected") { !connected }
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS) // past the reconnect delay
        Thread.sleep(300)
        // A reconnect goes to the next candidate, a fixed outside host, which LoopbackOnly records.
        LoopbackOnly.assertNoneTried()
    }

    /** The gateway's socket never answers its upgrade, so the phone is still connecting at release. */
    @Test
    fun releaseWhileNotConnectedSendsTheWholeAudioToDictate() {
        // Every request except /ws/stream is passed on to the gateway's dispatcher, while
        // /ws/stream gets NO_RESPONSE, so the upgrade hangs.
        val front = MockWebServer()
        front.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/ws/stream") MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
                else gateway.dispatch(request)
        }
        front.start(InetAddress.getByName("127.0.0.1"), 0)
        try {
            val client = connect("127.0.0.1:${front.port}")
            feedMicrophone(helloWorld)
            client.startRecording(0)
            // Sleeps long enough for the fed audio at 32 bytes per millisecond plus 300 ms; for
            // example, 32000 bytes gives 1300 ms.
            Thread.sleep(helloWorld.size / 32L + 300)
            client.stopRecording(0)
            idleUntil("text from /dictate") { completed != null }
            assertEquals("hello world", completed)
            // The first request is the stalled upgrade, and the second, taken with a timeout, is
            // /dictate.
            assertEquals("/ws/stream", front.takeRequest().path)
            val dictate = front.takeRequest(5, TimeUnit.SECONDS)!!
            assertEquals("/dictate", dictate.path)
            // A body at least as large as the fed audio shows that the whole recording was sent.
            assertTrue(dictate.bodySize >= helloWorld.size)
        } finally {
            front.shutdown()
        }
    }
}
