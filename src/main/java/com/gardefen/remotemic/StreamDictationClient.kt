/*
 * Streams 16 kHz mono PCM from the microphone to a dictation server over a WebSocket. It relays
 * the server's transcription and editor-sync messages back through the constructor callbacks.
 * Construction opens the socket at once, and every failure or close rotates to the next candidate
 * host and reconnects after a delay until release() runs. startRecording creates a session id and
 * starts a capture thread that queues each chunk, keeps a full copy and drains the queue whenever
 * connected. stopRecording either sends a stop frame or, without a connection, posts the whole
 * session's audio over HTTP, and the send methods push text edits over the same socket.
 */
package com.gardefen.remotemic

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Most callbacks are posted through mainHandler. The exception is onError in startRecording's
 * failure paths, which runs directly on the caller's thread.
 */
class StreamDictationClient(
    private val host: String,
    private val onConnectionStateChanged: (Boolean) -> Unit,
    private val onSyncStateReceived: (SyncStatePayload) -> Unit,
    private val onPartialSpeechText: (String) -> Unit,
    private val onLiveSpeechUpdate: ((String, String, String) -> Unit)? = null,
    private val onAudioLevel: (Float) -> Unit,
    private val onSpeechCompleted: (String) -> Unit,
    private val onError: (String) -> Unit
) {
    private val tag = "StreamDictationClient"

    // مشخصات صدا: ۱۶ کیلوهرتز، مونو، PCM شانزده بیتی
    private val sampleRate = 16000
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT

    /**
     * Created in startRecording and nulled in stopRecording; the capture loop reads it on each
     * pass and treats null as a -1 read.
     */
    private var audioRecord: AudioRecord? = null
    private var recordingThread: Thread? = null
    /**
     * Loop condition of the capture thread and guard against a double start or stop; cleared by
     * stopRecording and release.
     */
    private val isRecording = AtomicBoolean(false)
    /**
     * Lets OkHttp callback threads and the capture thread hand results to the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // صف تکه‌های صدا برای ارسال به سوکت
    private val audioChunkQueue = ConcurrentLinkedQueue<ByteArray>()

    // بافر کامل صدای جلسه برای ارسال از طریق HTTP در صورت قطع سوکت
    private val fullAudioSessionBuffer = ByteArrayOutputStream()

    /**
     * Never reset, and always used modulo candidateHosts.size. With four hosts, index 5 picks
     * entry 1, and the HTTP fallback reuses whatever index is current.
     */
    private var currentHostIndex = 0
    /**
     * Counts consecutive failures for the reconnect delay and returns to 0 in onOpen.
     */
    private var retryAttempt = 0

    /**
     * The constructor host comes first, and distinct() drops a fixed entry equal to it, so the
     * list holds three or four hosts.
     */
    private val candidateHosts = listOf(
        host,
        "203.0.113.10:8089",
        "203.0.113.10:8999",
        "203.0.113.20:8999"
    ).distinct()

    /**
     * A zero read timeout lets the long-lived socket sit idle without being cut, and 15 s pings
     * keep it exercised. The 3.5 s connect timeout bounds each host attempt before rotation.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(3500, TimeUnit.MILLISECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(4000, TimeUnit.MILLISECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Assigned as soon as newWebSocket returns, before onOpen, and nulled on disconnect; that is
     * why callers also check isConnected.
     */
    private var activeWebSocket: WebSocket? = null
    private val isConnected = AtomicBoolean(false)
    /**
     * Blocks overlapping attempts; only onOpen and handleDisconnect clear it.
     */
    private val isConnecting = AtomicBoolean(false)
    private var currentSessionId: String = ""
    /**
     * True from startRecording until a final message or a capture failure. It decides which
     * partials are shown and whether a drain must send a start frame.
     */
    private val isSessionActive = AtomicBoolean(false)
    /**
     * Lets the start frame go out once per session, either in startRecording or in the first drain
     * after a later connect.
     */
    private val startFrameSentForSession = AtomicBoolean(false)
    /**
     * Checked only by handleDisconnect, to stop the reconnect loop.
     */
    private val isReleased = AtomicBoolean(false)

    init {
        // Connecting at construction means the socket is usually open before the first recording.
        connectWebSocket()
    }

    @Synchronized
    fun connectWebSocket() {
        if (isConnected.get() && activeWebSocket != null) return
        // getAndSet both tests and claims the attempt, so a second caller returns while one is
        // pending.
        if (isConnecting.getAndSet(true)) return

        val targetHost = candidateHosts[currentHostIndex % candidateHosts.size]
        
        // جدا کردن host:port از پروتکل
        val cleanHost = targetHost.removePrefix("http://").removePrefix("https://").removePrefix("ws://").removePrefix("wss://")
        val wsUrl = "ws://$cleanHost/ws/stream"

        AppLogger.log(tag, "اتصال به سوکت همگام‌سازی بلادرنگ ($targetHost): $wsUrl")

        val req = Request.Builder()
            .url(wsUrl)
            .header("User-Agent", "GardefenAndroidRemote/5.9")
            .build()

        activeWebSocket = okHttpClient.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Reads the index at open time; a later disconnect will advance it.
                val connectedHost = candidateHosts[currentHostIndex % candidateHosts.size]
                AppLogger.log(tag, "🟢 سوکت همگام‌سازی بلادرنگ متصل شد ($connectedHost)")
                isConnected.set(true)
                isConnecting.set(false)
                // Resets the backoff so the next failure starts again at 350 ms.
                retryAttempt = 0

                mainHandler.post { onConnectionStateChanged(true) }

                // اگر در طول قطعی صدایی برای ارسال جمع شده باشد، صف بلافاصله تخلیه می‌شود
                drainAudioQueue(webSocket)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    // Malformed JSON throws and is only logged by the catch below.
                    val json = JSONObject(text)
                    val type = json.optString("type")
                    val source = json.optString("source", "")

                    // Sync messages return before any session check, so editor state flows whether
                    // or not a recording is running.
                    if (type == "sync_state" || type == "mac_input_state") {
                        // Missing fields get defaults: cursor falls back to the text length ("abc"
                        // gives 3), selection to 0 and timestamp to the current time in seconds.
                        val payload = SyncStatePayload(
                            source = source,
                            app = json.optString("app", "Mac"),
                            text = json.optString("text", ""),
                            cursor = json.optInt("cursor", json.optString("text", "").length),
                            selection = json.optInt("selection", 0),
                            revision = json.optLong("revision", 0L),
                            timestamp = json.optDouble("timestamp", System.currentTimeMillis() / 1000.0)
                        )

                        mainHandler.post { onSyncStateReceived(payload) }
                        return
                    }

                    val sid = json.optString("session_id")

                    when (type) {
                        "partial", "live" -> {
                            // A partial is shown if it has no session id, matches the current
                            // session, or arrives while no session is active. Only a tagged
                            // partial from another session during a recording is dropped.
                            if (sid.isEmpty() || sid == currentSessionId || !isSessionActive.get()) {
                                val liveText = json.optString("text", "")
                                val finalPart = json.optString("final_text", "")
                                val partialPart = json.optString("partial_text", "")
                                mainHandler.post { 
                                    onPartialSpeechText(liveText) 
                                    onLiveSpeechUpdate?.invoke(liveText, finalPart, partialPart)
                                }
                            }
                        }
                        "final" -> {
                            val finalText = json.optString("text")
                            // Ends the session whatever session id the message carries, so later
                            // partials from any session are shown again.
                            isSessionActive.set(false)
                            AppLogger.log(tag, "⚡ صوت پردازش و در مک درج شد: '$finalText'")
                            mainHandler.post { onSpeechCompleted(finalText) }
                        }
                        "error" -> {
                            // The server's message is forwarded, with a generic text when it is
                            // missing.
                            val msg = json.optString("message", "خطای سرور")
                            AppLogger.log(tag, "❌ خطای سرور: $msg")
                            mainHandler.post { onError(msg) }
                        }
                    }
                } catch (e: Exception) {
                    // Bad messages are skipped without affecting the connection.
                    Log.e(tag, "Message parse error", e)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                AppLogger.log(tag, "🔴 قطع سوکت: ${t.message}. تلاش مجدد...")
                // Failure and close both route here, so either one triggers the same rotation and
                // retry.
                handleDisconnect()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                AppLogger.log(tag, "سوکت بسته شد ($code). تلاش مجدد...")
                handleDisconnect()
            }

            private fun handleDisconnect() {
                // Clearing isConnecting here allows the delayed connectWebSocket to proceed.
                isConnected.set(false)
                isConnecting.set(false)
                activeWebSocket = null
                mainHandler.post { onConnectionStateChanged(false) }
                // A released client is not reconnected
                if (isReleased.get()) return

                // Moves to the next host before retrying, so each attempt after a drop tries a
                // different entry when there are several.
                currentHostIndex++
                retryAttempt++
                val delayMs = if (retryAttempt <= 2) 350L else Math.min(500L * (1L shl Math.min(retryAttempt, 2)), 2000L)

                // The first two retries wait 350 ms. From the third on the shift is capped at 2,
                // giving 500 × 4 = 2000 ms, so every later retry waits 2 s.
                mainHandler.postDelayed({ connectWebSocket() }, delayMs)
            }
        })
    }

    // Synchronized: the open callback and the recording thread both drain, and chunks keep their order
    @Synchronized
    private fun drainAudioQueue(ws: WebSocket) {
        // A session started while disconnected gets its start frame here, ahead of its buffered
        // audio, carrying the session id but no cursor_pos.
        if (isSessionActive.get() && !startFrameSentForSession.get()) {
            val startFrame = JSONObject().apply {
                put("type", "start")
                put("session_id", currentSessionId)
            }.toString()
            ws.send(startFrame)
            startFrameSentForSession.set(true)
        }

        // Each chunk becomes one binary frame, sent in capture order.
        while (audioChunkQueue.isNotEmpty()) {
            val chunk = audioChunkQueue.poll() ?: break
            ws.send(chunk.toByteString())
        }
    }

    /**
     * Starts a connection if needed but does not wait for it. The message goes to whatever
     * activeWebSocket holds at that moment and is skipped when it is null; type and action carry
     * the same value.
     */
    fun sendSpeechInsert(speechText: String, cursor: Int) {
        if (!isConnected.get() || activeWebSocket == null) connectWebSocket()
        val payload = JSONObject().apply {
            put("type", "insert_speech")
            put("action", "insert_speech")
            put("source", "android")
            put("text", speechText)
            put("cursor", cursor)
            put("timestamp", System.currentTimeMillis() / 1000.0)
        }
        activeWebSocket?.send(payload.toString())
    }

    /**
     * Same delivery rules as sendSpeechInsert, plus a selection field defaulting to 0.
     */
    fun sendPhoneEdit(text: String, cursor: Int, selection: Int = 0) {
        if (!isConnected.get() || activeWebSocket == null) connectWebSocket()
        val payload = JSONObject().apply {
            put("type", "phone_input_edit")
            put("action", "phone_input_edit")
            put("source", "android")
            put("text", text)
            put("cursor", cursor)
            put("selection", selection)
            put("timestamp", System.currentTimeMillis() / 1000.0)
        }
        activeWebSocket?.send(payload.toString())
    }

    /**
     * Same shape as sendPhoneEdit but tagged update_input.
     */
    fun sendForceReplace(text: String, cursor: Int, selection: Int = 0) {
        if (!isConnected.get() || activeWebSocket == null) connectWebSocket()
        val payload = JSONObject().apply {
            put("type", "update_input")
            put("action", "update_input")
            put("source", "android")
            put("text", text)
            put("cursor", cursor)
            put("selection", selection)
            put("timestamp", System.currentTimeMillis() / 1000.0)
        }
        activeWebSocket?.send(payload.toString())
    }

    fun startRecording(cursorPos: Int): String {
        // A second start while recording returns the running session's id without restarting
        // capture.
        if (isRecording.get()) return currentSessionId

        // Ids look like sess_<epoch millis>_<first six UUID characters>.
        currentSessionId = "sess_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(6)}"
        isRecording.set(true)
        isSessionActive.set(true)
        startFrameSentForSession.set(false)
        // Drops unsent chunks from an earlier session so they are not sent under the new id.
        audioChunkQueue.clear()

        synchronized(fullAudioSessionBuffer) { fullAudioSessionBuffer.reset() }

        // When connected the start frame carries cursor_pos now; otherwise the drain in onOpen
        // sends it later.
        if (isConnected.get() && activeWebSocket != null) {
            val startFrame = JSONObject().apply {
                put("type", "start")
                put("session_id", currentSessionId)
                put("cursor_pos", cursorPos)
            }.toString()
            activeWebSocket?.send(startFrame)
            startFrameSentForSession.set(true)
        } else {
            connectWebSocket()
        }

        AppLogger.log(tag, "🎙️ شروع استریم گفتار در موقعیت نشانگر $cursorPos...")

        // Never smaller than 2048 bytes, the capture thread's read size.
        val bufferSize = Math.max(
            AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat),
            2048
        )

        try {
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize
            )

            // On this failure the returned id belongs to a session already marked inactive.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                AppLogger.log(tag, "❌ سخت‌افزار میکروفون راه‌اندازی نشد")
                onError("خطا در راه‌اندازی سخت‌افزار میکروفون")
                audioRecord?.release()
                audioRecord = null
                isRecording.set(false)
                isSessionActive.set(false)
                return currentSessionId
            }

            audioRecord?.startRecording()

            recordingThread = Thread {
                // 2048 bytes hold 1024 16-bit samples, about 64 ms at 16 kHz; shorts matches that
                // count.
                val audioBuffer = ByteArray(2048)
                val shorts = ShortArray(1024)

                while (isRecording.get()) {
                    // Only positive counts are used; zero, error codes and the null fallback all
                    // skip the iteration.
                    val readCount = audioRecord?.read(audioBuffer, 0, audioBuffer.size) ?: -1
                    if (readCount > 0) {
                        // audioBuffer is reused on every read, so the queue and session buffer
                        // need their own copy, trimmed to readCount.
                        val safeCopy = if (readCount == audioBuffer.size) audioBuffer.clone() else audioBuffer.copyOf(readCount)

                        // افزودن به صف ارسال سوکت
                        audioChunkQueue.offer(safeCopy)

                        // ذخیره صدا در بافر پشتیبان جلسه
                        synchronized(fullAudioSessionBuffer) {
                            // Kept in full so stopRecording can post the whole session over HTTP
                            // if the socket is down.
                            fullAudioSessionBuffer.write(safeCopy)
                        }

                        // تخلیه آنی صف اگر سوکت زنده است
                        activeWebSocket?.let { ws -> if (isConnected.get()) drainAudioQueue(ws) }

                        // محاسبه سطح صدا برای نوار انیمیشن
                        var sum = 0.0
                        val samplesCount = readCount / 2
                        for (i in 0 until samplesCount) {
                            // Builds each little-endian sample: the low byte is masked to 0..255
                            // and the high byte's sign carries through toShort.
                            val sample = (safeCopy[i * 2].toInt() and 0xFF) or (safeCopy[i * 2 + 1].toInt() shl 8)
                            shorts[i] = sample.toShort()
                            sum += (shorts[i] * shorts[i]).toDouble()
                        }
                        // Root mean square of the chunk's samples.
                        val amplitude = Math.sqrt(sum / samplesCount)
                        // Scales RMS against full scale and clamps to 0..1. An RMS of 3641 gives
                        // 3641 / 32768 × 4.5 ≈ 0.5, and anything above about 7282 reads as 1.0.
                        val soundLevel = Math.min(Math.max((amplitude / 32768.0) * 4.5, 0.0), 1.0).toFloat()
                        mainHandler.post { onAudioLevel(soundLevel) }
                    }
                }
            }

            // Gives capture priority so reads keep pace with the 16 kHz stream.
            recordingThread?.priority = Thread.MAX_PRIORITY
            recordingThread?.start()
        } catch (e: Exception) {
            AppLogger.log(tag, "خطای ضبط: ${e.message}")
            // Any exception while creating or starting capture ends the session here.
            onError("خطای میکروفون: ${e.localizedMessage}")
            isRecording.set(false)
            isSessionActive.set(false)
        }

        return currentSessionId
    }

    fun stopRecording(cursorPos: Int) {
        // Ignores a stop with no active recording.
        if (!isRecording.get()) return
        isRecording.set(false)

        try {
            audioRecord?.stop()
            // Waits at most 300 ms for the loop to see the cleared flag before the recorder is
            // released.
            recordingThread?.join(300)
            recordingThread = null
            audioRecord?.release()
            audioRecord = null
        } catch (e: Exception) {
            Log.e(tag, "Error releasing audio hardware", e)
        }

        // Snapshot, because handleDisconnect can null the field from another thread.
        val ws = activeWebSocket
        if (ws != null && isConnected.get()) {
            drainAudioQueue(ws) // ارسال آخرین تکه‌های صدا قبل از فریم توقف
            val stopFrame = JSONObject().apply {
                put("type", "stop")
                put("session_id", currentSessionId)
                put("cursor_pos", cursorPos)
            }.toString()
            ws.send(stopFrame)
            AppLogger.log(tag, "⏹️ پایان ضبط. دریافت متن کامل...")
        } else {
            // سوکت متصل نیست: ارسال کل صدای جلسه از طریق HTTP
            val pcmData = synchronized(fullAudioSessionBuffer) { fullAudioSessionBuffer.toByteArray() }

            // 16 kHz × 2 bytes is 32000 bytes per second, so 3200 bytes is 0.1 s. Shorter audio
            // completes with an empty string instead of a request.
            if (pcmData.size >= 3200) {
                AppLogger.log(tag, "⚠️ سوکت متصل نبود - ارسال سریع از طریق HTTP Fallback (${pcmData.size} بایت)...")
                sendHttpDictateFallback(pcmData, cursorPos)
            } else {
                AppLogger.log(tag, "صدا خیلی کوتاه بود.")
                mainHandler.post { onSpeechCompleted("") }
            }
        }
    }

    private fun sendHttpDictateFallback(pcmData: ByteArray, cursorPos: Int) {
        Thread {
            // Runs on its own thread because execute() blocks, and uses the host the socket last
            // rotated to.
            val targetHost = candidateHosts[currentHostIndex % candidateHosts.size]
            
            // جدا کردن host:port از پروتکل
            val cleanHost = targetHost.removePrefix("http://").removePrefix("https://").removePrefix("ws://").removePrefix("wss://")
            val url = "http://$cleanHost/dictate"

            try {
                val mediaType = "application/octet-stream".toMediaType()
                val requestBody = pcmData.toRequestBody(mediaType)

                val req = Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build()

                // use closes the response once its body has been read.
                okHttpClient.newCall(req).execute().use { resp ->
                    val respStr = resp.body?.string() ?: ""
                    if (resp.isSuccessful) {
                        // The reply must be JSON with a text field; a non-JSON body throws and
                        // reaches the catch as a connection error.
                        val text = JSONObject(respStr).optString("text", "").trim()
                        AppLogger.log(tag, "⚡ صوت از طریق HTTP Fallback پردازش و در مک درج شد: '$text'")
                        mainHandler.post { onSpeechCompleted(text) }
                    } else {
                        AppLogger.log(tag, "❌ خطای HTTP Fallback: ${resp.code}")
                        mainHandler.post { onError("خطای پردازش سرور") }
                    }
                }
            } catch (e: Exception) {
                AppLogger.log(tag, "❌ خطای ارسال HTTP Fallback: ${e.message}")
                mainHandler.post { onError("عدم امکان ارتباط با سرور") }
            }
        }.start()
    }

    fun release() {
        // Setting the flag first means the onClosed from the 1000 close hits the early return in
        // handleDisconnect and does not reconnect.
        isReleased.set(true)
        isRecording.set(false)
        try {
            audioRecord?.release()
            activeWebSocket?.close(1000, "Client Shutdown")
        } catch (ignored: Exception) {}
    }
}
