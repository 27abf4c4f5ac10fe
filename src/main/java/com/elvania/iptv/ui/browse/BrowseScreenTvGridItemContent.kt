/*
 * Renders one poster cell of the TV browse grid from the item at the given index, and attaches the
 * first-item focus requester to index 0. Gaining focus writes the index into the shared
 * focusedGridIndex state and, for live items, writes the item name into focusedLiveEventName.
 * Losing focus leaves both unchanged. A click dispatches on kind to play a live item, open movie
 * detail or open series detail, and any other kind does nothing.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.elvania.iptv.data.model.ContentItem
import com.elvania.iptv.data.model.ProgressEntry

internal class BrowseScreenTvGridItemContent(
  private val items: List<ContentItem>,
  private val viewModel: BrowseViewModel,
  private val firstItemFocusRequester: FocusRequester,
  private val focusedGridIndex: MutableState<Int>,
  private val focusedLiveEventName: MutableState<String>,
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    val item = items[index]
    // Only movies look up saved progress, keyed by movieContentId; other kinds and cache misses
    // pass a null entry.
    val entry: ProgressEntry? = if (item.kind == "movie") {
        viewModel.progressCache[viewModel.movieContentId(item)]
    } else null
    val modifier = if (index == 0) Modifier.focusRequester(firstItemFocusRequester) else Modifier
    val onFocus: (Boolean) -> Unit = remember(index, item) {
        { focused: Boolean ->
      if (focused) {
        focusedGridIndex.value = index
      }
      if (focused && item.kind == "live") {
        focusedLiveEventName.value = item.name
      }
    }
      }
    val onClick: () -> Unit = remember(item, viewModel) {
        {
      when (item.kind) {
        "live" -> viewModel.playLive(item)
        "movie" -> viewModel.openMovieDetail(item)
        "series" -> viewModel.openSeriesDetail(item)
      }
    }
      }
    PosterCell(
            item = item,
            modifier = modifier,
            onFocusChanged = onFocus,
            onClick = onClick,
            entry = entry,
          )
  }
}
