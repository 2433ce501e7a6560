/*
 * Posts recorded PCM audio to a dictation server over HTTP and returns the recognized text, and
 * also probes the same server's health endpoint. Both suspend functions switch to the IO
 * dispatcher. Each turns a bare host into an http URL with its endpoint path appended. Both share
 * one OkHttp client whose timeouts bound every attempt.
 */
package com.gardefen.remotemic

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class MacPasteClient {
    private val tag = "MacClient"
    /**
     * Connects get 6 s, and reads and writes get 10 s each, so a single dictateAudio attempt can
     * run well past 10 s before it fails.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Sends raw PCM audio to the server's /dictate endpoint and returns the recognized text.
     */
    suspend fun dictateAudio(host: String, pcmData: ByteArray, sessionId: String = ""): Result<String> = withContext(Dispatchers.IO) {
        // Reject audio shorter than 3200 bytes
        if (pcmData.size < 3200) {
            // This check runs before any network work, so a tiny buffer fails at once without
            // sending a request.
            return@withContext Result.failure(Exception("صدای خیلی کوتاه بود"))
        }

        var baseUrl = host
        if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
            baseUrl = "http://$baseUrl"
        }
        var url = baseUrl
        if (!url.endsWith("/dictate")) {
            url += "/dictate"
        }

        val mediaType = "application/octet-stream".toMediaType()
        // The body is built once and reused on each attempt, which works because a byte-array body
        // can be written again.
        val requestBody = pcmData.toRequestBody(mediaType)

        var lastException: Exception? = null
        val maxRetries = 2

        // Exceptions such as timeouts, refused connections or unparsable JSON are retried after
        // 300 ms. A non-2xx status is recorded and retried with no pause. Any 2xx reply ends the
        // loop, whether or not it holds text.
        for (attempt in 1..maxRetries) {
            val startTime = System.currentTimeMillis()
            try {
                AppLogger.log(tag, "📤 ارسال صوت به سرور (${pcmData.size} بایت - تلاش $attempt/$maxRetries)...")
                val requestBuilder = Request.Builder()
                    .url(url)
                    .post(requestBody)

                if (sessionId.isNotEmpty()) {
                    // With the default empty session id, the request is sent without this header.
                    requestBuilder.header("X-Session-ID", sessionId)
                }

                val request = requestBuilder.build()

                client.newCall(request).execute().use { response ->
                    val duration = System.currentTimeMillis() - startTime
                    // The body is read inside use, so the response is closed on every path, the
                    // early returns included.
                    val responseString = response.body?.string() ?: ""
                    if (response.isSuccessful) {
                        // A body that is not JSON throws here, and the catch below treats it like
                        // a network error, which allows a retry.
                        val json = JSONObject(responseString)
                        val text = json.optString("text", "").trim()
                        if (text.isNotEmpty()) {
                            AppLogger.log(tag, "✅ تایپ شد در مک (${duration} ms): '$text'")
                            return@withContext Result.success(text)
                        } else {
                            AppLogger.log(tag, "⚠️ سرور صدایی تشخیص نداد (${duration} ms)")
                            // An empty recognition result is a final answer and is not retried.
                            return@withContext Result.failure(Exception("صدایی تشخیص داده نشد"))
                        }
                    } else {
                        AppLogger.log(tag, "❌ خطای سرور: HTTP ${response.code}")
                        lastException = Exception("خطای سرور: HTTP ${response.code}")
                    }
                }
            } catch (e: Exception) {
                val duration = System.currentTimeMillis() - startTime
                AppLogger.log(tag, "⚠️ خطای تلاش $attempt (${duration} ms): ${e.javaClass.simpleName} - ${e.message}")
                lastException = e
                if (attempt < maxRetries) {
                    delay(300)
                }
            }
        }

        // This reports the failure from the last attempt that ran.
        Result.failure(lastException ?: Exception("عدم امکان ارتباط با سرور"))
    }

    /**
     * Checks the server's /health endpoint.
     */
    suspend fun testConnection(host: String): Result<String> = withContext(Dispatchers.IO) {
        val startTime = System.currentTimeMillis()
        try {
            var baseUrl = host
            if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
                baseUrl = "http://$baseUrl"
            }
            var url = baseUrl
            if (!url.endsWith("/health")) {
                url += "/health"
            }
            AppLogger.log(tag, "بررسی وضعیت سلامت: $url")
            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            // Any HTTP reply counts as success, even an error status. Only exceptions, such as a
            // timeout or a malformed URL rejected by the builder, produce a failure.
            client.newCall(request).execute().use { response ->
                val duration = System.currentTimeMillis() - startTime
                val bodyStr = response.body?.string() ?: ""
                AppLogger.log(tag, "✅ پاسخ سرور در ${duration} ms (HTTP ${response.code}): $bodyStr")
                Result.success("پاسخ در ${duration} ms")
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - startTime
            AppLogger.log(tag, "❌ خطا در بررسی سلامت (${duration} ms): ${e.javaClass.simpleName} - ${e.message}")
            Result.failure(e)
        }
    }
}
