/*
 * Serializable index of offline packages and a string-keyed file map, both empty by default.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class OfflineIndex(
    val packages: List<OfflinePackage> = emptyList(),
    val files: Map<String, String> = emptyMap(),
)
