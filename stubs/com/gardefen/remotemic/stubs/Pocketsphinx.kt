/*
 * Stand-in part: the speech recognition of the stand-ins in stubs/ (the desktop gateway and the
 * cloud streaming recognizer). It hands the audio to Debian's pocketsphinx (packages pocketsphinx
 * and pocketsphinx-en-us); nothing is canned, and silence gives "".
 */
package com.gardefen.remotemic.stubs

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Pocketsphinx {
    private const val SAMPLE_RATE = 16000

    /** Recognizes 16 kHz, mono, 16-bit little-endian PCM. */
    fun recognize(pcm: ByteArray): String {
        require(pcm.size % 2 == 0) { "PCM audio must be whole 16-bit samples (${pcm.size} bytes)" }
        if (pcm.isEmpty()) return ""
        val wav = File.createTempFile("speech", ".wav")
        try {
            wav.writeBytes(wavHeader(pcm.size) + pcm)
            val process = ProcessBuilder("pocketsphinx_continuous", "-infile", wav.path, "-logfn", "/dev/null")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val hypothesis = process.inputStream.bufferedReader().readText()
            val exit = process.waitFor()
            if (exit != 0) throw IOException("pocketsphinx_continuous exited with $exit")
            return hypothesis.lines().filter { it.isNotBlank() }.joinToString(" ").trim()
        } finally {
            wav.delete()
        }
    }

    private fun wavHeader(dataSize: Int): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(dataSize)
        .array()
}
