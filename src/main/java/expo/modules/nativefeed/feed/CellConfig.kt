package expo.modules.nativefeed.feed

/** The feed-wide settings a page needs when it binds. */
data class CellConfig(
  val actionAreaHeightPx: Int,
  val freezeScripts: List<String>,
  val thawScripts: List<String>,
  val currentUserId: String?,
  val bottomInsetPx: Int,
  val headerHeightPx: Int,
  val cookieHeader: String,
  val watermarkText: String?,
)
