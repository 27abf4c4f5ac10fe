/*
 * Renders one section-rail entry: it looks up the section at the given index and shows it as a
 * SectionCard whose tap reports that index through onSelectSection.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.elvania.iptv.data.model.Section

/**
 * Section rail: item content, one [SectionCard] per section.
 */
class SectionItemContent(
    private val items: List<Section>,
    private val onSelectSection: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val section = items[index]
        // Keyed on callback and index rather than the section, so a tap reports a position, not a
        // section object.
        val onClick =
            remember(onSelectSection, index) {
                SectionSelectAction(onSelectSection, index)
            }
        SectionCard(section = section, onClick = onClick)
    }
}
