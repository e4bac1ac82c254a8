package de.lornerex.melodia.data

/**
 * Dekodiert die Serverantwort beim Speichern eines Albums.
 */
suspend fun decodeUpAlbumSave(raw:String) = Api.json.decodeFromString<UpAlbumSave>(raw)
