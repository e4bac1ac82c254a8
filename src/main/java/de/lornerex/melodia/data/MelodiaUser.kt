package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/** The signed-in user as the server describes it in the login and me replies. */
@Serializable
data class MelodiaUser(val id: Int = 0, val name: String = "", val avatar: String? = null)
