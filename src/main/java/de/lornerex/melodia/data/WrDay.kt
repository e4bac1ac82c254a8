/*
 * Serializable record pairing a date string with minutes; both fields default when absent.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class WrDay(val date: String = "", val minutes: Int = 0)
