package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/** Antwort auf einen Kopplungscode: welche App ihn angefragt hat. */
@Serializable
data class LinkPeekResponse(
    val ok: Boolean = false,
    val code: String? = null,
    val name: String? = null,
    val app: String? = null,
    val error: String? = null,
)
