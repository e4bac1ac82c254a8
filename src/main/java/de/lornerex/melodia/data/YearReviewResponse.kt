/*
 * Response wrapper; missing keys decode as ok false, with error and wrapped null.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class YearReviewResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val wrapped: YearReview? = null
)
