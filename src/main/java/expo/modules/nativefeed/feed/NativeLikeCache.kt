package expo.modules.nativefeed.feed

/**
 * Like toggles made in the feed, by project id. Items set later (which may still carry the server's
 * older state) get the cached like state and count merged in, so a toggle is not reverted.
 */
class NativeLikeCache {
  private val entries = HashMap<String, Pair<Boolean, Int>>()

  fun set(projectId: String, liked: Boolean, count: Int) {
    if (projectId.isNotEmpty()) entries[projectId] = liked to count
  }

  fun get(projectId: String): Pair<Boolean, Int>? = entries[projectId]

  fun mergeItems(items: List<Map<String, Any?>>): List<Map<String, Any?>> = items.map { item ->
    val cached = entries[resolvedProjectId(item)] ?: return@map item
    item + mapOf("cur_user_has_liked" to cached.first, "like_count" to cached.second)
  }
}
