/*
 * Opens the system visual media picker, limited to images, whenever the modified element is
 * tapped; the chosen Uri, or null if nothing is chosen, goes to the launcher's own result
 * callback.
 */
package de.lornerex.melodia.ui.player

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Suspends while listening for taps, so it keeps running until its pointer-input block is
 * cancelled.
 */
internal suspend fun PointerInputScope.pickImageOnTap(
    launcher: ManagedActivityResultLauncher<
        PickVisualMediaRequest, Uri?,
    >,
) = detectTapGestures(onTap = {
    launcher.launch(
        PickVisualMediaRequest(
            ActivityResultContracts.PickVisualMedia.ImageOnly,
        )
    )
})
