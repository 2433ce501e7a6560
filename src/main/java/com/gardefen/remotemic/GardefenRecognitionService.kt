/*
 * Android speech recognition service that records microphone audio as 16 kHz mono 16-bit PCM,
 * streams it over one long-lived WebSocket to a server, and passes the server's replies back to
 * the caller's Callback on the main thread. onCreate builds the OkHttp client and opens the
 * socket. onStartListening reconnects if needed, creates a session id, sends a start message, then
 * runs a thread that sends audio frames and reports a 0–10 level through rmsChanged.
 * onStopListening and onCancel stop capture and send a stop message with the same session id.
 * currentCallback, currentSessionId, isSessionActive and latestPartialText are shared between the
 * service methods and the OkHttp listener thread.
 */
package com.gardefen.remotemic

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.log10
import kotlin.math.sqrt
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class GardefenRecognitionService : RecognitionService() {

    private val tag = "GardefenRecService"
    
    /**
     * Created in onStartListening and released and nulled by stopAudioInternal, so it is non-null
     * only while a capture is set up.
     */
    private var audioRecord: AudioRecord? = null
    private val sampleRate = 16000
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    
    /**
     * The recording thread loops while this is true. stopAudioInternal clears it so the loop ends
     * after its current read.
     */
    private val isRecording = AtomicBoolean(false)
    private var recordingThread: Thread? = null
    /**
     * Every Callback call from the socket listener or the recording thread is posted here, so the
     * caller is reached only on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    private var okHttpClient: OkHttpClient? = null
    private var webSocket: WebSocket? = null
    private val isConnected = AtomicBoolean(false)
    private var currentCallback: Callback? = null
    
    /**
     * Stays empty until the first onStartListening. Incoming messages are checked against it to
     * drop replies that belong to another session.
     */
    private var currentSessionId: String = ""
    private val isSessionActive = AtomicBoolean(false)
    /**
     * Holds the last non-empty live or partial text, so a final message with blank text can still
     * return something.
     */
    private var latestPartialText: String = ""

    override fun onCreate() {
        super.onCreate()
        Log.i(tag, "GardefenRecognitionService onCreate")
        initWebSocketClient()
    }

    /**
     * The null check makes a second call a no-op. A read timeout of 0 turns the read timeout off,
     * which an idle long-lived socket needs. The 10 second pings keep the connection alive and let
     * a dead link surface as onFailure.
     */
    private fun initWebSocketClient() {
        if (okHttpClient != null) return
        
        okHttpClient = OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(4, TimeUnit.SECONDS)
            .pingInterval(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
            
        connectWebSocket()
    }

    @Synchronized
    private fun connectWebSocket() {
        // A socket that is still connecting counts too, so no second one is opened beside it
        if (webSocket != null) return
        
        val rawHost = PreferencesManager.getServerHost(this)
        val scheme = if (rawHost.startsWith("https://") || rawHost.startsWith("wss://")) "wss" else "ws"
        val cleanHost = rawHost.removePrefix("http://")
            .removePrefix("https://")
            .removePrefix("ws://")
            .removePrefix("wss://")
        val wsUrl = "$scheme://$cleanHost/ws/stream"

        Log.d(tag, "Connecting persistent WebSocket to: $wsUrl")
        
        val req = Request.Builder().url(wsUrl).build()
        // newWebSocket returns at once and connects in the background, and the listener methods
        // below run on an OkHttp thread. If okHttpClient is null, webSocket stays null and every
        // send is skipped.
        webSocket = okHttpClient?.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.i(tag, "WebSocket connected successfully to $wsUrl")
                isConnected.set(true)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val json = JSONObject(text)
                    val type = json.optString("type")
                    val sid = json.optString("session_id")

                    // Ignore message if session ID is incorrect/stale
                    if (sid.isNotEmpty() && sid != currentSessionId && isSessionActive.get()) {
                        return
                    }

                    when (type) {
                        "live", "partial" -> {
                            val txt = json.optString("text")
                            if (txt.isNotEmpty()) {
                                latestPartialText = txt
                                val resBundle = Bundle().apply {
                                    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(txt))
                                }
                                mainHandler.post {
                                    try {
                                        currentCallback?.partialResults(resBundle)
                                    } catch (e: Exception) {
                                        Log.e(tag, "Error sending partial results", e)
                                    }
                                }
                            }
                        }
                        "final" -> {
                            var txt = json.optString("text")
                            // If the server sends final text "" after a partial "hello", the
                            // caller gets "hello".
                            if (txt.isBlank() && latestPartialText.isNotBlank()) {
                                txt = latestPartialText
                            }
                            
                            // Session is done
                            isSessionActive.set(false)
                            
                            val resBundle = Bundle().apply {
                                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(txt))
                                // The confidence is always 1.0, because the server messages shown
                                // carry no score.
                                putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(1.0f))
                            }
                            mainHandler.post {
                                try {
                                    currentCallback?.results(resBundle)
                                } catch (e: Exception) {
                                    Log.e(tag, "Error sending final results", e)
                                }
                            }
                        }
                        "error" -> {
                            // The server's message text is only logged. The caller gets only the
                            // generic ERROR_SERVER, and the session stays active.
                            val msg = json.optString("message", "Server error")
                            Log.e(tag, "WebSocket server error: $msg")
                            mainHandler.post {
                                try {
                                    currentCallback?.error(SpeechRecognizer.ERROR_SERVER)
                                } catch (e: Exception) { }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(tag, "Error parsing WS message", e)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(tag, "WebSocket failure: ${t.message}. Will reconnect on demand.")
                isConnected.set(false)
                // Clearing the reference lets the next connectWebSocket call open a fresh socket. It is
                // cleared under connectWebSocket's lock, so a socket that fails at once is stored first.
                synchronized(this@GardefenRecognitionService) { this@GardefenRecognitionService.webSocket = null }
                // A session that loses its connection ends: capture stops and the caller gets an error.
                if (isSessionActive.getAndSet(false)) {
                    // The cleanup is posted to the main thread, so capture is stopped and the
                    // error is reported on the same thread as other callback calls.
                    mainHandler.post {
                        stopAudioInternal()
                        try { currentCallback?.error(SpeechRecognizer.ERROR_NETWORK) } catch (e: Exception) { }
                    }
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(tag, "WebSocket closed ($code: $reason)")
                isConnected.set(false)
                // A normal close also frees the reference for reconnecting, but unlike onFailure
                // it sends no error to an active session.
                synchronized(this@GardefenRecognitionService) { this@GardefenRecognitionService.webSocket = null }
            }
        })
    }

    override fun onStartListening(recognizerIntent: Intent?, listener: Callback?) {
        Log.i(tag, "onStartListening invoked by system keyboard / caller")
        // Each call replaces the callback, so replies for any earlier session also go to this
        // listener.
        currentCallback = listener
        
        // Clear stale starting data
        latestPartialText = ""
        
        // Check Permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.e(tag, "Missing RECORD_AUDIO permission")
            listener?.error(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
            return
        }

        // Reconnect if disconnected
        connectWebSocket()
        
        // Generate session ID
        val timestamp = System.currentTimeMillis()
        val randomStr = UUID.randomUUID().toString().take(6)
        // For example, timestamp 1234 and a UUID starting "3f2a9c" give "sess_1234_3f2a9c".
        currentSessionId = "sess_${timestamp}_$randomStr"
        isSessionActive.set(true)
        
        // getMinBufferSize returns a negative code on unsupported settings, so maxOf also turns
        // that case into 2048 bytes.
        val bufferSize = maxOf(AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat), 2048)
        
        try {
            var record = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize
            )
            
            // If the VOICE_RECOGNITION source cannot initialize, the record is released and the
            // plain MIC source is tried once.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                record = AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    bufferSize
                )
            }
            
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                Log.e(tag, "AudioRecord state is NOT initialized")
                listener?.error(SpeechRecognizer.ERROR_AUDIO)
                return
            }
            audioRecord = record

            try { listener?.readyForSpeech(Bundle()) } catch (e: Exception) { }
            
            // Send start message
            val startMsg = JSONObject().apply {
                put("type", "start")
                put("session_id", currentSessionId)
            }
            // The start message is queued before recording begins, so on this socket it always
            // goes ahead of the first audio frame.
            webSocket?.send(startMsg.toString())
            
            audioRecord?.startRecording()
            isRecording.set(true)

            try { listener?.beginningOfSpeech() } catch (e: Exception) { }

            recordingThread = Thread {
                // 2048 bytes hold 1024 16-bit samples, the same size as shorts, so every read fits
                // the decode array.
                val buffer = ByteArray(2048)
                val shorts = ShortArray(1024)
                while (isRecording.get()) {
                    // read returns the number of bytes read, or a negative error code. A null
                    // record counts as -1, and non-positive results are skipped while the loop
                    // continues.
                    val bytesRead = audioRecord?.read(buffer, 0, buffer.size) ?: -1
                    if (bytesRead > 0) {
                        // The copy is needed because buffer is overwritten by the next read while
                        // OkHttp may still hold the frame.
                        val audioBytes = buffer.copyOf(bytesRead)
                        // Send raw audio frame in real-time
                        webSocket?.send(audioBytes.toByteString())

                        var sum = 0.0
                        val shortCount = bytesRead / 2
                        for (i in 0 until shortCount) {
                            // Samples are little-endian. The low byte is masked to stop sign
                            // extension, and the high byte keeps the sign. For example, bytes
                            // 0x34, 0x12 give 0x1234 = 4660.
                            val lo = audioBytes[i * 2].toInt() and 0xFF
                            val hi = audioBytes[i * 2 + 1].toInt() shl 8
                            shorts[i] = (lo or hi).toShort()
                            // The square is computed in Int. The largest is 32768² = 2³⁰, which
                            // fits.
                            sum += shorts[i] * shorts[i]
                        }
                        // rms is normalized to 0..1, and 20·log10(10·rms) is then clamped to
                        // 0..10. For example, rms 0.1 gives 0, rms 0.3 gives about 9.5, and
                        // anything from about 0.316 up gives 10. The 0.0001 floor avoids taking
                        // the log of zero.
                        val rms = sqrt(sum / shortCount) / 32768.0
                        val db = if (rms > 0.0001) {
                            (20 * log10(10 * rms)).toFloat().coerceIn(0f, 10f)
                        } else {
                            0f
                        }
                        // A full read is 1024 samples, or 64 ms at 16 kHz, so this posts about 16
                        // level updates a second.
                        mainHandler.post {
                            try { currentCallback?.rmsChanged(db) } catch (e: Exception) { }
                        }
                    }
                }
            }.apply { 
                priority = Thread.MAX_PRIORITY
                start() 
            }
        } catch (e: Exception) {
            Log.e(tag, "Exception during onStartListening", e)
            listener?.error(SpeechRecognizer.ERROR_AUDIO)
            stopAudioInternal()
        }
    }

    /**
     * The session stays active here, so the server's final reply for this session id still passes
     * the filter and reaches the callback.
     */
    override fun onStopListening(listener: Callback?) {
        Log.i(tag, "onStopListening received")
        try { listener?.endOfSpeech() } catch (e: Exception) { }
        stopAudioInternal()
        
        val stopMsg = JSONObject().apply {
            put("type", "stop")
            put("session_id", currentSessionId)
        }
        webSocket?.send(stopMsg.toString())
    }

    override fun onCancel(listener: Callback?) {
        Log.i(tag, "onCancel received")
        // The session is marked inactive before cleanup, so a socket failure after cancelling
        // posts no network error.
        isSessionActive.set(false)
        stopAudioInternal()
        
        val stopMsg = JSONObject().apply {
            put("type", "stop")
            put("session_id", currentSessionId)
        }
        webSocket?.send(stopMsg.toString())
    }

    /**
     * The flag is cleared first so the loop exits. join waits at most 150 ms, so it cannot block
     * its caller for longer than that.
     */
    private fun stopAudioInternal() {
        isRecording.set(false)
        try {
            audioRecord?.stop()
            audioRecord?.release()
            audioRecord = null
            recordingThread?.join(150)
            recordingThread = null
        } catch (e: Exception) {
            Log.e(tag, "Error stopping AudioRecord", e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopAudioInternal()
        try {
            // Code 1000 is a normal closure, and onClosed then clears the socket reference.
            webSocket?.close(1000, "Service destroyed")
        } catch (e: Exception) { }
    }
}
