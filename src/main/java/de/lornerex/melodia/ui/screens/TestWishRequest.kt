/*
 * Passes the query to StreamRepo.test and uses its nullable result to update the Compose text
 * state.
 */
package de.lornerex.melodia.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import de.lornerex.melodia.data.StreamRepo

// Runs the test request; shows the error as a toast, or clears the input on success.
suspend fun testWishRequest(q: String, ctx: Context, text: MutableState<String>) =
    StreamRepo.test(q).let {
        // A null result means success, so the input is cleared only when no message comes back.
        if (it != null) toastT(ctx, it)
        else text.value = ""
    }
