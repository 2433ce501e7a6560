/*
 * Drives GardefenRecognitionService through reflection as Android's RecognitionService would,
 * using a real RecognitionService.Callback whose listener is a dynamic proxy. The proxy records
 * each on* call with its first argument in heard. startService saves a host, either from
 * GatewayStandIn or from a scripted MockWebServer, creates the service and waits on its private
 * isConnected flag, so each test begins with an open socket. Tests then call onStartListening,
 * onStopListening or onCancel and check the order of listener calls, the result bundles, the error
 * codes and whether audio levels stop.
 */
package com.gardefen.remotemic

import android.Manifest
import android.content.AttributionSource
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.IRecognitionListener
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import com.gardefen.remotemic.stubs.GatewayStandIn
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord

/** The recognizer as Android drives it: created, then onStartListening, onStopListening, onCancel. */
@RunWith(RobolectricTestRunner::class)
class GardefenRecognitionServiceTest {
    private val gateway = GatewayStandIn()
    private val scripted = MockWebServer()
    /**
     * A blocking queue so a test can wait with a timeout for the next message the scripted gateway
     * received.
     */
    private val received = LinkedBlockingQueue<JSONObject>()
    private lateinit var controller: ServiceController<GardefenRecognitionService>
    /**
     * This is only valid after startService has set controller.
     */
    private val service get() = controller.get()

