package de.lornerex.melodia.data

/**
 * Dekodiert die Serverantwort beim Hochladen eines Albums.
 */
suspend fun decodeUploadAlbumResult(raw:String) = Api.json.decodeFromString<UpResult>(raw)
