package de.lornerex.melodia.player

/**
 * Record of a re-order: which item was pulled, which was skipped, why, and when.
 */
data class OrderEvent(
    val pulled: String,
    val skipped: String,
    val reason: String,
    val at: Long,
)
