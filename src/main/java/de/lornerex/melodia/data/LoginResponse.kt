/*
 * Models a login reply decoded with kotlinx.serialization; every field has a default, so any key
 * missing from the JSON decodes as false or null instead of failing.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val ok: Boolean = false,
    val token: String? = null,
    val user: MelodiaUser? = null,
    val error: String? = null,
    @SerialName("needs_2fa") val needs2fa: Boolean = false,
    val challenge: String? = null,
    @SerialName("sent_to") val sentTo: String? = null,
    val method: String? = null,
    @SerialName("mail_ok") val mailOk: Boolean? = null,
    @SerialName("device_token") val deviceToken: String? = null,
    val expired: Boolean = false
)
