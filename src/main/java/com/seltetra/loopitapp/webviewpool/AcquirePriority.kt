package com.seltetra.loopitapp.webviewpool

/**
 * Constants run from the game on screen to background ones.
 */
enum class AcquirePriority {
    CURRENT,      // Currently viewed game
    PRELOAD,      // Preloaded games
    BACKGROUND    // Background games
}
