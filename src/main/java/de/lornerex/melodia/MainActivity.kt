package de.lornerex.melodia

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import de.lornerex.melodia.ui.MelodiaRoot

/** Einstieg der App: liest das "open"-Extra ("wecker" öffnet den Wecker) und zeigt die Root-Oberfläche. */
class MainActivity : ComponentActivity() {
  private val open = mutableStateOf<String?>(null)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    open.value = intent?.getStringExtra("open")
    setContent { MelodiaRoot(open.value) { open.value = null } }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    open.value = intent.getStringExtra("open")
  }
}
