package de.lornerex.melodia.data

/**
 * Unlike AlexaStatus, not marked Serializable; both fields are required.
 */
data class AmazonLogin(
    /** Nonce issued for this login attempt. */
    val nonce: String,
    /** Where to send the user to log in. */
    val url: String
)
