package com.gardefen.remotemic

import android.os.Looper
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Keeps every connection of the code under test on this machine: a non-loopback address (the
 * fixed hosts the code names) is sent to a closed local port and recorded, so that a test can
 * show that none was tried.
 */
object LoopbackOnly : ProxySelector() {
    private val outside = CopyOnWriteArrayList<URI>()
    private val closedPort = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9)))

    fun install() {
        ProxySelector.setDefault(this)
        outside.clear()
    }

    fun assertNoneTried() = assertEquals("outside addresses tried", emptyList<URI>(), outside.toList())

    override fun select(uri: URI): List<Proxy> {
        if (uri.host == "127.0.0.1" || uri.host == "localhost") return listOf(Proxy.NO_PROXY)
        outside += uri
        return closedPort
    }

    override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
}

/** Runs the main looper's due tasks until [done] holds, for at most [timeoutMs] of real time. */
fun idleUntil(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

/** 16 kHz 16-bit mono PCM of [words] spoken by espeak-ng (converted by sox). */
fun speech(words: String): ByteArray {
    val command = "espeak-ng -v en-us+m1 -s 150 --stdout \"\$0\" | sox -t wav - -r 16000 -c 1 -b 16 -e signed-integer -t raw -"
    val process = ProcessBuilder("sh", "-c", command, words).start()
    return process.inputStream.readBytes().also { check(process.waitFor() == 0) { "espeak-ng or sox failed" } }
}

val helloWorld by lazy { speech("hello world") }

/** Every AudioRecord reads [pcm], then silence, at the pace of a real microphone. */
fun feedMicrophone(pcm: ByteArray) {
    var position = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            Thread.sleep(sizeInBytes / 32L)
            audioData.fill(0, offsetInBytes, offsetInBytes + sizeInBytes)
            val n = minOf(sizeInBytes, pcm.size - position).coerceAtLeast(0)
            System.arraycopy(pcm, position, audioData, offsetInBytes, n)
            position += n
            return sizeInBytes
        }
    })
}
