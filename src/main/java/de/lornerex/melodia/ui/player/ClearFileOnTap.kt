/*
 * Turns each tap on the modified element into a call that clears the wallpaper's stored file.
 */
package de.lornerex.melodia.ui.player

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.clearFileOnTap(
    context: Context,
) = detectTapGestures(onTap = { Wallpaper.clearFile(context) })
