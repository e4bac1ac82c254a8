package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Upload state: quota and usage, blocked flag, maximum file size, formats and genres. */
@Serializable
data class UpInfo(
    val ok: Boolean = false,
    val error: String? = null,
    val quota: Long = 0,
    val used: Long = 0,
    val blocked: Boolean = false,
    @SerialName("max_file") val maxFile: Long = 0,
    val formats: List<String> = emptyList(),
    val genres: List<String> = emptyList(),
)
