package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/** Reply of GET /api/auth/me. */
@Serializable
data class MeResponse(val ok: Boolean = false, val user: MelodiaUser? = null)
