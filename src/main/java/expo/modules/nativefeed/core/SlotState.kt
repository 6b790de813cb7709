package expo.modules.nativefeed.core

/**
 * Whether a pooled WebView slot is free (IDLE) or held for a game (OCCUPIED).
 */
enum class SlotState {
    IDLE,
    OCCUPIED
}
