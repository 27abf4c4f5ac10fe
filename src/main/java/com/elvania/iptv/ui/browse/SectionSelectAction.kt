package com.elvania.iptv.ui.browse

/**
 * Selects the section at [index].
 */
internal class SectionSelectAction(
    private val onSelectSection: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    /**
     * Passes the index captured at construction, not a section.
     */
    override fun invoke() {
        onSelectSection(index)
    }
}
