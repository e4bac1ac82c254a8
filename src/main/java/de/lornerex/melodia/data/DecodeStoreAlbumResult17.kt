package de.lornerex.melodia.data

/**
 * Dekodiert die Serverantwort beim Ablegen eines Albums.
 */
suspend fun decodeStoreAlbumResult17(raw:String) = Api.json.decodeFromString<UpResult>(raw)
