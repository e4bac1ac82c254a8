/*
 * Shows a dialog where the user links another app to Melodia with a pairing code, and lists or
 * removes existing links. Linking takes two steps. First the typed code is normalised and, once it
 * holds eight letters or digits, LinksRepo.peek returns a name that fills ask. Only then does the
 * consent panel appear, and its buttons answer through LinksRepo.approve (granted or denied).
 * The states code, ask, msg and confirmRm are shared by the field and both steps, and any edit to
 * code clears ask and msg. The list comes from LinksRepo.links and is reloaded on open, after linking and after each
 * removal.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.AppLink
import de.lornerex.melodia.data.LinksRepo
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.i18n.Text as I18nText
import de.lornerex.melodia.theme.Mel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun LinkedAppsDialog(onClose: () -> Unit) {
    val links by LinksRepo.links.collectAsState()
    val codeState = remember { mutableStateOf("") }; var code by codeState
    val askState = remember { mutableStateOf<Pair<String, String>?>(null) }; var ask by askState // (code, appName) für Zustimmungs-Schritt
    // One message line serves hints, errors and outcomes alike; it is drawn below the consent
    // panel whenever it is non-empty.
    val msgState = remember { mutableStateOf("") }; var msg by msgState
    // Id of the link waiting for removal confirmation; a non-null value shows the second dialog at
    // the end of this function.
    var confirmRm by remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so load runs once when the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { LinksRepo.load() }

    // Remembered so one formatter serves every row; the day.month.year pattern is fixed and does
    // not follow I18n.
    val fmt = remember { SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY) }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(I18n.t("Schließen")) } },
        title = { Text(I18n.t("Verknüpfte Apps")) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {

                // Hinweis: Was Melodia an andere Apps freigeben kann (Transparenz).
                I18nText(
                    "Andere Apps wie The Lounge Launcher können deine Musik steuern – "
                        + "Play/Pause, Titel wechseln, Lautstärke und Playlisten. Die App zeigt "
                        + "dir einen Code, den gibst du hier ein.",
                    color = Mel.muted, fontSize = 13.sp
                )

                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the input box take all row width left beside the Weiter
                    // button.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Mel.panel)
                            .border(1.dp, Mel.line, RoundedCornerShape(12.dp))
                            .padding(12.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The placeholder is drawn under the BasicTextField in the same Box, and
                        // only while code is empty.
                        if (code.isEmpty()) Text(
                            "ABCD-EFGH",
                            modifier = Modifier.fillMaxWidth(),
                            color = Mel.muted, fontSize = 18.sp, fontFamily = FontFamily.Monospace,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center
                        )
                        // Example: pasting "ab cd-12345" becomes "ABCD12345" after the filter,
                        // "ABCD1234" after take(8), then "ABCD-1234". The hyphen is filtered out
                        // and re-added on every change, so deleting it by hand has no lasting
                        // effect. Clearing ask here means the consent panel is always closed as
                        // soon as the code changes.
                        BasicTextField(
                            value = code,
                            // Nur Buchstaben/Ziffern, höchstens 8 Zeichen, dargestellt als 4-4 mit
                            // Bindestrich – Kleinschreibung und Bindestrich werden beim Tippen angepasst.
                            onValueChange = { v ->
                                code = v.uppercase()
                                    .filter { it.isLetterOrDigit() }
                                    .take(8)
                                    .let { if (it.length > 4) it.substring(0, 4) + "-" + it.substring(4) else it }
                                ask = null
                                msg = ""
                            },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(
                                color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace, letterSpacing = 3.sp,
                                textAlign = androidx.compose.ui.text.style.TextAlign.Center
                            ),
                            keyboardOptions = KeyboardOptions(
                                capitalization = androidx.compose.ui.text.input.KeyboardCapitalization.Characters
                            ),
                            singleLine = true, cursorBrush = SolidColor(Mel.accent)
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // Counts letters and digits rather than code.length because the stored code
                    // carries a hyphen: "ABCD-EFGH" has 9 characters but counts 8. Since input is
                    // capped at 8, any other count means the code is too short.
                    TextButton(onClick = {
                        val clean = code.count { it.isLetterOrDigit() }
                        if (clean != 8) {
                            // Too short only sets this hint; no request is started.
                            msg = I18n.t("Bitte den 8-stelligen Code aus der App eingeben (z. B. ABCD-EFGH).")
                        } else {
                            // Runs in the composable's remembered scope, so leaving the dialog
                            // cancels a lookup still in progress.
                            scope.launch {
                                msg = ""
                                // Schritt 1: Metadaten zur Zustimmung holen (keine Autorisierung).
                                // The checked code is stored with the returned name, so the
                                // consent buttons later use exactly this code even though they
                                // run in separate coroutines. On failure ask stays null, so no
                                // consent panel appears.
                                peekLinkCode(codeState, askState, msgState)
                            }
                        }
                    }) { Text(I18n.t("Weiter")) }
                }

                // Schritt 2: Zustimmung – was die Fremd-App steuern darf.
                val pending = ask
                // ask is copied into pending first so the smart cast to non-null holds for the
                // destructuring below.
                if (pending != null) {
                    val (pCode, pName) = pending
                    Column(
                        modifier = Modifier
                            .padding(top = 12.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Mel.accent.copy(alpha = 0.08f))
                            .border(1.dp, Mel.accent.copy(alpha = 0.45f), RoundedCornerShape(14.dp))
                            .padding(12.dp)
                    ) {
                        // tf substitutes pName for the {0} placeholder.
                        Text(
                            I18n.tf("„{0}“ möchte Melodia steuern", pName),
                            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold
                        )
                        I18nText(
                            "Sehen, was gerade läuft, Play/Pause, Titel wechseln, Spulen, "
                                + "Lautstärke und Playlisten starten. Kein Zugriff auf dein Konto, "
                                + "Passwort, Freunde oder Downloads.",
                            modifier = Modifier.padding(top = 4.dp),
                            color = Mel.muted, fontSize = 12.sp
                        )
                        Row(
                            modifier = Modifier.padding(top = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            TextButton(onClick = {
                                scope.launch {
                                    msg = ""
                                    // Grants consent for the code shown in this panel; on success
                                    // code and ask are cleared, which closes the panel, and the
                                    // list is reloaded. On failure ask stays set, so the panel
                                    // remains and Verbinden can be pressed again. The server's
                                    // error "consent_expired" is replaced with a prompt to enter
                                    // the code again.
                                    confirmLinkApproval(pCode, pName, msgState, codeState, askState)
                                    // Zustimmung lief ab → klare Meldung
                                    if (msg == "consent_expired") {
                                        msg = "Die Zustimmung ist abgelaufen – bitte den Code erneut eingeben."
                                    }
                                }
                            }) {
                                Text(I18n.t("Verbinden"))
                            }
                            TextButton(onClick = {
                                scope.launch {
                                    // Declining ignores the outcome of the call; the panel closes
                                    // and the code is cleared either way.
                                    declineLink(pCode, askState, codeState, msgState)
                                }
                            }) { Text(I18n.t("Ablehnen")) }
                        }
                    }
                }

                // All messages, including the success text, use the same amber colour.
                if (msg.isNotEmpty()) {
                    Text(msg, modifier = Modifier.padding(top = 8.dp), color = Color(0xFFFFB020), fontSize = 12.sp)
                }

                // One row per link, in the order LinksRepo.links holds them; the rows are rebuilt
                // whenever the collected list changes.
                links.forEach { l ->
                    val name = l.name ?: l.app
                    // created is taken as seconds and multiplied by 1000 into the milliseconds
                    // Date expects, e.g. 2.5 becomes 2500 ms. A missing value leaves the date
                    // blank after the label.
                    val date = l.created?.let { fmt.format(Date((1000 * it).toLong())) } ?: ""
                    Row(
                        modifier = Modifier
                            .padding(top = 10.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Mel.panel)
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Links whose app is "lounge" get the game-pad icon; every other app gets
                        // the link icon.
                        Box(
                            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(Mel.accent.copy(alpha = 0.14f)),
                            contentAlignment = Alignment.Center
                        ) { Text(if (l.app == "lounge") "🎮" else "🔗", fontSize = 18.sp) }
                        Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                            Text(name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text("${I18n.t("verknüpft am")} $date", color = Mel.muted, fontSize = 11.sp)
                        }
                        // Only records the id; removal waits for the confirmation dialog.
                        TextButton(onClick = { confirmRm = l.id }) { Text(I18n.t("Trennen")) }
                    }
                }
            }
        }
    )

    // Confirming closes the dialog at once while the removal runs in the background. Any error
    // from revoke is swallowed, and the list is reloaded regardless, so the rows then show
    // whatever load returns.
    confirmRm?.let { id ->
        AlertDialog(
            onDismissRequest = { confirmRm = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { revokeLink(id) }
                    confirmRm = null
                }) { Text(I18n.t("Trennen")) }
            },
            dismissButton = { TextButton(onClick = { confirmRm = null }) { Text(I18n.t("Abbrechen")) } },
            title = { Text(I18n.t("Verbindung trennen?")) },
            text = { Text("Die App verliert den Zugriff auf Melodia sofort. Du kannst sie jederzeit neu verbinden.") }
        )
    }
}
