package com.gardefen.remotemic

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun serverHostDropsTheSchemeAndSlashAndBlankReadsAsTheDefault() {
        PreferencesManager.setServerHost(context, " http://127.0.0.1:8089/ ")
        assertEquals("127.0.0.1:8089", PreferencesManager.getServerHost(context))
        // Spaces alone count as blank, so the default comes back.
        PreferencesManager.setServerHost(context, "  ")
        assertEquals(PreferencesManager.DEFAULT_SERVER_HOST, PreferencesManager.getServerHost(context))
    }
}
