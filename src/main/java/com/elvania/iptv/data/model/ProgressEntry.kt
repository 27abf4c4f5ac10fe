/*
 * Derives progress states from a position and a duration in milliseconds.
 */
package com.elvania.iptv.data.model

data class ProgressEntry(val positionMs: Long, val durationMs: Long) {
    /**
     * A zero or negative duration gives 0; 50,000 of 40,000 clamps to 1.
     */
    val fraction: Float get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    val isWatched: Boolean get() = fraction >= 0.92f
    /**
     * Needs over 15 seconds played and under 92%: 20,000 of 100,000 qualifies.
     */
    val isInProgress: Boolean get() = positionMs > 15_000L && !isWatched
}
