/*
 * Plain value holding a challenge string with its email, method and sentTo target.
 */
package de.lornerex.melodia.data

data class TwoFaPending(val challenge: String, val email: String, val method: String, val sentTo: String)
