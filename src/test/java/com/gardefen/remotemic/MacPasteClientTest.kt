/*
 * Checks MacPasteClient's dictateAudio messages for too-short audio, silence and a server error,
 * and whether testConnection succeeds, against GatewayStandIn and a closed local port, with each
 * test body run through runBlocking.
 */
package com.gardefen.remotemic

import com.gardefen.remotemic.stubs.GatewayStandIn
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MacPasteClientTest {
    private val gateway = GatewayStandIn()
    private val host = gateway.start()
    private val client = MacPasteClient()

    @After
    fun close() = gateway.close()

    @Test
    fun dictateAudioReturnsTheSpokenText() = runBlocking {
        assertEquals("hello world", client.dictateAudio(host, helloWorld).getOrThrow())
    }

    @Test
    fun dictateAudioFailsForShortAudioSilenceAndServerErrors() = runBlocking {
        val closedPort = "127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        // A closed port still gives the short-audio message, so 3199 bytes are rejected before any
        // connection is made.
        assertEquals("صدای خیلی کوتاه بود", client.dictateAudio(closedPort, ByteArray(3199)).exceptionOrNull()?.message)
        assertEquals("صدایی تشخیص داده نشد", client.dictateAudio(host, ByteArray(32000)).exceptionOrNull()?.message)
        // At 3201 bytes the audio passes the length check, and the gateway's HTTP 400 comes back
        // in the message.
        assertEquals("خطای سرور: HTTP 400", client.dictateAudio(host, ByteArray(3201)).exceptionOrNull()?.message)
    }

    @Test
    fun testConnectionAnswersOrFails() = runBlocking {
        assertTrue(client.testConnection(host).isSuccess)
        val closedPort = "127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        assertTrue(client.testConnection(closedPort).isFailure)
    }
}
