/*
 * Orders content items by name without regard to letter case, so "Apple" and "apple" compare as
 * equal.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.ContentItem
import java.util.Comparator
import kotlin.comparisons.compareValues

private class ContentNameComparator : Comparator<ContentItem> {
    override fun compare(a: ContentItem, b: ContentItem): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
