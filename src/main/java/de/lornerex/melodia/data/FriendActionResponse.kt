package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode; missing ok reads as failure.
 */
@Serializable
data class FriendActionResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val info: String? = null,
    val name: String? = null,
    val accepted: Boolean? = null,
    val sent: Boolean? = null,
) {
    /** Text für die Anzeige: der Fehler, sonst die Info des Servers. */
    val message: String get() = error ?: info ?: ""
}
