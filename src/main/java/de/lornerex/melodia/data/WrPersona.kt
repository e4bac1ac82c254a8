/*
 * Serializable icon, title and text record; every field has a default, so partial input decodes.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class WrPersona(
    val icon: String = "\uD83C\uDFA7",
    val title: String = "",
    val text: String = ""
)
