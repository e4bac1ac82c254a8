/*
 * Shows a thumbs-up/thumbs-down prompt after a smart-mix transition and hides it again on timers.
 * MixRateBar collects the latest mix event and the set of rated ids. An effect keyed on the event
 * shows the bar for 30 seconds if the event can be rated and has not been rated yet. Every change
 * to the shared visibility flag goes through setMixRateBarShow.
 */
package de.lornerex.melodia.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.player.MixEngine
import de.lornerex.melodia.player.MixFeedback
import de.lornerex.melodia.theme.Mel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs in the scope from rememberCoroutineScope, so it is cancelled when MixRateBar leaves
 * composition.
 */
private suspend fun hideMixRateBarAfterDelay(show: MutableState<Boolean>) {
    delay(1800)                      // 1800 Millisekunden warten
    setMixRateBarShow(show, false)
}

internal fun setMixRateBarShow(show: MutableState<Boolean>, v: Boolean) { show.value = v }

/** Nach einem Smart-Mix fragt der Vollbild-Player 30 Sekunden lang „Wie war der Übergang?“ 👍 👎. */
@Composable
internal fun MixRateBar() {
    val ev by MixEngine.lastMix.collectAsState()
    val rated by MixFeedback.rated.collectAsState()
    // The flag starts false, so nothing shows until an event passes the checks in the effect
    // below.
    val show = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on ev, so a new mix event cancels the running effect, including its pending 30-second
    // delay, and starts over; a second mix after 10 s gets its own full 30 s.
    LaunchedEffect(ev) {
        val e = ev ?: return@LaunchedEffect
        // Events that MixFeedback does not accept as rateable, or whose id is already in rated,
        // are never prompted for.
        if (!MixFeedback.rateable(e) || e.id in rated) return@LaunchedEffect
        setMixRateBarShow(show, true)
        delay(30_000)
        setMixRateBarShow(show, false)
    }
    // Copying the delegated value into a local lets the null check smart-cast e for the click
    // lambdas below.
    val e = ev
    // Returning early emits nothing, so the hidden bar takes no space.
    if (!show.value || e == null) return
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(12.dp)).background(Mel.panel).padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // Because rated is collected state, the row recomposes into the thanks text as soon as the
        // event's id appears there.
        if (e.id in rated) {
            Text("Danke!", color = Mel.accent, fontSize = 14.sp)
        } else {
            Text("Wie war der Übergang?", color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
            // Each emoji is paired with the score passed to MixFeedback.rate: +1 for up, -1 for
            // down.
            listOf("👍" to 1, "👎" to -1).forEach { (thumb, rating) ->
                Text(thumb, fontSize = 20.sp, modifier = Modifier.clickable {
                    MixFeedback.rate(e, rating)
                    // The hide is launched rather than delayed inline because click handlers
                    // cannot suspend, so the thanks text stays up for 1.8 s.
                    scope.launch { hideMixRateBarAfterDelay(show) }
                })
            }
        }
    }
}
