/*
 * Shows a full-screen alarm screen over the lock screen, driven by the observed
 * `WeckerService.ringing` state. While that state is non-null, the screen shows the alarm's time
 * and label and the text in the second part of the state. The activity closes itself when the
 * state goes from set back to null, or if nothing is ringing four seconds after launch. The snooze
 * and off buttons send a "snooze" or "stop" action intent to `WeckerService` and then close the
 * screen right away.
 */
package de.lornerex.melodia.alarm

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.i18n.I18n
import java.util.Calendar
import kotlinx.coroutines.delay

/**
 * Vollbild-Weckruf über dem Sperrbildschirm. Solange klingelt, bleibt er im Vordergrund und
 * schaltet das Display ein; endet der Ton (Nutzer hat aus/geschlummert), wird er beendet.
 */
class WeckerActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 added `setShowWhenLocked` and `setTurnScreenOn`, so older versions fall back to
        // the equivalent window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION") window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        // Applied on every version, so the display stays on for as long as this window is visible.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent {
            val r by WeckerService.ringing.collectAsState()
            // `seen` records that the state was non-null at least once, so an initial null before
            // the service publishes does not close the screen.
            var seen by remember { mutableStateOf(false) }
            // Runs again on each change of `r`. For example, the sequence null, alarm, null
            // finishes at the second null, while a first null alone does nothing.
            LaunchedEffect(r) { if (r != null) seen = true else if (seen) finish() }   // endet der Ton → Activity zu
            // Keyed on `Unit`, so it runs once. It is a fallback for a launch where nothing ever
            // rings and `seen` would never become true.
            LaunchedEffect(Unit) { delay(4000); if (WeckerService.ringing.value == null) finish() }

            val w = r?.first
            // Captured once in the first composition, so the fallback clock shows the opening time
            // and does not tick.
            val now = remember { Calendar.getInstance() }
            Box(Modifier.fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color(0xFF0B1630), Color(0xFF05060A)))),
                contentAlignment = Alignment.Center) {
                Column(Modifier.padding(28.dp), verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    // When `w` is null, the current hour and minute are shown instead. For
                    // example, hour 7 and minute 5 give "07:05".
                    Text("%02d:%02d".format(w?.hour ?: now.get(Calendar.HOUR_OF_DAY), w?.minute ?: now.get(Calendar.MINUTE)),
                        color = Color.White, fontSize = 84.sp, fontWeight = FontWeight.Thin)
                    // A null `w` makes `isNullOrBlank` true, so the label only appears for an
                    // alarm with a non-blank label.
                    if (!w?.label.isNullOrBlank()) Text(w?.label ?: "", color = Color.White.copy(alpha = 0.7f), fontSize = 18.sp)
                    Spacer(Modifier.height(12.dp))
                    // When nothing is ringing, only the note sign is shown.
                    Text("♪ ${r?.second ?: ""}", color = Color(0xFF00D9FF), fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(64.dp))
                    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.14f))
                        .clickable {
                            // The activity finishes without waiting for the service to handle the
                            // intent.
                            startService(Intent(this@WeckerActivity, WeckerService::class.java).setAction("snooze"))
                            finish()
                        }.padding(vertical = 18.dp), contentAlignment = Alignment.Center) {
                        // The snooze length is appended only when alarm data is known, for example
                        // "Schlummern · 10 min".
                        Text(I18n.t("Schlummern") + (if (w != null) " · ${w.snoozeMin} min" else ""),
                            color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.height(14.dp))
                    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(50))
                        .background(Color(0xFF00D9FF))
                        .clickable {
                            // Same pattern as snooze, but it sends the "stop" action.
                            startService(Intent(this@WeckerActivity, WeckerService::class.java).setAction("stop"))
                            finish()
                        }.padding(vertical = 18.dp), contentAlignment = Alignment.Center) {
                        Text(I18n.t("Aus"), color = Color(0xFF001018), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
