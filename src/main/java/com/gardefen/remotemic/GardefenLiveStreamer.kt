/*
 * Captures 16 kHz mono 16-bit microphone audio on a background thread and streams it as binary
 * frames over a WebSocket to a speech-to-text server, queueing chunks while the socket is still
 * opening. Server JSON messages are merged into committed final text plus a replaceable non-final
 * tail, and the running transcript and a loudness level are posted to the main thread. Calls go in
 * order: construction opens a socket, then startStreaming, then stopStreaming, which sends a
 * finalize frame. finalizeAndComplete then runs on the server's end marker or after a 650 ms
 * fallback; it filters stray Latin words, closes the socket and opens a fresh one 200 ms later.
 */
package com.gardefen.remotemic

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Most callbacks are posted through the main-thread handler; the onError calls inside
 * startStreaming run directly on the caller's thread.
 */
class GardefenLiveStreamer(
    private val onConnectionState: (String, Boolean) -> Unit,
    private val onPartialText: (String) -> Unit,
    private val onAudioLevel: (Float) -> Unit,
    private val onFinalResult: (String) -> Unit,
    private val onError: (String) -> Unit,
    // Multi-endpoint failover: on connection failure the next endpoint is used
    private val wsEndpoints: List<String> = listOf(
        "wss://translate.compare.gardefen.com/compare/api/compare-websocket?language_hints=fa&language_hints=en&language_hints=ar&enable_speaker_diarization=false&enable_language_identification=true&enable_endpoint_detection=false&providers=gardefen",
        "wss://stt.compare.gardefen.com/compare/api/compare-websocket?language_hints=fa&language_hints=en&language_hints=ar&enable_speaker_diarization=false&enable_language_identification=true&enable_endpoint_detection=false&providers=gardefen"
    )
) {
    private val TAG = "STT"
    
    /**
     * Index into wsEndpoints for the next prewarm; onFailure advances it modulo the list size, so
     * with the two default URLs it goes 0, 1, 0.
     */
    private var activeEndpointIndex = 0

    // Audio Parameters
    private val sampleRate = 16000
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    
    private var audioRecord: AudioRecord? = null
    private var recordingThread: Thread? = null
    /**
     * Gates the recording loop and makes startStreaming and stopStreaming return early when called
     * twice in a row.
     */
    private val isRecording = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The 8 s connect timeout bounds how long audio can pile up in audioQueue before onFailure
     * moves to the other endpoint.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .connectTimeout(8, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    
    private var activeWebSocket: WebSocket? = null
    /**
     * Set only by onOpen, so a socket that is still handshaking reads as not connected and audio
     * is queued rather than sent.
     */
    private val isWsConnected = AtomicBoolean(false)
    /**
     * Written by the recording thread and drained by whichever thread calls drainAudioQueue, so it
     * is a lock-free concurrent queue.
     */
    private val audioQueue = ConcurrentLinkedQueue<ByteArray>()
    
    // Committed final text and the current non-final tail of the transcript
    private val committedFinals = StringBuilder()
    /**
     * Read and written only under the committedFinals lock, together with that builder.
     */
    private var currentNonFinal = ""

    // Posted by stopStreaming and taken back when the server's end marker finalizes first
    private val finalizeFallback = Runnable { finalizeAndComplete() }

    /**
     * The socket starts its handshake at construction, so the first dictation usually finds it
     * already open.
     */
    init {
        prewarmWebSocket()
    }

    @Synchronized
    fun prewarmWebSocket() {
        // A socket that is still in its handshake counts too, so no second one is opened beside it
        if (activeWebSocket != null) return
        
        // The Origin header host is chosen by whether the URL contains "translate", so it matches
        // only the two default URL shapes.
        val url = wsEndpoints[activeEndpointIndex]
        val baseHost = if (url.contains("translate")) "translate.compare.gardefen.com" else "stt.compare.gardefen.com"
        
        AppLogger.log(TAG, "در حال اتصال پیش‌فرض به سرور هوش مصنوعی ($baseHost)...")
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 14) GardefenRemoteMic/1.0")
            .header("Origin", "https://$baseHost")
            .build()
            
        // newWebSocket returns at once; the handshake finishes later on OkHttp's threads and
        // reports through the listener.
        activeWebSocket = okHttpClient.newWebSocket(request, createWebSocketListener(url))
    }

    private fun createWebSocketListener(endpointUrl: String): WebSocketListener {
        return object : WebSocketListener() {
            /**
             * Runs on OkHttp's thread; the queue drain below sends anything recorded during the
             * handshake.
             */
            override fun onOpen(webSocket: WebSocket, response: Response) {
                isWsConnected.set(true)
                AppLogger.log(TAG, "🟢 وب‌سوکت سانی‌اوکس متصل شد (HTTP ${response.code})")
                mainHandler.post {
                    onConnectionState("🟢 استریم سانی‌اوکس متصل است", true)
                }

                // Send any audio chunks buffered while connecting
                drainAudioQueue(webSocket)
            }

            /**
             * Only text frames are handled; this class never reads binary frames from the server.
             */
            override fun onMessage(webSocket: WebSocket, text: String) {
                parseServerMessage(text)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                isWsConnected.set(false)
                // Under prewarmWebSocket's lock, so a socket that fails at once is cleared only after
                // prewarmWebSocket has stored it
                synchronized(this@GardefenLiveStreamer) { if (activeWebSocket === webSocket) activeWebSocket = null }
                AppLogger.log(TAG, "🔴 قطع اتصال وب‌سوکت: ${t.javaClass.simpleName} - ${t.message}")
                
                // Cycle to the next failover URL endpoint if connection fails
                activeEndpointIndex = (activeEndpointIndex + 1) % wsEndpoints.size
                
                mainHandler.post {
                    onConnectionState("🔴 خطا در اتصال سانی‌اوکس", false)
                    onError("خطای سانی‌اوکس: ${t.localizedMessage}")
                }
            }

            /**
             * Fires after a normal close, including the one finalizeAndComplete starts.
             */
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                AppLogger.log(TAG, "وب‌سوکت بسته شد: کد $code ($reason)")
                // A replaced socket closing late leaves the live one's state alone
                if (webSocket === activeWebSocket) isWsConnected.set(false)
            }
        }
    }

    /**
     * Polls until the queue is empty, so chunks offered by the recording thread during the drain
     * may also go out here; the count only feeds the log line.
     */
    private fun drainAudioQueue(ws: WebSocket) {
        var count = 0
        while (audioQueue.isNotEmpty()) {
            val chunk = audioQueue.poll() ?: break
            ws.send(chunk.toByteString())
            count++
        }
        if (count > 0) {
            AppLogger.log(TAG, "تعداد $count چانک صوتی ذخیره شده به وب‌سوکت ارسال شد.")
        }
    }

    fun startStreaming() {
        if (isRecording.get()) return
        
        // Clear previous text buffers safely
        synchronized(committedFinals) {
            committedFinals.clear()
            currentNonFinal = ""
        }
        audioQueue.clear()
        // Set before the socket check and thread start so the recording loop sees true as soon as
        // it begins.
        isRecording.set(true)
        
        AppLogger.log(TAG, "🎙️ شروع ضبط میکروفون (16kHz 16-bit Mono)...")

        // Ensure socket is connected (if not, prewarm it)
        if (!isWsConnected.get() || activeWebSocket == null) {
            // prewarmWebSocket returns at once if a socket object exists, so this only opens one
            // when none is held.
            prewarmWebSocket()
        }

        // Setup AudioRecord
        val minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        // Never below 2048 bytes; if the device minimum is 1280, the recorder gets 2048, and if it
        // is 3840, it gets 3840.
        val bufferSize = max(minBuffer, 2048)
        
        try {
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize
            )

            // A recorder that failed to initialise is released and recording is rolled back, so no
            // thread is started.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                AppLogger.log(TAG, "❌ سخت‌افزار میکروفون مقداردهی نشد!")
                audioRecord?.release()
                audioRecord = null
                isRecording.set(false)
                onError("عدم امکان راه‌اندازی سخت‌افزار میکروفون")
                return
            }

            audioRecord?.startRecording()
            AppLogger.log(TAG, "ضبط صوت فعال شد. در حال استریم زنده...")

            recordingThread = Thread {
                // 1024 bytes is 512 samples, about 32 ms of audio at 16 kHz.
                val buffer = ByteArray(1024) // 512 samples of PCM
                var totalBytesRead = 0
                
                // Compute audio volume Level Metering
                val waveform = ShortArray(buffer.size / 2)

                while (isRecording.get()) {
                    val read = audioRecord?.read(buffer, 0, buffer.size) ?: -1
                    if (read > 0) {
                        totalBytesRead += read
                        
                        // Stream bytes immediately or queue them
                        val chunk = if (read == buffer.size) buffer.clone() else buffer.copyOf(read)
                        // When connected, queued chunks go out before the new one so the server
                        // receives audio in capture order.
                        if (isWsConnected.get() && activeWebSocket != null) {
                            // Send any queued audio first so chunks stay in order
                            activeWebSocket?.let { drainAudioQueue(it) }
                            activeWebSocket?.send(chunk.toByteString())
                        } else {
                            // Queue audio buffer if WebSocket is still in handshake
                            audioQueue.offer(chunk)
                        }

                        // Compute RMS volume for level metering
                        var sum = 0.0
                        val samples = read / 2
                        for (i in 0 until samples) {
                            // Joins two little-endian bytes; the low byte is masked to 0..255 and
                            // the high byte keeps its sign, so bytes 0x00, 0xFF give -256.
                            val s = (chunk[i * 2].toInt() and 0xFF) or (chunk[i * 2 + 1].toInt() shl 8)
                            waveform[i] = s.toShort()
                            sum += (waveform[i] * waveform[i]).toDouble()
                        }
                        // RMS of the chunk scaled to 0..1; with the 4.5 boost an RMS of 0.1 shows
                        // as 0.45, and anything above about 0.22 is clamped to 1.0.
                        val rms = Math.sqrt(sum / samples) / 32768.0
                        // Normalize to 0.0f - 1.0f range with animation boost
                        val normalizedLevel = min(max(rms * 4.5, 0.0), 1.0).toFloat()
                        
                        mainHandler.post {
                            onAudioLevel(normalizedLevel)
                        }
                    }
                }
                // 16000 samples × 2 bytes = 32000 bytes per second, so 64000 bytes logs as 2.0
                // seconds.
                AppLogger.log(TAG, "مجموع صدای ضبط شده: $totalBytesRead بایت (${totalBytesRead / 32000.0} ثانیه)")
            }
            recordingThread?.priority = Thread.MAX_PRIORITY
            recordingThread?.start()

        } catch (e: Exception) {
            AppLogger.log(TAG, "❌ خطای ضبط صوت: ${e.message}")
            isRecording.set(false)
            onError("خطای ضبط میکروفون: ${e.localizedMessage}")
        }
    }

    /**
     * Runs on OkHttp's listener thread; only "data" messages with parts change the transcript, and
     * any message can end the session.
     */
    private fun parseServerMessage(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            var isEndpoint = false
            
            // Process Real-time Transcription Partials (`type: "data"`)
            if (json.optString("type") == "data" && json.has("parts")) {
                val parts = json.getJSONArray("parts")
                val newFinalsText = StringBuilder()
                val newNonFinalText = StringBuilder()

                for (i in 0 until parts.length()) {
                    val part = parts.getJSONObject(i)
                    // Parts marked as translations are skipped, so only transcribed text reaches
                    // the transcript.
                    if (part.optString("translation_status", "") == "translation") {
                        continue
                    }
                    
                    val text = part.optString("text", "")
                    val isFinal = part.optBoolean("is_final", false)
                    
                    // A part carrying the end marker counts as final even without is_final, and
                    // its text is kept once the marker is stripped.
                    if (text.contains("<fin>")) {
                        isEndpoint = true
                        // Ignore <fin> token inside text fragments
                        val cleanText = text.replace("<fin>", "")
                        if (cleanText.isNotEmpty()) {
                            newFinalsText.append(cleanText)
                        }
                    } else if (isFinal) {
                        if (text.isNotEmpty()) {
                            newFinalsText.append(text)
                        }
                    } else {
                        if (text.isNotEmpty()) {
                            newNonFinalText.append(text)
                        }
                    }
                }

                synchronized(committedFinals) {
                    if (newFinalsText.isNotEmpty()) {
                        committedFinals.append(newFinalsText.toString())
                    }
                    // The non-final tail is replaced on every message, not appended: committed "a"
                    // plus final "b" and non-final "c" gives "abc", and a next message with only
                    // non-final "d" gives "abd".
                    currentNonFinal = newNonFinalText.toString()
                }

                val liveText = synchronized(committedFinals) {
                    committedFinals.toString() + currentNonFinal
                }

                if (liveText.isNotEmpty()) {
                    AppLogger.log(TAG, "⚡ دریافت توکن زنده: '$liveText'")
                    mainHandler.post {
                        onPartialText(liveText)
                    }
                }
            }

            // Check Completion or Session Termination Flags
            val sessionEnded = json.optBoolean("session_ended", false)
            // Any of the three signals triggers finalization, even in a message with no parts.
            val typeDone = json.optString("type") == "session_done"

            // If endpoint was detected or the session is ending, finish session cleanly
            if (isEndpoint || sessionEnded || typeDone) {
                AppLogger.log(TAG, "سیگنال اتمام استریم دریافت شد.")
                // Removing the pending fallback keeps finalizeAndComplete from also running 650 ms
                // after stopStreaming for the same session.
                mainHandler.removeCallbacks(finalizeFallback)
                finalizeAndComplete()
            }
        } catch (e: Exception) {
            // Malformed or unexpected JSON is logged and dropped; the session continues.
            AppLogger.log(TAG, "خطای JSON سانی‌اوکس: ${e.message}")
        }
    }

    /**
     * Stops capture, then asks the server to finalize; the transcript is delivered later by
     * finalizeAndComplete, not returned here.
     */
    fun stopStreaming() {
        if (!isRecording.get()) return
        isRecording.set(false)
        
        AppLogger.log(TAG, "توقف ضبط و ارسال سیگنال Finalize...")
        
        try {
            audioRecord?.stop()
            audioRecord?.release()
            audioRecord = null
            // Waits at most 150 ms for the loop to notice the cleared flag; the recorder is
            // already stopped and set to null, so its next read yields -1.
            recordingThread?.join(150) // Join with timeout
            recordingThread = null
        } catch (e: Exception) {
            // A failure while stopping is only logged; the fallback and finalize frame are still
            // sent.
            AppLogger.log(TAG, "خطا در بستن AudioRecord: ${e.message}")
        }

        // Schedule final message assembly and sanitization, unless the end marker comes first. It is
        // posted before the finalize frame goes out, so a quick end marker always finds it to remove.
        mainHandler.postDelayed(finalizeFallback, 650)

        // Send gardefen finalize frame
        activeWebSocket?.send("{\"type\": \"finalize\"}")
    }

    /**
     * Runs either on the main thread from the fallback or on the listener thread from an end
     * marker, so the transcript is taken and cleared under the lock in one step.
     */
    private fun finalizeAndComplete() {
        val finalString = synchronized(committedFinals) {
            val text = (committedFinals.toString() + currentNonFinal).trim()
            committedFinals.clear()
            currentNonFinal = ""
            text
        }

        val sanitized = sanitizeText(finalString)
        AppLogger.log(TAG, "✨ متن نهایی پردازش شده: '$sanitized'")

        // Clear connection and re-warm socket for the next dictation
        try {
            // Closing and dropping the reference makes the later prewarm open a new socket instead
            // of returning early.
            activeWebSocket?.close(1000, "Done")
            activeWebSocket = null
            isWsConnected.set(false)
        } catch (e: Exception) {}

        // Schedule a lightweight background re-warmup
        mainHandler.postDelayed({
            // Delayed 200 ms so the old socket's close can go out before a new one opens.
            prewarmWebSocket()
        }, 200)

        // Deliver the final text to UI
        mainHandler.post {
            // Posted after the rewarm is scheduled but with no delay, so the UI usually gets the
            // result before the new socket is requested.
            onFinalResult(sanitized)
        }
    }

    /**
     * Drops likely spurious Latin-letter words when the transcript is mostly in Arabic-script
     * letters; otherwise it only collapses whitespace.
     */
    private fun sanitizeText(text: String): String {
        if (text.isBlank()) return ""
        val trimmed = text.trim()
        // Splitting on whitespace runs collapses all spacing to single spaces in the joined
        // result.
        val words = trimmed.split("\\s+".toRegex()).filter { it.isNotEmpty() }
        if (words.isEmpty()) return ""

        // Covers the main Arabic-script Unicode blocks, including their presentation forms.
        val persianRegex = Regex("[\\u0600-\\u06FF\\u0750-\\u077F\\uFB50-\\uFDFF\\uFE70-\\uFEFF]")
        val englishRegex = Regex("[a-zA-Z]")

        var persianCount = 0
        var englishCount = 0

        for (word in words) {
            // A word with letters from both scripts counts once in each tally.
            if (persianRegex.containsMatchIn(word)) persianCount++
            if (englishRegex.containsMatchIn(word)) englishCount++
        }

        val totalCount = persianCount + englishCount
        // Text with no letters of either script, such as digits only, is returned trimmed with its
        // spacing unchanged.
        if (totalCount == 0) return trimmed

        val persianRatio = persianCount.toDouble() / totalCount

        // English words treated as hallucinations when Persian dominates
        val commonHallucinations = setOf(
            "sex", "from", "no", "oh", "you", "all", "know", "that", "god", "loves", "men", "for", "day", "night", "mankind", "wanted", "moments"
        )

        val cleanedWords = mutableListOf<String>()
        // Example: 3 Arabic-script words and 1 Latin word give a ratio of 0.75, so every
        // Latin-only word is dropped; at 2 to 1 (0.67) only words in the set below are dropped.
        if (persianRatio >= 0.25) {
            // Looks like a Persian dictation was transcribed. Filter out obvious English loops and tags.
            for (word in words) {
                val isEnglishOnly = englishRegex.containsMatchIn(word) && !persianRegex.containsMatchIn(word)
                if (isEnglishOnly) {
                    // Punctuation is stripped only for the set lookup; a kept word goes out with
                    // its punctuation.
                    val cleanWord = word.lowercase().replace(Regex("[.,!?:;،؛؟\"'()\\[\\]{}«»–—-]"), "")
                    if (commonHallucinations.contains(cleanWord) || persianRatio >= 0.70) {
                        continue // Skip this hallucinated English word
                    }
                }
                cleanedWords.add(word)
            }
        } else {
            // English dominant speech - keep all words
            cleanedWords.addAll(words)
        }

        // Words are joined with single spaces; an empty list yields an empty string.
        return cleanedWords.joinToString(" ").trim()
    }
}
