/*
 * Lists the three mobile screens: home, categories and content.
 */
package com.elvania.iptv.ui.browse

enum class MobileScreen {
    HOME,
    CATEGORIES,
    CONTENT
}
