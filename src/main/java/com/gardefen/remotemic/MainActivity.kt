/*
 * Runs a one-screen dictation editor that keeps a text field in step with a remote host. A
 * StreamDictationClient built in onCreate feeds remote sync states, live speech pieces, audio
 * levels and a final result into callbacks that rewrite etTranscript. Local edits go back through
 * sendPhoneEdit after a short debounce, and the clear and send buttons also post the text to
 * /paste over HTTP. Holding the mic button records: the press saves the selection, startRecording
 * freezes the text before and after it as basePrefix and baseSuffix, and the final result is
 * spliced between them. The flag isApplyingRemoteUpdate is raised around programmatic setText
 * calls so the text watcher does not send those changes back as user edits.
 */
package com.gardefen.remotemic

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.Editable
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.gardefen.remotemic.databinding.ActivityMainBinding
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any listener or callback touches a view, so every other method can
     * use it directly.
     */
    lateinit var binding: ActivityMainBinding

    /**
     * True from startRecording until stopRecordingAndProcess. While it is set, the text watcher
     * ignores changes and remote sync states are dropped, while live speech and audio levels are
     * applied.
     */
    private var isCurrentlyRecording = false
    private var pulseAnimator: ObjectAnimator? = null

    // وضعیت کلاینت پخش زنده استریمی
    private var streamDictationClient: StreamDictationClient? = null
    /**
     * Read once, on first use, which happens in onCreate when the client is built; a host stored
     * later is not seen until the activity is recreated.
     */
    private val gatewayHost by lazy { PreferencesManager.getServerHost(this) }

    /**
     * The text last accepted as committed, from a user edit, a remote state, a finished insertion
     * or a clear. Live previews never write it, so comparing the field with it tells whether a
     * preview is showing.
     */
    private var lastLocalText = ""
    /**
     * Must be lowered again in the same block that raised it, or every later keystroke would be
     * skipped by the watcher and never synced.
     */
    private var isApplyingRemoteUpdate = false
    private val debounceHandler = Handler(Looper.getMainLooper())
    /**
     * The queued keystroke send, kept so the next edit, a speech insertion, a clear or onDestroy
     * can cancel it.
     */
    private var pendingSyncRunnable: Runnable? = null
    /**
     * Remote states that arrive within 1200 ms of this time are ignored, so a slow echo cannot
     * overwrite what the user just typed. For example, an edit at t=10000 blocks remote text until
     * t=11200.
     */
    private var lastLocalUserEditTime = 0L

    /**
     * Bumped on each speech insertion and clear, and replaced by the remote revision whenever
     * remote text is applied. A remote state with a positive revision lower than this one is
     * dropped as stale.
     */
    private var currentRevision = 0L

    /**
     * Selection captured on mic press, possibly replaced on release. The start is where live
     * speech is shown and the position passed to the client when recording starts and stops.
     */
    private var voiceInsertionCursorStart = 0
    private var voiceInsertionCursorEnd = 0
    /**
     * Text before the selection start and after the selection end when recording began. The final
     * insertion replaces whatever lay between them, so a selected range is overwritten by the
     * speech.
     */
    private var basePrefix = ""
    private var baseSuffix = ""

    /**
     * Both keyboard detectors report here, and this lets a repeated report of the same state be
     * ignored.
     */
    private var isKeyboardCurrentlyVisible = false

    // پچینگ همزمان و زنده با مک در زمان دیکته کردن صدا
    private val liveMacSyncHandler = Handler(Looper.getMainLooper())
    /**
     * Each new preview cancels the previous pending send, and the final result cancels it
     * outright, so only the newest preview within 45 ms goes out.
     */
    private var liveMacSyncRunnable: Runnable? = null

    /**
     * Registered as a field initializer so it exists before the activity starts, which the result
     * API requires. The callback only reports the outcome; recording waits for the next press.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            AppLogger.log("Main", "دسترسی میکروفون تأیید شد.")
            Toast.makeText(this, "دسترسی میکروفون تأیید شد", Toast.LENGTH_SHORT).show()
        } else {
            AppLogger.log("Main", "❌ دسترسی میکروفون رد شد!")
            Toast.makeText(this, "برای ضبط صدا به دسترسی میکروفون نیاز است", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The binding is set before setupKeyboardVisibilityDetection and setupUI, which both touch its
     * views. The client is created last, and the listeners reach it only through safe calls, so
     * they send nothing until it exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupKeyboardVisibilityDetection()

        setupUI()
        checkPermissions()

        AppLogger.log("Main", "اپلیکیشن همگام‌سازی صوتی سانی‌اوکس راه‌اندازی شد (نسخه ۲.۰۲ - v2.02)")

        // راه‌اندازی پخش‌زنده استریمی
        streamDictationClient = StreamDictationClient(
            host = gatewayHost,
            onConnectionStateChanged = { isConnected ->
                binding.tvMacStatus.text = if (isConnected) "متصل به مک ✅" else "در حال اتصال ❌"
                binding.statusIndicator.backgroundTintList = ContextCompat.getColorStateList(
                    this, if (isConnected) R.color.accent_green else R.color.accent_red
                )
            },
            onSyncStateReceived = { remoteState ->
                if (remoteState.source == "android" || remoteState.source == "http_post") return@StreamDictationClient

                val timeSinceLocalEdit = System.currentTimeMillis() - lastLocalUserEditTime
                if (timeSinceLocalEdit < 1200 || isCurrentlyRecording) return@StreamDictationClient

                if (remoteState.revision > 0L && remoteState.revision < currentRevision) return@StreamDictationClient

                if (remoteState.app.isNotEmpty() && remoteState.app != "Desktop" && remoteState.app != "App") {
                    // Reached only for a state that did not come from this phone or the HTTP path,
                    // is not within 1200 ms of a local edit or during recording, and is not older
                    // than currentRevision. A named app other than the generic Desktop or App
                    // labels is shown in the status line.
                    binding.tvMacStatus.text = "متصل به ${remoteState.app} 🖥️"
                }

                if (remoteState.text.isEmpty() && remoteState.source == "server_init" && lastLocalText.isNotEmpty()) {
                    // An empty initial state from the server must not wipe text the phone already
                    // holds. For example, a reconnect after typing 'hello' brings text '' with
                    // source server_init, and that state is skipped.
                    return@StreamDictationClient
                }

                if (remoteState.text != lastLocalText) {
                    // Applied under the guard flag so the watcher does not send it straight back.
                    // lastLocalText is updated first so later comparisons see this text as
                    // committed.
                    isApplyingRemoteUpdate = true
                    lastLocalText = remoteState.text
                    currentRevision = remoteState.revision // جذب مستقیم رویژن سرور جهت همگام‌سازی لحظه‌ای
                    binding.etTranscript.setText(remoteState.text)
                    binding.etTranscript.setTextColor(android.graphics.Color.WHITE)
                    // The remote cursor is clamped because setSelection throws when the index is
                    // out of range. For example, cursor 50 on a 12-character text becomes 12.
                    val finalCursor = remoteState.cursor.coerceIn(0, remoteState.text.length)
                    binding.etTranscript.setSelection(finalCursor)

                    // Counts the runs separated by whitespace after trimming, so '  a  b ' counts
                    // 2. Blank text counts 0 because splitting '' would give one empty element.
                    val syncWordCount = if (remoteState.text.trim().isEmpty()) 0 else remoteState.text.trim().split("\\s+".toRegex()).size
                    binding.tvCharCount.text = "$syncWordCount کلمه"
                    isApplyingRemoteUpdate = false
                }
            },
            onPartialSpeechText = { partialSpeech ->
                // نمایش لحظه‌ای متن جزئی شناسایی‌شده
                binding.tvInstruction.text = "🎙️ $partialSpeech"
                binding.tvInstruction.setTextColor(ContextCompat.getColor(this, R.color.accent_blue))
            },
            onLiveSpeechUpdate = { _, finalPart, partialPart ->
                if (isCurrentlyRecording) {
                    // Applied only while the mic is held; pieces arriving after release are left
                    // to the completion callback.
                    updateLiveSpeechAtCursor(finalPartRaw = finalPart, partialPartRaw = partialPart)
                }
            },
            onAudioLevel = { amp ->
                if (isCurrentlyRecording) {
                    // The glow grows linearly with the level: amp 1.0 gives scale 1.22 and amp 0
                    // gives 1.0.
                    val scale = 1f + (amp * 0.22f)
                    binding.viewGlow.scaleX = scale
                    binding.viewGlow.scaleY = scale
                }
            },
            onSpeechCompleted = { rawText ->
                vibrate(100)
                liveMacSyncRunnable?.let { liveMacSyncHandler.removeCallbacks(it) }
                liveMacSyncRunnable = null

                if (rawText.isNotEmpty()) {
                    // A non-empty result is spliced between basePrefix and baseSuffix, replacing
                    // the live preview the field holds at this point.
                    insertSpeechAtCursor(rawText)
                    binding.tvInstruction.text = "✨ گفتار در مک درج و با گوشی همگام شد"
                    binding.tvInstruction.setTextColor(ContextCompat.getColor(this, R.color.accent_green))
                } else {
                    // When nothing was recognised, the preview is discarded by restoring the
                    // committed text and putting the caret back at the insertion start.
                    isApplyingRemoteUpdate = true
                    binding.etTranscript.setText(lastLocalText)
                    binding.etTranscript.setTextColor(android.graphics.Color.WHITE)
                    binding.etTranscript.setSelection(voiceInsertionCursorStart.coerceIn(0, lastLocalText.length))
                    isApplyingRemoteUpdate = false
                    binding.tvInstruction.text = "صدایی تشخیص داده نشد"
                    binding.tvInstruction.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
                }
            },
            onError = { errorMessage ->
                binding.tvInstruction.text = errorMessage
                binding.tvInstruction.setTextColor(ContextCompat.getColor(this, R.color.accent_yellow))
            }
        )
    }

    /**
     * Two detectors feed the same method. The inset listener reads IME visibility directly. The
     * layout listener infers it when more than 15% of the root height lies below the visible
     * frame; for example, 400 of 2000 px is 20%, so the keyboard counts as open.
     */
    private fun setupKeyboardVisibilityDetection() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.rootLayout) { _, insets ->
            val isKeyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            updateKeyboardUIMode(isKeyboardVisible)
            // Returned unconsumed so child views still receive the insets.
            insets
        }

        binding.rootLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // Reused on every layout pass instead of allocating a new Rect per call.
            private val r = Rect()
            override fun onGlobalLayout() {
                binding.rootLayout.getWindowVisibleDisplayFrame(r)
                val screenHeight = binding.rootLayout.rootView.height
                val keypadHeight = screenHeight - r.bottom
                val isKeyboardOpen = keypadHeight > screenHeight * 0.15
                updateKeyboardUIMode(isKeyboardOpen)
            }
        })
    }

    /**
     * Hides the voice section, divider, action row and subtitle while the keyboard is up, giving
     * the text field the room. The early return stops the two detectors from toggling views on
     * every callback.
     */
    private fun updateKeyboardUIMode(isKeyboardOpen: Boolean) {
        if (isKeyboardCurrentlyVisible == isKeyboardOpen) return
        isKeyboardCurrentlyVisible = isKeyboardOpen

        if (isKeyboardOpen) {
            binding.bottomVoiceSection.visibility = View.GONE
            binding.actionDivider.visibility = View.GONE
            binding.actionButtonsRow.visibility = View.GONE
            binding.tvSubtitle.visibility = View.GONE
        } else {
            binding.bottomVoiceSection.visibility = View.VISIBLE
            binding.actionDivider.visibility = View.VISIBLE
            binding.actionButtonsRow.visibility = View.VISIBLE
            binding.tvSubtitle.visibility = View.VISIBLE
        }
    }

    /**
     * Rebuilds the whole field from lastLocalText on each callback, inserting the confirmed speech
     * and then the still-changing partial at voiceInsertionCursorStart. Because it starts from the
     * committed text every time, the previous preview is replaced rather than appended to. The
     * result is shown but not committed, and it is sent after 45 ms unless a newer preview
     * replaces it.
     */
    private fun updateLiveSpeechAtCursor(finalPartRaw: String, partialPartRaw: String = "") {
        if (finalPartRaw.isEmpty() && partialPartRaw.isEmpty()) return

        val fullText = lastLocalText
        val currentStart = voiceInsertionCursorStart.coerceIn(0, fullText.length)

        val prefixPart = if (currentStart > 0) fullText.substring(0, currentStart) else ""
        val suffixPart = if (currentStart < fullText.length) fullText.substring(currentStart) else ""

        // A space is added only when the text before the insertion point ends in something other
        // than a space or newline. So 'hello' plus 'world' reads 'hello world', while 'hello\n'
        // gets nothing added.
        val needsPreSpace = prefixPart.isNotEmpty() && !prefixPart.endsWith(" ") && !prefixPart.endsWith("\n")

        val finalRaw = finalPartRaw.trim()
        val partialRaw = partialPartRaw.trim()

        val safeFinalPart = if (finalRaw.isNotEmpty()) (if (needsPreSpace) " " else "") + finalRaw else ""

        var safePartialPart = ""
        if (partialRaw.isNotEmpty()) {
            if (safeFinalPart.isNotEmpty()) {
                // Partial words follow the final ones with one space; for example, final ' good'
                // and partial 'morn' give ' good morn'.
                safePartialPart = if (safeFinalPart.endsWith(" ")) partialRaw else " $partialRaw"
            } else {
                safePartialPart = if (needsPreSpace) " $partialRaw" else partialRaw
            }
        }

        val newFullText = prefixPart + safeFinalPart + safePartialPart + suffixPart

        // With prefix 'Hi' (2 characters), final ' there' (6) and partial ' you' (4), finalEnd is
        // 8 and partialEnd is 12; the coercion keeps both within the built text.
        val finalEnd = (prefixPart.length + safeFinalPart.length).coerceIn(0, newFullText.length)
        val partialEnd = (finalEnd + safePartialPart.length).coerceIn(0, newFullText.length)

        val spannable = SpannableStringBuilder(newFullText)

        if (finalEnd > 0) {
            spannable.setSpan(
                ForegroundColorSpan(android.graphics.Color.WHITE),
                0,
                finalEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // The partial range is greyed to mark it as unconfirmed, while the text before and after
        // it stays white.
        if (safePartialPart.isNotEmpty() && partialEnd > finalEnd) {
            spannable.setSpan(
                ForegroundColorSpan(android.graphics.Color.parseColor("#94A3B8")),
                finalEnd,
                partialEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        if (suffixPart.isNotEmpty() && partialEnd < newFullText.length) {
            spannable.setSpan(
                ForegroundColorSpan(android.graphics.Color.WHITE),
                partialEnd,
                newFullText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // Guarded so the watcher ignores this preview. The caret goes to the end of the partial
        // text so the user sees where the speech is landing.
        isApplyingRemoteUpdate = true
        binding.etTranscript.setText(spannable)

        val typingCursorPos = partialEnd.coerceIn(0, newFullText.length)
        binding.etTranscript.setSelection(typingCursorPos)

        isApplyingRemoteUpdate = false

        liveMacSyncRunnable?.let { liveMacSyncHandler.removeCallbacks(it) }

        liveMacSyncRunnable = Runnable {
            streamDictationClient?.sendPhoneEdit(newFullText, typingCursorPos)
        }
        // The 45 ms delay merges bursts of recogniser updates into one send of the newest preview.
        liveMacSyncHandler.postDelayed(liveMacSyncRunnable!!, 45)
    }

    /**
     * Commits the final text between basePrefix and baseSuffix, with a leading space when needed
     * and one trailing space, and moves the caret after it. It bumps currentRevision and sends the
     * result through both the stream client and the HTTP paste path. A result made up solely of
     * whitespace and the listed Latin and Persian punctuation is ignored.
     */
    private fun insertSpeechAtCursor(speechText: String) {
        val cleanNewText = speechText.trim()
        if (cleanNewText.isEmpty() || cleanNewText.matches(Regex("^[\\s«»\\.\\,\\،\\؛\\؟\\!\\?\\:\\;\\-\\–\\—\\\"\\'\\(\\)\\[\\]\\{\\}]+$"))) return

        // The text around the selection as it was when the mic was pressed: the field now holds
        // the live preview, and its selection has moved to the preview's end.
        val prefixPart = basePrefix
        val suffixPart = baseSuffix

        val needsPreSpace = prefixPart.isNotEmpty() && !prefixPart.endsWith(" ") && !prefixPart.endsWith("\n")
        // For example, prefix 'Hi', suffix '!' and speech ' there ' give 'Hi there !' with the
        // caret at 9, right after the trailing space.
        val safeTextToInsert = (if (needsPreSpace) " " else "") + cleanNewText + " "

        val newFullText = prefixPart + safeTextToInsert + suffixPart
        val newCursorPosition = (prefixPart.length + safeTextToInsert.length).coerceIn(0, newFullText.length)

        // A queued debounced send would carry older text, so it is cancelled before the committed
        // text goes out.
        pendingSyncRunnable?.let { debounceHandler.removeCallbacks(it) }
        pendingSyncRunnable = null

        isApplyingRemoteUpdate = true
        lastLocalText = newFullText
        // Stamping the edit time makes remote states in the next 1200 ms be ignored, so an echo of
        // the text from before the insertion cannot overwrite it.
        lastLocalUserEditTime = System.currentTimeMillis()
        currentRevision += 1

        binding.etTranscript.setText(newFullText)

        binding.etTranscript.setTextColor(android.graphics.Color.WHITE)
        binding.etTranscript.setSelection(newCursorPosition)

        val wordCount = if (newFullText.trim().isEmpty()) 0 else newFullText.trim().split("\\s+".toRegex()).size
        binding.tvCharCount.text = "$wordCount کلمه"
        isApplyingRemoteUpdate = false

        streamDictationClient?.sendPhoneEdit(newFullText, newCursorPosition)

        // ==== پچینگ مستقیم و قدرتمند با مک در انتهای گفتار ====
        lifecycleScope.launch {
            // Tied to lifecycleScope, so it is cancelled if the activity is destroyed; its boolean
            // result is not used here.
            sendDirectPaste(newFullText, newCursorPosition)
        }

        AppLogger.log("Main", "تزریق گفتار در نشانگر و همگام‌سازی با مک: '$cleanNewText' (موقعیت جدید: $newCursorPosition)")
    }

    /**
     * Wires the text watcher and every button. The mic uses a raw touch listener so that pressing
     * starts recording and releasing or cancelling stops it.
     */
    private fun setupUI() {
        binding.etTranscript.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Runs for user typing and programmatic setText alike. The word count always updates,
            // but only changes made outside the guard flag and outside recording count as user
            // edits and are queued for sending.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val text = s?.toString() ?: ""
                val wordCount = if (text.trim().isEmpty()) 0 else text.trim().split("\\s+".toRegex()).size
                binding.tvCharCount.text = "$wordCount کلمه"

                // ==== ارسال فوری با زدن Enter و با تأخیر کوتاه در سایر ویرایش‌ها ====
                if (!isApplyingRemoteUpdate && !isCurrentlyRecording) {
                    lastLocalText = text
                    lastLocalUserEditTime = System.currentTimeMillis()
                    // Captured now so the queued send carries the caret from this moment even if
                    // it moves before the runnable runs.
                    val currentSelection = binding.etTranscript.selectionStart.coerceIn(0, text.length)

                    // بررسی اینکه کاربر فقط دکمه "Enter" را زده است
                    val isNewlineEdit = if (count == 1) {
                        s?.subSequence(start, start + count)?.contains('\n') == true
                    } else false

                    val debounceDelay = if (isNewlineEdit) 0L else 35L

                    // Each keystroke replaces the pending send, so a run of keystrokes less than
                    // 35 ms apart produces one send of the final text.
                    pendingSyncRunnable?.let { debounceHandler.removeCallbacks(it) }
                    pendingSyncRunnable = Runnable {
                        streamDictationClient?.sendPhoneEdit(text, currentSelection)
                    }

                    if (debounceDelay == 0L) {
                        debounceHandler.post(pendingSyncRunnable!!)
                    } else {
                        debounceHandler.postDelayed(pendingSyncRunnable!!, debounceDelay)
                    }
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Clears the field under the guard flag, resets the voice anchors, bumps the revision and
        // stamps the edit time so an incoming remote state cannot refill the field at once. The
        // remote side gets a forced replace plus an HTTP paste of empty text.
        binding.btnClearText.setOnClickListener {
            isApplyingRemoteUpdate = true
            binding.etTranscript.setText("")
            lastLocalText = ""
            binding.tvCharCount.text = "0 کلمه"
            voiceInsertionCursorStart = 0
            voiceInsertionCursorEnd = 0
            lastLocalUserEditTime = System.currentTimeMillis()
            currentRevision += 1
            isApplyingRemoteUpdate = false

            // Drops any queued keystroke send, which would otherwise resend the text that was just
            // cleared.
            pendingSyncRunnable?.let { debounceHandler.removeCallbacks(it) }
            pendingSyncRunnable = null

            streamDictationClient?.sendForceReplace("", 0)

            // پاکسازی کامل مک
            lifecycleScope.launch {
                sendDirectPaste("", 0)
            }

            binding.tvInstruction.text = getString(R.string.hold_to_speak)
            binding.tvInstruction.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
        }

        // Copies only when the field has text; the first argument of newPlainText is the clip's
        // label.
        binding.btnCopyText.setOnClickListener {
            val text = binding.etTranscript.text.toString()
            if (text.isNotEmpty()) {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("GardefenText", text)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "متن در حافظه کپی شد", Toast.LENGTH_SHORT).show()
            }
        }

        // Pushes the whole field and caret through both channels. The stream call returns nothing
        // here, so the success message depends only on the HTTP paste, and the vibration happens
        // either way once the hosts have been tried.
        binding.btnSendToMac.setOnClickListener {
            val text = binding.etTranscript.text.toString()
            if (text.isEmpty()) {
                Toast.makeText(this, "متنی برای ارسال وجود ندارد", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // selectionStart is -1 when there is no selection, and the clamp turns that into 0.
            val currentCursor = binding.etTranscript.selectionStart.coerceIn(0, text.length)

            // پچینگ قطعی و همزمان (دو روش همزمان!)
            binding.tvInstruction.text = "در حال درج متن در مک..."
            binding.tvInstruction.setTextColor(ContextCompat.getColor(this, R.color.accent_yellow))

            // ۱. ارسال از طریق کلاینت استریم
            streamDictationClient?.sendForceReplace(text, currentCursor)

            // ۲. ارسال در پس‌زمینه از طریق پل شبکه (پیست)
            lifecycleScope.launch {
                val httpSuccess = sendDirectPaste(text, currentCursor)
                vibrate(100)
                if (httpSuccess) {
                    binding.tvInstruction.text = "✨ متن با موفقیت در مک تایپ شد"
                    binding.tvInstruction.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.accent_green))
                    Toast.makeText(this@MainActivity, "متن در مک اعمال شد", Toast.LENGTH_SHORT).show()
                }
            }
        }

        binding.btnOpenLogs.setOnClickListener {
            showLogsBottomSheet()
        }

        // Returning true for ACTION_DOWN is what lets the view receive the later UP or CANCEL; all
        // other events return false.
        binding.btnMic.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (checkAudioPermission()) {
                        val currentStart = binding.etTranscript.selectionStart
                        val currentEnd = binding.etTranscript.selectionEnd
                        val fullText = binding.etTranscript.text?.toString() ?: ""
                        val length = fullText.length

                        // An out-of-range or -1 selection falls back to the end of the text, so
                        // speech without a placed caret is appended.
                        voiceInsertionCursorStart = if (currentStart in 0..length) currentStart else length
                        voiceInsertionCursorEnd = if (currentEnd in 0..length) currentEnd else length

                        startRecording()
                    } else {
                        checkPermissions()
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (isCurrentlyRecording) {
                        val finalStart = binding.etTranscript.selectionStart
                        val finalEnd = binding.etTranscript.selectionEnd
                        val fullTextAtRelease = binding.etTranscript.text?.toString() ?: ""
                        val lengthAtRelease = fullTextAtRelease.length

                        // The release selection is taken only when the field holds no live preview
                        // and both ends are in range; otherwise the one saved on press is kept.
                        if (fullTextAtRelease == lastLocalText && finalStart in 0..lengthAtRelease && finalEnd in 0..lengthAtRelease) {
                            voiceInsertionCursorStart = finalStart
                            voiceInsertionCursorEnd = finalEnd
                        }
                        // The recording flag is cleared inside this call before the client
                        // finishes, so late live pieces are ignored and only the completion
                        // callback writes the field.
                        stopRecordingAndProcess()
                    }
                    true
                }
                else -> false
            }
        }
    }

    // ارسال مستقیم متن و موقعیت نشانگر از طریق HTTP به مسیر /paste میزبان‌ها
    private suspend fun sendDirectPaste(text: String, cursor: Int): Boolean = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher and posts the same JSON to /paste on the configured host, then
        // on fixed fallback hosts, in order. The first 2xx response returns true; a connection
        // failure or an error status moves on to the next host. distinct() makes a configured host
        // equal to a fallback be tried once.
        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(2500, TimeUnit.MILLISECONDS)
                .writeTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .build()

            val payloadJson = JSONObject().apply {
                put("text", text)
                put("cursor_pos", cursor)
                put("action", "update_input")
            }

            // One body serves every host, because a body built from a String holds bytes that
            // OkHttp can write more than once.
            val requestBody = payloadJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

            val targetHosts = listOf(gatewayHost, "203.0.113.10:8089", "203.0.113.10:8999", "203.0.113.20:8999").distinct()
            for (host in targetHosts) {
                try {
                    val request = Request.Builder()
                        .url("http://$host/paste")
                        .post(requestBody)
                        .build()
                    // use() closes every response, including a successful one that returns early.
                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) return@withContext true
                    }
                } catch (e: Exception) {}
            }
            // Reached only after every host has failed. Errors from each host are swallowed, so
            // only a failure outside the loop, such as building the client or the JSON, is logged.
            false
        } catch (e: Exception) {
            AppLogger.log("Main", "خطای ارسال دستی: ${e.message}")
            false
        }
    }

    /**
     * Shows the log buffer in a bottom sheet and swaps AppLogger's listener for one that appends
     * each new entry while the sheet is open; the previous listener is restored on dismiss. An
     * empty string from the listener is treated as a clear, and the placeholder texts are replaced
     * rather than appended to.
     */
    private fun showLogsBottomSheet() {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_logs_sheet, null)
        dialog.setContentView(view)

        val tvSheetLogs: TextView = view.findViewById(R.id.tvSheetLogs)
        val scrollViewSheetLogs: ScrollView = view.findViewById(R.id.scrollViewSheetLogs)
        val btnSheetCopyLogs: MaterialButton = view.findViewById(R.id.btnSheetCopyLogs)
        val btnSheetClearLogs: MaterialButton = view.findViewById(R.id.btnSheetClearLogs)

        val existingLogs = AppLogger.getAllLogs()
        tvSheetLogs.text = if (existingLogs.isEmpty()) "هنوز لاگی ثبت نشده است." else existingLogs
        // Scrolls after layout, because freshly set text has no measured height yet.
        scrollViewSheetLogs.post { scrollViewSheetLogs.fullScroll(ScrollView.FOCUS_DOWN) }

        val originalListener = AppLogger.onLogListener
        AppLogger.onLogListener = { fullLogString ->
            runOnUiThread {
                if (fullLogString.isEmpty()) {
                    tvSheetLogs.text = "کنسول لاگ پاک شد."
                } else {
                    val current = tvSheetLogs.text.toString()
                    tvSheetLogs.text = if (current == "آماده دریافت لاگ..." || current == "کنسول لاگ پاک شد.") {
                        fullLogString
                    } else {
                        "$current\n$fullLogString"
                    }
                    scrollViewSheetLogs.post { scrollViewSheetLogs.fullScroll(ScrollView.FOCUS_DOWN) }
                }
            }
        }

        btnSheetCopyLogs.setOnClickListener {
            val logs = AppLogger.getAllLogs()
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("GardefenLogs", logs)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "کل لاگ‌ها در حافظه کپی شد", Toast.LENGTH_SHORT).show()
        }

        btnSheetClearLogs.setOnClickListener {
            AppLogger.clear()
            tvSheetLogs.text = "کنسول لاگ پاک شد."
        }

        dialog.setOnDismissListener {
            AppLogger.onLogListener = originalListener
        }

        dialog.show()
    }

    /**
     * Requests the microphone permission only when it is missing; called at startup and when the
     * mic is pressed without permission.
     */
    private fun checkPermissions() {
        if (!checkAudioPermission()) {
            requestPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    private fun checkAudioPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Order matters: the flag is set first so the watcher and remote syncs stop acting, and the
     * text around the saved selection is frozen before the client starts. For example, 'Hello
     * world' with selection 6..11 gives prefix 'Hello ' and suffix '', so the speech replaces
     * 'world'.
     */
    private fun startRecording() {
        isCurrentlyRecording = true
        vibrate(40)

        val fullText = binding.etTranscript.text?.toString() ?: ""
        val safeStart = voiceInsertionCursorStart.coerceIn(0, fullText.length)
        val safeEnd = voiceInsertionCursorEnd.coerceIn(0, fullText.length)

        basePrefix = if (safeStart > 0) fullText.substring(0, safeStart) else ""
        baseSuffix = if (safeEnd < fullText.length) fullText.substring(safeEnd) else ""

        binding.tvInstruction.text = "🎙️ در حال گوش دادن..."
        binding.tvInstruction.setTextColor(ContextCompat.getColor(this, R.color.accent_red))
        binding.btnMic.setBackgroundResource(R.drawable.bg_mic_button_active)
        startPulseAnimation()

        streamDictationClient?.startRecording(
            cursorPos = voiceInsertionCursorStart
        )
    }

    /**
     * Clears the flag and restores the idle mic look, then asks the client to finish; the final
     * text arrives later through the completion callback.
     */
    private fun stopRecordingAndProcess() {
        isCurrentlyRecording = false
        vibrate(60)

        stopPulseAnimation()
        binding.btnMic.setBackgroundResource(R.drawable.bg_mic_button)

        binding.tvInstruction.text = "⏳ در حال نهایی‌سازی گفتار..."
        binding.tvInstruction.setTextColor(ContextCompat.getColor(this, R.color.accent_yellow))

        streamDictationClient?.stopRecording(
            cursorPos = voiceInsertionCursorStart
        )
    }

    /**
     * Loops until stopPulseAnimation cancels it, taking the glow's scale up to 1.25 and its alpha
     * from 0.3 to 0.7 and back each second.
     */
    private fun startPulseAnimation() {
        val scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.25f, 1.0f)
        val scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.25f, 1.0f)
        val alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0.3f, 0.7f, 0.3f)
        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(binding.viewGlow, scaleX, scaleY, alpha).apply {
            duration = 1000
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    /**
     * Cancelling leaves the view mid-pulse, so scale and alpha are reset to their idle values by
     * hand.
     */
    private fun stopPulseAnimation() {
        pulseAnimator?.cancel()
        pulseAnimator = null
        binding.viewGlow.scaleX = 1.0f
        binding.viewGlow.scaleY = 1.0f
        binding.viewGlow.alpha = 0.5f
    }

    /**
     * Uses VibratorManager on Android 12 (S) and later and the older Vibrator service before that.
     * Any exception is caught, so a vibration failure does not reach the caller.
     */
    fun vibrate(durationMs: Long) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager = getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
                manager.defaultVibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(durationMs)
            }
        } catch (e: Exception) {}
    }

    /**
     * Cancels both pending sends so that no queued runnable calls the client after it is released,
     * then releases the client.
     */
    override fun onDestroy() {
        super.onDestroy()
        pendingSyncRunnable?.let { debounceHandler.removeCallbacks(it) }
        liveMacSyncRunnable?.let { liveMacSyncHandler.removeCallbacks(it) }
        streamDictationClient?.release()
    }
}
