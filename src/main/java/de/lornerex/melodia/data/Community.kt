package de.lornerex.melodia.data

import android.content.SharedPreferences

/** Private preference store for extra app data, resolved once on first use. */
val extraPrefs: SharedPreferences by lazy {
    // MODE_PRIVATE keeps this file readable only by this app's own user ID.
    appContext.getSharedPreferences("melodia_extras", android.content.Context.MODE_PRIVATE)
}
