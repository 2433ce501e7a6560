/*
 * Stand-in part, shared by the gateway and the streaming recognizer stand-ins: the audio of one
 * utterance as it streams in, recognized by Pocketsphinx again after every half second of new
 * audio (the words so far), and once more as a whole when it ends.
 */
package com.gardefen.remotemic.stubs

import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class StreamingSpeech(
    private val onWordsSoFar: (List<String>) -> Unit,
    private val onFailure: (Exception) -> Unit
) {
    private val recognizer = Executors.newSingleThreadExecutor()
    private val audio = ByteArrayOutputStream()
    private val partialQueued = AtomicBoolean(false)
    @Volatile private var ended = false
    private var recognizedSize = 0

    fun add(pcm: ByteArray) {
        require(pcm.size % 2 == 0) { "PCM audio must be whole 16-bit samples" }
        val size = synchronized(audio) {
            audio.write(pcm)
            audio.size()
        }
        if (size - recognizedSize >= PARTIAL_EVERY_BYTES && !partialQueued.getAndSet(true)) {
            recognizer.execute {
                partialQueued.set(false)
                if (!ended) recognize { text -> onWordsSoFar(text.split(" ").filter { it.isNotEmpty() }) }
            }
        }
    }

    /** Ends the utterance: [onText] gets the text of all of it, after any partial under way. */
    fun end(onText: (String) -> Unit) {
        ended = true
        recognizer.execute { recognize(onText) }
        recognizer.shutdown()
    }

    /** Drops the utterance: its peer is gone. */
    fun cancel() {
        ended = true
        recognizer.shutdownNow()
    }

    private fun recognize(onText: (String) -> Unit) {
        val pcm = synchronized(audio) { audio.toByteArray() }
        recognizedSize = pcm.size
        val text = try {
            Pocketsphinx.recognize(pcm)
        } catch (e: Exception) {
            return onFailure(e)
        }
        onText(text)
    }

    private companion object {
        /** Half a second of 16 kHz 16-bit audio: how much new audio brings the words so far. */
        const val PARTIAL_EVERY_BYTES = 16000
    }
}
