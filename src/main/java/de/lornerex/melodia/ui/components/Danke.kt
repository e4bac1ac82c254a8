/*
 * Shows a full-width modal dialog that thanks the user for switching to streaming and explains
 * what changes. It reads only the added and files counts of a Danke.Result, and shows a
 * confirmation row only when one of them is positive. The four feature rows come from the private
 * Punkt helper, which looks up its title and text through I18n.t. The dialog keeps no visibility
 * state of its own: a dismiss request and the bottom button both call onClose, and the caller must
 * then stop composing it.
 */
package de.lornerex.melodia.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.lornerex.melodia.data.Danke
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.theme.Mel
import java.text.NumberFormat
import java.util.Locale

/**
 * Dank-Dialog zum Umstieg auf Streaming; zeigt, ob heruntergeladene Songs
 * in die Lieblingssongs übernommen wurden, und erklärt die Neuerungen.
 */
@Composable
fun DankeDialog(r: Danke.Result, onClose: () -> Unit) {
    // Integer formatter fixed to German grouping, so an added count of 1234 shows as "1.234"
    // whatever the device locale is.
    val nf = NumberFormat.getIntegerInstance(Locale.GERMANY)
    // One gradient is shared by the icon tile at the top and the close button, so both always
    // match.
    val grad   = Brush.linearGradient(listOf(Mel.accent, Color(0xFFFF4D8D)))

    // Turning off usePlatformDefaultWidth lets the column's fillMaxWidth, inset by the 20dp outer
    // padding, decide the width instead of the platform's default dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Modifier order matters here. The outer padding comes before clip, so the margin stays
        // outside the rounded panel. verticalScroll comes before the inner 24dp padding, so that
        // padding scrolls with the content and long text on small screens can be scrolled rather
        // than cut off.
        Column(
            modifier = Modifier.padding(20.dp).fillMaxWidth()
                .clip(RoundedCornerShape(26.dp)).background(Mel.panel)
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(26.dp))
                .verticalScroll(rememberScrollState()).padding(24.dp)
        ) {
            Box(modifier = Modifier.size(60.dp).clip(RoundedCornerShape(18.dp)).background(grad),
                contentAlignment = Alignment.Center) {
                Text("💙", fontSize = 28.sp)
            }
            Spacer(Modifier.height(14.dp))

            Text(I18n.t("Danke, dass du mit uns auf Streaming umsteigst!"), color = Color.White,
                fontSize = 21.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 26.sp)
            Spacer(Modifier.height(8.dp))
            Text(I18n.t("Melodia spielt ab jetzt jeden Song direkt ab – wie Spotify. Antippen, und er läuft."),
                color = Mel.muted, fontSize = 14.sp, lineHeight = 20.sp)

            // If both counts are zero, no confirmation row is shown at all.
            if (r.added > 0 || r.files > 0) {
                Spacer(Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .background(Color(0x1F30D158)).border(1.dp, Color(0x4D30D158), RoundedCornerShape(14.dp))
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text("✅", fontSize = 16.sp)
                    // When added is positive, the message starts with the formatted count, so
                    // added=3 gives "3 Songs die du …". When only files is positive, a general
                    // sentence without a number is shown instead. Each piece is translated on its
                    // own and the pieces are joined with spaces.
                    Text(
                        if (r.added > 0)
                            "${nf.format(r.added)} ${I18n.t("Songs")} ${I18n.t("die du heruntergeladen hattest, sind jetzt in deinen Lieblingssongs. Nichts ist verloren.")}"
                        else "${I18n.t("Alle deine heruntergeladenen Songs stehen in deinen Lieblingssongs. Nichts ist verloren.")}",
                        color = Color.White, fontSize = 13.5.sp, lineHeight = 19.sp
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            // These German literals are passed untranslated, because Punkt calls I18n.t on them.
            // The literal text itself therefore acts as the lookup key.
            Punkt("⚡", "Sofort hören", "Kein Warten mehr auf Downloads – jeder Song startet sofort, Vorspulen inklusive.")
            Punkt("♥", "Lieblingssongs statt Bibliothek", "Tipp beim Abspielen auf ♥ – der Song ist auf allen deinen Geräten da.")
            Punkt("🚀", "Schneller für alle", "Der Server muss keine tausenden Dateien mehr speichern. Was einmal lief, kommt für alle aus dem Zwischenspeicher – auch im Discord-Bot.")
            Punkt("📱", "Offline hören", "In der Handy-App beim Song auf „Offline speichern“ – dann liegt er direkt auf deinem Handy.")

            Spacer(Modifier.height(8.dp))
            // clickable comes before the vertical padding, so the whole padded area responds to
            // taps. The button calls the same onClose as a dismiss request.
            Box(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(grad)
                    .clickable(onClick = onClose).padding(vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) { Text(I18n.t("Alles klar, los geht’s"), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold) }
            Spacer(Modifier.height(10.dp))
            // Only the team phrase goes through I18n.t; the text after the dot is always shown as
            // written.
            Text("${I18n.t("Dein Melodia-Team")} · Nordlicht-Studio", modifier = Modifier.align(Alignment.CenterHorizontally),
                color = Mel.muted, fontSize = 12.sp)
        }
    }
}

/**
 * Builds one feature row: a fixed 34dp icon tile on the left, with the translated title above the
 * translated description on the right.
 */
@Composable
private fun Punkt(icon: String, title: String, text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top
    ) {
        Box(modifier = Modifier.size(34.dp).clip(RoundedCornerShape(11.dp)).background(Color.White.copy(alpha = 0.07f)),
            contentAlignment = Alignment.Center) { Text(icon, fontSize = 16.sp) }
        // weight(1f) gives the text column all the width left after the icon and the spacing, so
        // long descriptions wrap instead of pushing the row past the panel.
        Column(Modifier.weight(1f)) {
            Text(I18n.t(title), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(I18n.t(text), color = Mel.muted, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}
