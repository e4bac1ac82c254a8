/*
 * Serializable theme-list reply; defaults let absent JSON keys still decode.
 */
package de.lornerex.melodia.theme

import kotlinx.serialization.Serializable

@Serializable
data class ThemeListResponse(
    val ok: Boolean = false,
    val themes: List<SharedTheme> = emptyList(),
    val error: String? = null
)
