/*
 * Renames a not-found item through LibraryRepo, then updates either the not-found list or the
 * message state.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.MutableState

import de.lornerex.melodia.data.LibraryRepo
import de.lornerex.melodia.data.NotFoundItem

suspend fun libraryScanRename(item: NotFoundItem, newTitle: String, notFound: MutableState<List<NotFoundItem>>, message: MutableState<String?>) {
    val err = LibraryRepo.rename(item.name, newTitle)
    // A null result means success; entries are matched by name, so every entry with item.name is
    // dropped.
    if (err == null) {
        setLibraryScanNotFound(notFound, libraryScanNotFound(notFound).filterNot { it.name == item.name })
    } else {
        setLibraryScanMessage(message, err)
    }
}
