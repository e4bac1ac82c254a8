/*
 * Models one stream request record for kotlinx.serialization, giving every property a default so
 * decoding succeeds when any field is absent.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Property names such as source_title stay snake_case because the serialized keys match them
 * exactly.
 */
@Serializable
data class StreamRequest(
    val id: Int = 0,
    val platform: String? = null,
    val viewer: String = "",
    val query: String = "",
    val title: String = "",
    val artist: String = "",
    val source_title: String? = null,
    val duration: Int = 0,
    val filename: String? = null,
    val from_library: Boolean = false,
    val status: String = "",
    val error: String? = null,
    val mode: String? = null,
    val created: Double = 0.0,
    val updated: Double? = null,
    val points: Int? = null,
)
