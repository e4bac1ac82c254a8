/*
 * The album screen's readErr/writeErr for a MutableState<String?> (from Uploads.9). They erase to
 * the same JVM signatures as the album edit form's readErr/writeErr (MutableState<String>) in
 * Uploads.kt, which onSave uses; nothing calls these, so this file stays out of the build
 * (build-excludes.txt).
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.MutableState

private fun readErr(errDelegate: MutableState<String?>) = errDelegate.value

private fun writeErr(errDelegate: MutableState<String?>, s: String?) {
    errDelegate.value = s
}
