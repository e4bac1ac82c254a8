/*
 * Describes one JSON record for kotlinx.serialization in which every field is nullable and
 * defaults to null, so input that carries any subset of these keys decodes into the same type.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * The JSON key created_at maps to createdAt, and every other key must match its property name
 * exactly.
 */
@Serializable
data class AdmModItem(
    val id: JsonPrimitive? = null,              // kann JSON-Zahl oder String sein
    val token: String? = null,
    val code: String? = null,
    val description: String? = null,
    val names: List<String>? = null,
    @SerialName("created_at") val createdAt: String? = null,
    val name: String? = null,
    val filename: String? = null,
    val owner: String? = null,
    val host: String? = null,
    val count: Int? = null,
    val likes: Int? = null,
    val uses: Int? = null,
    val views: Int? = null,
    val participants: Int? = null,
    val now: String? = null,
    val queue: Int? = null
)
