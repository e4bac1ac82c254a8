package de.lornerex.melodia.player

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates absent keys and older payloads; nullable fields
 * default to null, meaning "not computed", not zero. Time values are in seconds from track start.
 * The sentinel dropStart = -1.0 must stay negative, since 0.0 would be a valid drop at the very
 * start. Keep v in step when field meanings change. Renaming a property changes its serialized key
 * and silently drops stored values to defaults, so keep names stable.
 */
@Serializable
data class MixInfo(
    /** Effective tempo. */
    val bpm: Double? = null,
    val confidence: Double = 0.0,
    /** First-beat phase in seconds (beat-snap anchor). */
    val beatOffset: Double = 0.0,
    val introStart: Double = 0.0,
    /** Outro start (beginning of the energy decrease). */
    val outroStart: Double = 0.0,
    val end: Double = 0.0,
    val duration: Double = 0.0,
    /** Integrated loudness in dB. */
    val loudness: Double = -20.0,
    /** First post-intro drop (seconds); -1 = none found. */
    val dropStart: Double = -1.0,
    val key: String? = null,
    val keyConf: Double = 0.0,
    /** Energy 0..1. */
    val energy: Double = 0.5,
    val bass: Double = 0.0,
    val bright: Double = 0.0,
    /** Kick presence 0..1. */
    val kicks: Double = 0.0,
    val style: String? = null,
    /** Schema version. */
    val v: Int = 4,
    /** Musically defined entry point. */
    val cueIn: Double? = null,
    /** Musically defined exit point (mirror of cueIn). */
    val cueOut: Double? = null,
    /** Intro/outro length in bars. */
    val introBars: Int? = null,
    val outroBars: Int? = null,
    /** 0..1 — is a kick actually set at the boundary? High = kick-on. */
    val introKick: Double? = null,
    val outroKick: Double? = null,
    val phraseAnchor: Double? = null,
    val genre: String? = null,
    /** Integrated loudness in LUFS. */
    val lufs: Double? = null,
    /** Drift across the track. */
    val drift: Double? = null,
    val src: String? = null,
    /** Classified intro type. */
    val introKind: String? = null,
    /** Classified outro type. */
    val outroKind: String? = null,
    val introLead: Double? = null,
    val outroLead: Double? = null,
    /** Main section start/end. */
    val mainStart: Double? = null,
    val mainEnd: Double? = null,
    /** First/last actual beat. */
    val beatStart: Double? = null,
    val beatEnd: Double? = null,
    /** First/last lead note (vocal/lead line). */
    val leadStart: Double? = null,
    val leadEnd: Double? = null,
    val fadeStart: Double? = null,
    val mainEnds: List<Double>? = null,
    val vocal: Double? = null,
    val stable: Boolean? = null,
    val bars: BarData? = null,
)
