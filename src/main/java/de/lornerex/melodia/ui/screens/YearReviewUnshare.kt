/*
 * Withdraws a year review's share through the repository, then publishes a copy without a share
 * URL to the state.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.MutableState
import de.lornerex.melodia.data.GpRepo
import de.lornerex.melodia.data.YearReview

// Withdraws the shared review and clears its share reference locally.
suspend fun unshareYearReview(
    review: YearReview,
    state: MutableState<YearReview>,
) {
    // If this throws, the state keeps its old share URL.
    GpRepo.unshare()
    // Copies the passed review, not the state's current value.
    state.value = review.copy(
        shareUrl = null,
    )
}
