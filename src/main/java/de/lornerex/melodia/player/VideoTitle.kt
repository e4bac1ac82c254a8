package de.lornerex.melodia.player

/**
 * Künstler und Titel aus einem Videotitel "Künstler - Titel (Official Video)": Klammern und
 * Anführungszeichen fallen weg (wie PreviewPlayer.clean); ohne " - " ist alles der Titel und
 * [artistHint] der Künstler.
 */
fun cleanVideoTitle(raw: String, artistHint: String): Pair<String, String> {
    val t = raw.replace(Regex("[\\(\\[].*?[\\)\\]]"), "").replace("\"", "").trim()
    val i = t.indexOf(" - ")
    return if (i > 0) t.substring(0, i).trim() to t.substring(i + 3).trim() else artistHint to t
}

/** Vorschaubild zu einer YouTube-Adresse (watch?v=, youtu.be/, shorts/, embed/), sonst null. */
fun youtubeThumb(url: String): String? {
    val id = Regex("(?:[?&]v=|youtu\\.be/|/shorts/|/embed/)([A-Za-z0-9_-]{11})").find(url)?.groupValues?.get(1) ?: return null
    return "https://i.ytimg.com/vi/$id/hqdefault.jpg"
}
