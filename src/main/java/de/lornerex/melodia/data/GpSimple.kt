/*
 * Models one serializable result holding a status flag, an error text and optional payload
 * objects, counts and a path.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that lacks a key still decodes, giving false, zero or
 * null.
 */
@Serializable
data class GpSimple(
    val ok: Boolean = false,
    val error: String? = null,
    val list: GpList? = null,
    val added: Int = 0,
    val invited: Int = 0,
    val track: GpTrack? = null,
    val party: GpParty? = null,
    val id: Int = 0,
    val path: String? = null,
)
