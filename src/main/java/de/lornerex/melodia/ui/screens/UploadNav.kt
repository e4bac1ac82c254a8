package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.UpTrack

/** Track, der im Upload bearbeitet wird (null = keiner). */
object UploadNav { var editing: UpTrack? = null }
