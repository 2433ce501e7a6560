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
