package expo.modules.nativefeed.feed

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

/** The feed's vertical list; paging comes from [StickyPager] set as its fling listener. */
class FeedRecyclerView(context: Context) : RecyclerView(context)
