/*
 * Inflates the two bindings that no screen test binds, each under the app's theme, and checks that
 * each binding's view field holds the view with its layout's id.
 */
package com.gardefen.remotemic

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import com.gardefen.remotemic.databinding.ActivityVoiceRecognitionBinding
import com.gardefen.remotemic.databinding.DialogLogsSheetBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ActivityMainBinding is bound by every MainActivityTest; these two have no screen of their own. */
@RunWith(RobolectricTestRunner::class)
class ViewBindingsTest {
    /**
     * Inflation goes through the application wrapped in the app theme, so the layouts inflate
     * under that theme rather than the bare application's.
     */
    private val inflater =
        LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_GardefenRemoteMic))

    @Test
    fun bindingsInflateTheirLayouts() {
        val voice = ActivityVoiceRecognitionBinding.inflate(inflater)
        // A matching id shows the field was bound to that view of the inflated layout.
        assertEquals(R.id.tvDialogTranscript, voice.tvDialogTranscript.id)
        val logs = DialogLogsSheetBinding.inflate(inflater)
        assertEquals(R.id.tvSheetLogs, logs.tvSheetLogs.id)
    }
}
