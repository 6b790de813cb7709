package expo.modules.nativefeed.feed

import androidx.recyclerview.widget.RecyclerView

/** Holds one page of the feed. */
class FeedViewHolder(val page: PageItemView) : RecyclerView.ViewHolder(page)
