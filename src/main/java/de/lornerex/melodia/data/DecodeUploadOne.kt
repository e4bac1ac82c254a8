package de.lornerex.melodia.data

/**
 * Dekodiert die Serverantwort zu einem einzelnen Upload.
 */
suspend fun decodeUploadOne(raw:String) = Api.json.decodeFromString<UpOne>(raw)
