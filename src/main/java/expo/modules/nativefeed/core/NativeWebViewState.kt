package expo.modules.nativefeed.core

/**
 * A feed cell's WebView state: INIT (loading) → READY (loaded, frozen) ⇄ ACTIVE (thawed, playing).
 * value is the name sent to JS.
 */
enum class NativeWebViewState(val value: String) {
    INIT("init"),
    READY("ready"),
    ACTIVE("active");

    fun canTransition(to: NativeWebViewState): Boolean = when (this) {
        INIT -> to == READY
        READY -> to == ACTIVE
        ACTIVE -> to == READY
    }
}
