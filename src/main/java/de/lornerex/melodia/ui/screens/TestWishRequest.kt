/*
 * Passes the query to StreamRepo.test and uses its nullable result to update the Compose text
 * state.
 */
package de.lornerex.melodia.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import de.lornerex.melodia.data.StreamRepo
import de.lornerex.melodia.i18n.I18n

// Runs the test request; shows the error as a toast, or clears the input on success.
suspend fun testWishRequest(q: String, ctx: Context, text: MutableState<String>) =
    StreamRepo.test(q).let {
        // A null result means success, so the input is cleared only when no message comes back.
        if (it != null) toastT(ctx, it)
        else text.value = ""
    }

/** Kurzer Hinweis (übersetzt) als Toast. */
internal fun toastT(ctx: Context, msg: String) = Toast.makeText(ctx, I18n.t(msg), Toast.LENGTH_SHORT).show()
