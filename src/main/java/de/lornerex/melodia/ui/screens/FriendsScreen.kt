/*
 * Renders the friends screen from three flows held by FriendsRepo (friend data, pending invites
 * and a status message) and sends each user action back to FriendsRepo as a call, so the screen
 * itself keeps only the text of the add-friend field. On entering composition it asks the repo to
 * load and starts polling, and it stops polling when the screen leaves composition. Cards follow a
 * fixed order: message, add field, invites (only when some exist), the friend list, and the listen
 * privacy choice (only once the data carries a "me" entry).
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.FriendsRepo
import de.lornerex.melodia.data.stripExt
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.Nav
import de.lornerex.melodia.ui.Route
import de.lornerex.melodia.ui.components.BackRow
import de.lornerex.melodia.ui.components.Chip
import de.lornerex.melodia.ui.components.PrimaryButton
import de.lornerex.melodia.ui.components.SettingsCard
import de.lornerex.melodia.ui.components.SettingsDivider
import de.lornerex.melodia.ui.components.SettingsRow

/** Freunde: Anfrage schicken, Einladungen annehmen/ablehnen, Freunde öffnen, anschreiben, mithören, Privatsphäre. */
@Composable
fun FriendsScreen(nav: Nav, onBack: () -> Unit) {
    // Each collected value recomposes the screen when the repo emits a new one; data can be null
    // before the first load, and the cards below handle that case.
    val data by FriendsRepo.data.collectAsState()
    val invites by FriendsRepo.invites.collectAsState()
    val message by FriendsRepo.message.collectAsState()
    var query by remember { mutableStateOf("") }
    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { FriendsRepo.load() }
    // Start and stop are paired so polling ends when the screen is left; without the onDispose
    // call it would keep running after navigating away.
    DisposableEffect(Unit) { FriendsRepo.startPolling(); onDispose { FriendsRepo.stopPolling() } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp)) {
        BackRow("Mehr", onBack)
        ScreenTitle("Freunde")
        // An empty message shows nothing, so no blank padded line is left behind.
        if (message.isNotEmpty()) Text(message, color = Mel.muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp))
        SettingsCard("Freund hinzufügen") {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                ScreenField(query, { query = it }, "Name oder E-Mail", Modifier.weight(1f))
                Spacer(Modifier.width(10.dp))
                // Disabled for blank input; the text is trimmed before the request and the field
                // is cleared at once, without waiting for a result, e.g. "  anna " sends "anna".
                PrimaryButton("Anfragen", enabled = query.isNotBlank()) { FriendsRepo.request(query.trim()); query = "" }
            }
        }
        // The whole card is skipped when there are no invites; declining uses the same remove call
        // as removing a friend, given the invite's id.
        if (invites.isNotEmpty()) SettingsCard("Anfragen") {
            invites.forEach { inv ->
                SettingsRow(Icons.Default.PersonAdd, inv.name, inv.track?.let { stripExt(it) }) {
                    Row {
                        IconButton(onClick = { FriendsRepo.accept(inv.id) }) { Icon(Icons.Default.Check, "Annehmen", tint = Mel.accent) }
                        IconButton(onClick = { FriendsRepo.remove(inv.id) }) { Icon(Icons.Default.Close, "Ablehnen", tint = Mel.muted) }
                    }
                }
            }
        }
        // Copied into a local val so the null checks below can smart-cast the delegated state.
        val d = data
        // The header count reads 0 while data is still null, and the empty hint only shows once
        // data has loaded with an empty list, so nothing appears during loading.
        SettingsCard("Freunde (${d?.friends?.size ?: 0})") {
            if (d != null && d.friends.isEmpty()) Text("Noch keine Freunde.", color = Mel.muted, fontSize = 13.sp, modifier = Modifier.padding(14.dp))
            d?.friends?.forEachIndexed { i, f ->
                if (i > 0) SettingsDivider()
                SettingsRow(Icons.Default.Person, f.name,
                    when { f.playing && f.track != null -> "hört " + stripExt(f.track); f.online -> "online"; else -> "offline" },
                    tint = if (f.online) Mel.accent else Mel.muted,
                    onClick = { nav.push(Route.Profile(f.id)) }) {
                    Row {
                        // Listening along is offered only when the friend both allows it and is
                        // currently playing.
                        if (f.canListen && f.playing) IconButton(onClick = { FriendsRepo.listen(f) }) {
                            Icon(Icons.Default.Headphones, "Mithören", tint = Mel.accent)
                        }
                        // When the data's chat flag is set, the button opens the chat route;
                        // otherwise it calls FriendsRepo.invite for that friend. The icon is
                        // tinted when unread is above 0.
                        IconButton(onClick = { if (d.chat) nav.push(Route.Chat(f.id)) else FriendsRepo.invite(f) }) {
                            Icon(Icons.Default.Chat, "Chat", tint = if (f.unread > 0) Mel.accent else Mel.muted)
                        }
                        IconButton(onClick = { FriendsRepo.remove(f.id) }) {
                            Icon(Icons.Default.PersonRemove, "Entfernen", tint = Mel.muted)
                        }
                    }
                }
            }
        }
        d?.me?.let { me ->
            SettingsCard("Wer darf mithören?") {
                Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each pair maps the stored privacy value to its label; a chip is selected
                    // when me.privacy equals its value, so any other stored value leaves both
                    // chips unselected.
                    listOf("all" to "Alle Freunde", "private" to "Niemand (privat)").forEach { (v, l) ->
                        Chip(l, me.privacy == v) { FriendsRepo.setPrivacy(v) }
                    }
                }
            }
        }
    }
}
