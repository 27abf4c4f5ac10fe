package com.elvania.iptv.ui.browse

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

class FullScreenPlayerRecompose(
    val enabled: Boolean,
    val textColor: Long,
    val backgroundColor: Long,
    val title: String,
    val subtitle: String,
    val onChange: (Long) -> Unit,
    val onFirst: () -> Unit,
    val onSecond: () -> Unit,
    val onThird: () -> Unit,
    val selected: Boolean,
    val onAction1: () -> Unit,
    val onAction2: () -> Unit,
    val onAction3: () -> Unit,
    val focusRequester: FocusRequester,
    val secondFocusRequester: FocusRequester,
    val modifier: Modifier,
    val count: Int,
    val flags: Int,
    val extra: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Every argument is captured so the composable can run again with the same values; only the
     * composer and the changed mask come from each call.
     */
    override operator fun invoke(composer: Composer, changed: Int): Unit = fullScreenPlayerRecompose(
        enabled,
        textColor,
        backgroundColor,
        title,
        subtitle,
        onChange,
        onFirst,
        onSecond,
        onThird,
        selected,
        onAction1,
        onAction2,
        onAction3,
        focusRequester,
        secondFocusRequester,
        modifier,
        count,
        flags,
        extra,
        composer,
        changed
    )
}