    /** What the recognizer told its caller, by IRecognitionListener method. */
    private val heard = CopyOnWriteArrayList<Pair<String, Any?>>()
    /**
     * It is lazy because the Callback needs the service, which exists only once startService has
     * run.
     */
    private val callback by lazy {
        // Only methods whose names start with "on" are recorded; each call returns null, including
        // non-listener methods such as asBinder from IInterface.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IRecognitionListener::class.java)) { _, method, args ->
            if (method.name.startsWith("on")) heard += method.name to args?.firstOrNull()
            null
        }
        // The Callback constructor is not public, so it is found by its parameter types and made
        // accessible before newInstance.
        RecognitionService.Callback::class.java.getDeclaredConstructor(
            RecognitionService::class.java, IRecognitionListener::class.java, AttributionSource::class.java
        ).run {
            isAccessible = true
            newInstance(service, listener, AttributionSource.Builder(0).build()) as RecognitionService.Callback
        }
    }

    /** Calls the recognizer as Android's RecognitionService does (its callbacks are protected). */
    private fun call(name: String, vararg args: Any) {
        // Each argument is mapped to a declared parameter type, an Intent to Intent and anything
        // else to Callback, to match onStartListening(Intent, Callback) and the one-argument
        // onStopListening and onCancel.
        val types = args.map { if (it is Intent) Intent::class.java else RecognitionService.Callback::class.java }
        GardefenRecognitionService::class.java.getDeclaredMethod(name, *types.toTypedArray())
            .apply { isAccessible = true }.invoke(service, *args)
    }

    /**
     * Returns the first arguments of the named method, in call order.
     */
    private fun heardOf(name: String) = heard.filter { it.first == name }.map { it.second }

    /** Fails if audio levels still come after what was already heard, i.e. the recording goes on. */
    private fun assertRecordingStopped() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val levels = heardOf("onRmsChanged").size
        // This is a real sleep because the recording delivers levels from outside the looper, and
        // the idle before and after flushes any levels already posted to the main looper.
        Thread.sleep(300)
        looper.idle()
        assertEquals(levels, heardOf("onRmsChanged").size)
    }

    private fun startService(host: String) {
        LoopbackOnly.install()
        // The host is saved before create, because the service connects while it is being created.
        PreferencesManager.setServerHost(RuntimeEnvironment.getApplication(), host)
        controller = Robolectric.buildService(GardefenRecognitionService::class.java).create()
        // isConnected is private, so it is read by reflection as the AtomicBoolean the service
        // sets.
        val connected = GardefenRecognitionService::class.java.getDeclaredField("isConnected")
            .apply { isAccessible = true }.get(service) as AtomicBoolean
        idleUntil("socket open") { connected.get() }
    }

    /** A gateway of the test's own that answers each message [reply] gives an answer for. */
    private fun scriptedGateway(reply: (type: String, sessionId: String) -> String?): String {
        // Only one connection is scripted, and when reply returns null the gateway stays silent
        // for that message.
        scripted.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = JSONObject(text).also { received += it }
                // Each reply gets the message's session_id, so scripted answers can echo it.
                reply(message.getString("type"), message.getString("session_id"))?.let { webSocket.send(it) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        }))
        scripted.start(InetAddress.getByName("127.0.0.1"), 0)
        // Returns host:port without a scheme, which is the form setServerHost stores.
        return "127.0.0.1:${scripted.port}"
    }

    @Before
    fun allowRecording() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)

    @After
    fun close() {
        // Tests that fail before startService leave controller unset, so destroy is skipped.
        if (::controller.isInitialized) controller.destroy()
        Thread.sleep(300) // the socket's close handshake ends before the test does
        gateway.close()
        scripted.shutdown()
        ShadowAudioRecord.clearSource()
        LoopbackOnly.assertNoneTried()
    }

    @Test
    fun androidFindsTheRecognizerThroughTheManifest() {
        startService(gateway.start())
        val found = service.packageManager
            .queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).single()
        assertEquals(GardefenRecognitionService::class.java.name, found.serviceInfo.name)
        assertEquals(R.xml.recognition_service, found.serviceInfo.metaData.getInt(RecognitionService.SERVICE_META_DATA))
    }

    @Test
    fun listeningStreamsTheSpeechAndReportsItsText() {
        startService(gateway.start())
        feedMicrophone(helloWorld)
        call("onStartListening", Intent(), callback)
        // No idle runs between the call and this check, so onReadyForSpeech and
        // onBeginningOfSpeech are sent synchronously, in that order.
        assertEquals(listOf("onReadyForSpeech", "onBeginningOfSpeech"), heard.take(2).map { it.first })
        idleUntil("a partial result of the whole speech") {
            heardOf("onPartialResults").any { (it as Bundle).getStringArrayList("results_recognition")!![0].contains("world") }
        }
        call("onStopListening", callback)
        idleUntil("results") { heardOf("onResults").isNotEmpty() }
        val results = heardOf("onResults").single() as Bundle
        assertEquals(listOf("hello world"), results.getStringArrayList("results_recognition"))
        // The one result comes with a confidence array of exactly [1f].
        assertArrayEquals(floatArrayOf(1f), results.getFloatArray("confidence_scores"), 0f)
        assertEquals(1, heardOf("onEndOfSpeech").size)
        assertTrue(heardOf("onRmsChanged").any { (it as Float) > 0f })
    }

    @Test
    fun withoutRecordAudioItReportsInsufficientPermissions() {
        startService(gateway.start())
        // The permission is denied after connecting, so the only failure left is the permission
        // check.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        call("onStartListening", Intent(), callback)
        // The whole record is that single onError, with no onReadyForSpeech before it.
        assertEquals(listOf("onError" to SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS), heard.toList())
    }

    @Test
    fun anErrorFromTheGatewayIsAServerError() {
        // The gateway answers the start message with an error, which the service reports as
        // ERROR_SERVER.
        startService(scriptedGateway { type, _ -> if (type == "start") """{"type":"error","message":"busy"}""" else null })
        feedMicrophone(ByteArray(0))
        call("onStartListening", Intent(), callback)
        idleUntil("error") { heardOf("onError").isNotEmpty() }
        assertEquals(listOf(SpeechRecognizer.ERROR_SERVER), heardOf("onError"))
    }

    @Test
    fun aConnectionDropWhileListeningIsANetworkErrorAndStopsTheRecording() {
        startService(gateway.start())
        feedMicrophone(ByteArray(0))
        call("onStartListening", Intent(), callback)
        // Closing the gateway while listening drops the socket in the middle of the session.
        gateway.close()
        idleUntil("error") { heardOf("onError").isNotEmpty() }
        assertEquals(listOf(SpeechRecognizer.ERROR_NETWORK), heardOf("onError"))
        assertRecordingStopped()
    }

    @Test
    fun aBlankFinalReturnsTheLastPartialText() {
        // The partial arrives on start and a blank final arrives on stop, so the result falls back
        // to "hello there".
        startService(scriptedGateway { type, sessionId ->
            when (type) {
                "start" -> """{"type":"partial","session_id":"$sessionId","text":"hello there"}"""
                "stop" -> """{"type":"final","session_id":"$sessionId","text":" "}"""
                else -> null
            }
        })
        feedMicrophone(ByteArray(0))
        call("onStartListening", Intent(), callback)
        idleUntil("partial") { heardOf("onPartialResults").isNotEmpty() }
        call("onStopListening", callback)
        idleUntil("results") { heardOf("onResults").isNotEmpty() }
        assertEquals(listOf("hello there"), (heardOf("onResults").single() as Bundle).getStringArrayList("results_recognition"))
    }

    @Test
    fun cancelStopsTheRecordingAndTheGatewaySession() {
        startService(scriptedGateway { _, _ -> null })
        feedMicrophone(ByteArray(0))
        call("onStartListening", Intent(), callback)
        // Waits up to five seconds; !! fails the test if no start message arrived.
        val start = received.poll(5, TimeUnit.SECONDS)!!
        call("onCancel", callback)
        val stop = received.poll(5, TimeUnit.SECONDS)!!
        // The cancel sends a stop message carrying the same session_id as the start.
        assertEquals("stop" to start.getString("session_id"), stop.getString("type") to stop.getString("session_id"))
        assertRecordingStopped()
    }
}
