package com.gardefen.remotemic

/** The desktop's input state as a sync_state or mac_input_state message carries it. */
data class SyncStatePayload(
    val source: String,
    val app: String,
    val text: String,
    val cursor: Int,
    val selection: Int,
    val revision: Long,
    val timestamp: Double
)
