/*
 * Holds the admin dashboard status as a kotlinx.serialization model, mapping snake_case JSON keys
 * such as "uptime_s" and "req_history" to Kotlin properties through SerialName.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a body holding only "ok" and "error" still decodes, with lists
 * left empty, uptimeS at zero and other fields null.
 */
@Serializable
data class AdminDashboard(
    val ok: Boolean = false,
    val error: String? = null,
    @SerialName("uptime_s") val uptimeS: Long = 0,
    val python: String? = null,
    val os: String? = null,
    val disk: AdmBytes? = null,
    val cpu: Double? = null,
    val ram: AdmBytes? = null,
    @SerialName("proc_ram") val procRam: Long? = null,
    @SerialName("db_bytes") val dbBytes: Long? = null,
    val library: AdmLibrary? = null,
    val users: AdmUserStats? = null,
    @SerialName("downloads_24h") val downloads24h: Int? = null,
    val subservers: List<AdminSubserver> = emptyList(),
    val jobs: List<AdmJob> = emptyList(),
    @SerialName("download_queue") val downloadQueue: Int? = null,
    @SerialName("req_history") val reqHistory: List<Int> = emptyList(),
    val errors: List<AdmError> = emptyList(),
    @SerialName("ip_check") val ipCheck: AdmIpCheck? = null)
