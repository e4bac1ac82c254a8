/*
 * Serializable library totals (file count, byte size, user directory count) that fall back to zero
 * when a field is absent; userDirs is read and written under the name user_dirs.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdmLibrary(
    val files: Int = 0,
    val bytes: Long = 0,
    @SerialName("user_dirs")
    val userDirs: Int = 0,
)
