/*
 * Builds a horizontal black bar once in init: the avatar, the follow icon and the expand text on
 * the left, a weighted spacer, then six icon-over-label actions on the right. update rebinds it to
 * one feed item and stores the page index that every click lambda reads at tap time, so a recycled
 * view reports its current page. The avatar goes through Glide and is skipped when both url and
 * cookie are unchanged.
 */
package expo.modules.nativefeed.feed

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import expo.modules.nativefeed.R

/**
 * The row under a game: creator (avatar, follow) and description expand on the left; like with
 * count, comment with count, remix with count, share, capture and, on the user's own project,
 * edit on the right. Built from the item by [update]; each tap reports the index given there.
 */
class ActionAreaView(
  context: Context,
  private val onLike: (Int) -> Unit,
  private val onComment: (Int, Boolean) -> Unit,
  private val onShare: (Int) -> Unit,
  private val onCapture: (Int) -> Unit,
  private val onEdit: (Int) -> Unit,
  private val onRemix: (Int) -> Unit,
  private val onCreator: (Int) -> Unit,
  private val onFollow: (Int) -> Unit,
) : LinearLayout(context) {
  /**
   * Read by every click listener when tapped rather than captured at creation, so one view can
   * serve many pages.
   */
  private var index = 0
  /**
   * The last url|cookie pair loaded, or empty for none; lets update skip redundant Glide requests.
   */
  private var avatarKey = ""
  private val density = resources.displayMetrics.density

  private val avatar = ImageView(context).apply {
    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.DKGRAY) }
    setOnClickListener { onCreator(index) }
  }
  private val follow = icon(R.drawable.ic_follow) { onFollow(index) }
  private val expand = TextView(context).apply {
    setText(R.string.feed_expand)
    setTextColor(Color.LTGRAY)
    setPadding(dp(8), 0, dp(8), 0)
    setOnClickListener { onComment(index, true) }
  }
  private val like = action(R.drawable.ic_feed_unfav) { onLike(index) }
  private val comment = action(R.drawable.ic_feed_comment) { onComment(index, false) }
  private val remix = action(R.drawable.ic_feed_remix) { onRemix(index) }
  private val share = action(R.drawable.ic_feed_share) { onShare(index) }
  private val capture = action(R.drawable.ic_feed_camera) { onCapture(index) }
  private val edit = action(R.drawable.ic_feed_edit) { onEdit(index) }

  init {
    orientation = HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    setBackgroundColor(Color.BLACK)
    setPadding(dp(12), 0, dp(12), 0)
    addView(avatar, LayoutParams(dp(36), dp(36)))
    addView(follow)
    addView(expand)
    // A zero-size spacer with weight 1 takes all leftover width, which pushes the six actions to
    // the right edge.
    addView(View(context), LayoutParams(0, 0, 1f))
    for (a in listOf(like, comment, remix, share, capture, edit)) addView(a)
  }

  fun update(index: Int, item: Map<String, Any?>, currentUserId: String?, bottomInsetPx: Int, cookieHeader: String) {
    this.index = index
    // A missing or non-Boolean value counts as not liked.
    val liked = item["cur_user_has_liked"] as? Boolean ?: false
    (like.getChildAt(0) as ImageView).setImageResource(if (liked) R.drawable.ic_feed_fav else R.drawable.ic_feed_unfav)
    like.label.text = count(item["like_count"])
    comment.label.text = count(item["comment_count"])
    // A missing or non-number count shows the plain remix label; a count of 3 shows the with-count
    // string formatted with 3.
    val remixCount = (item["remix_count"] as? Number)?.toInt() ?: 0
    remix.label.text = if (remixCount > 0) context.getString(R.string.feed_remix_with_count, remixCount)
      else context.getString(R.string.feed_remix)
    val uid = item["uid"]?.toString() ?: ""
    // A project counts as the user's own only when the item has a uid equal to the current user; a
    // null currentUserId never matches.
    val own = uid.isNotEmpty() && uid == currentUserId
    edit.visibility = if (own) VISIBLE else GONE
    // Follow is hidden on the user's own projects and when the creator is unknown; an
    // already-followed creator stays visible but dimmed to 0.4 alpha.
    follow.visibility = if (own || uid.isEmpty()) GONE else VISIBLE
    follow.alpha = if (item["cur_user_has_followed"] as? Boolean == true) 0.4f else 1f
    // The check comes first so setPadding, which requests a layout, runs only when the inset
    // actually changes.
    if (paddingBottom != bottomInsetPx) setPadding(paddingLeft, paddingTop, paddingRight, bottomInsetPx)
    loadAvatar(item["avatar"]?.toString() ?: "", cookieHeader)
  }

  /** The avatar request carries the session cookie, so a changed cookie loads it again. */
  private fun loadAvatar(url: String, cookieHeader: String) {
    // The key joins url and cookie, so a.png with cookie s=1 gives a.png|s=1; a changed cookie
    // alone forces a new request.
    val key = if (url.isEmpty()) "" else "$url|$cookieHeader"
    if (key == avatarKey) return
    avatarKey = key
    // Clearing cancels any pending load and removes the image, leaving the grey oval background
    // showing.
    if (url.isEmpty()) { Glide.with(avatar).clear(avatar); return }
    // The Cookie header is added only when the cookie string is non-empty.
    val headers = LazyHeaders.Builder().apply { if (cookieHeader.isNotEmpty()) addHeader("Cookie", cookieHeader) }.build()
    Glide.with(avatar).load(GlideUrl(url, headers)).circleCrop().into(avatar)
  }

  /**
   * Null and non-numbers show 0; fractional numbers are truncated, so 12.7 shows as 12.
   */
  private fun count(v: Any?): String = ((v as? Number)?.toLong() ?: 0L).toString()

  /**
   * Converts dp to pixels by truncation; at density 2.75, 12 dp gives 33 px.
   */
  private fun dp(v: Int) = (v * density).toInt()

  private fun icon(res: Int, tap: () -> Unit) = ImageView(context).apply {
    setImageResource(res)
    setPadding(dp(4), dp(4), dp(4), dp(4))
    setOnClickListener { tap() }
  }

  /**
   * Each action is a vertical stack of a 28 dp icon at child index 0, which update reads back for
   * the like icon, and then its label.
   */
  private fun action(res: Int, tap: () -> Unit) = Action(context).apply {
    orientation = VERTICAL
    gravity = Gravity.CENTER
    setPadding(dp(6), 0, dp(6), 0)
    addView(ImageView(context).apply { setImageResource(res) }, LayoutParams(dp(28), dp(28)))
    label.setTextColor(Color.WHITE)
    label.textSize = 11f
    addView(label)
    setOnClickListener { tap() }
  }

  private class Action(context: Context) : LinearLayout(context) {
    val label = TextView(context)
  }
}
