/*
 * Admin pages: AdminScreen first demands an unlock, by key or by a mailed code for a profile
 * marked as admin. Only then does it show five tabs and a lock row. Most state comes from
 * AdminRepo flows collected as Compose state. Each tab loads its own data in a LaunchedEffect when
 * it enters composition and shows a loading line until then. Button actions run as action objects
 * in a rememberCoroutineScope and are handed the states they work with, while AdminUserScreen
 * shows one user by id and reloads after every action.
 */
package de.lornerex.melodia.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.AdmAnnouncement
import de.lornerex.melodia.data.AdmLogEntry
import de.lornerex.melodia.data.AdminDashboard
import de.lornerex.melodia.data.AdminModeration
import de.lornerex.melodia.data.AdminRepo
import de.lornerex.melodia.data.AdminUserDetail
import de.lornerex.melodia.data.AdminUserLibrary
import de.lornerex.melodia.i18n.I18n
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
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The message goes through I18n.t before it is shown, so callers pass the untranslated text.
 */
internal fun toast(ctx: Context, msg: String) = Toast.makeText(ctx, I18n.t(msg), Toast.LENGTH_SHORT).show()

/** Lädt die aktuelle Ankündigung und ihren Verlauf neu. */
internal suspend fun adminAnnTabReload(cur: MutableState<AdmAnnouncement?>, hist: MutableState<List<AdmAnnouncement>>) {
    // The call returns a pair of the current announcement, which may be null, and the history.
    // Both states are replaced right after that one call.
    val (c, h) = AdminRepo.announcements()
    cur.value = c
    hist.value = h
}

/**
 * ts counts seconds as a Double, while Date wants milliseconds: 1.5 becomes 1500, and toLong drops
 * any fraction. The format uses the device's default time zone.
 */
private fun time(ts: Double) = SimpleDateFormat("dd.MM. HH:mm", Locale.GERMAN).format(Date((ts * 1000).toLong()))

/** Freischalt-Karte: Titel, Hinweis, ein Eingabefeld und ein Knopf, der ab [minLen] Zeichen aktiv ist. */
@Composable
internal fun adminScreenContent(
    title: String, hint: String, placeholder: String, loading: Boolean, value: String, secret: Boolean,
    button: String, onClick: () -> Unit, onChange: (Any?) -> Unit, minLen: Int, maxLen: Int,
) {
    // An empty hint is passed as null. Typed text is cut to maxLen before onChange sees it. The
    // button counts trimmed length, so with minLen 6, "12345 " counts 5 and stays disabled. It is
    // also disabled while loading, when its label turns into an ellipsis.
    SettingsCard(title, hint.ifEmpty { null }) {
        Column(Modifier.padding(14.dp)) {
            ScreenField(value, { onChange(it.take(maxLen)) }, placeholder, Modifier.fillMaxWidth(), secret = secret)
            PrimaryButton(if (loading) "…" else button, Modifier.fillMaxWidth().padding(top = 10.dp),
                enabled = !loading && value.trim().length >= minLen, onClick = onClick)
        }
    }
}

/** Server-Übersicht des Dashboards. */
@Composable
internal fun adminStatusContent(title: String, sub: String, uptimeS: Long, caption: String, dbBytes: Long, users: Int, downloads: Int) {
    SettingsCard(title, sub.ifEmpty { null }) {
        Column(Modifier.padding(14.dp)) {
            // Integer division splits the uptime: 5000 s gives 1 h, and the remaining 1400 s show
            // as 23 min. The database size shows whole kilobytes, so 1500 bytes shows 1 KB.
            Text("Laufzeit: ${uptimeS / 3600} h ${(uptimeS % 3600) / 60} min", color = Color.White, fontSize = 14.sp)
            Text("$caption: ${dbBytes / 1024} KB", color = Color.White, fontSize = 14.sp)
            Text("Nutzer: $users", color = Color.White, fontSize = 14.sp)
            Text("Downloads (24 h): $downloads", color = Color.White, fontSize = 14.sp)
        }
    }
}

/** Versteckter Admin-Bereich: freischalten (Schlüssel oder Code), dann Übersicht, Nutzer, Moderation, Log, Ankündigung. */
@Composable
fun AdminScreen(nav: Nav, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val unlocked by AdminRepo.unlocked.collectAsState()
    val loading by AdminRepo.loading.collectAsState()
    val error by AdminRepo.error.collectAsState()
    val info by AdminRepo.info.collectAsState()
    val codeSent by AdminRepo.codeSent.collectAsState()
    val me by AdminRepo.me.collectAsState()
    val key = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // Runs once per entry into the screen, before any unlock, so me is known when the mail code
    // option is decided.
    LaunchedEffect(Unit) { AdminRepo.refreshMe(); AdminRepo.loadUsers() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp)) {
        BackRow("Mehr", onBack)
        ScreenTitle("Admin", me?.email)
        // An error takes precedence over an info text, and only one of them is shown.
        val msg = error ?: info
        if (msg != null) Text(msg, color = if (error != null) Color(0xFFFF5F6D) else Mel.muted, fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 20.dp))
        if (!unlocked) {
            // The key field masks its text, keeps at most 200 characters and enables the button
            // from one character. Whatever AdminScreenComposable returns is invoked at once with
            // ().
            AdminScreenComposable("Admin-Schlüssel", "", "Schlüssel", loading, key.value, true, "Freischalten",
                { scope.launch(block = UnlockAction(key)) }, { key.value = it as String }, 1, 200)()
            // The mail code path appears only when the profile has isAdmin set; while me is null
            // it stays hidden. Before a code is sent it offers a request row, and afterwards the
            // code field plus a resend row.
            if (me?.isAdmin == true) {
                if (!codeSent) SettingsCard("Code per Mail") {
                    SettingsRow(Icons.Default.Lock, "Code anfordern", onClick = { scope.launch(block = RequestCodeAction()) })
                } else {
                    AdminScreenComposable("Code per Mail", "", "6-stelliger Code", loading, code.value, false, "Bestätigen",
                        { scope.launch(block = VerifyCodeAction(code)) }, { code.value = it as String }, 6, 12)()
                    SettingsCard { SettingsRow(Icons.Default.Lock, "Code erneut senden", onClick = { scope.launch(block = ResendCodeAction()) }) }
                }
            }
            // Leaving the column here means nothing below, the tabs included, is composed until
            // unlocked turns true.
            return@Column
        }
        // Indices 0 to 3 map to the first four chips, and any other value falls to Ankündigung.
        var tab by remember { mutableIntStateOf(0) }
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("Übersicht", "Nutzer", "Moderation", "Log", "Ankündigung").forEachIndexed { i, t -> Chip(t, tab == i) { tab = i } }
        }
        when (tab) {
            0 -> AdminDashboardTab()
            1 -> AdminUsersTab(nav)
            2 -> AdminModerationTab()
            3 -> AdminLogTab()
            else -> AdminAnnounceTab()
        }
        SettingsCard { SettingsRow(Icons.Default.Lock, "Sperren", tint = Mel.muted, onClick = { AdminRepo.lock() }) }
    }
}

@Composable
private fun AdminDashboardTab() {
    var d by remember { mutableStateOf<AdminDashboard?>(null) }
    LaunchedEffect(Unit) { d = AdminRepo.dashboard() }
    // While loading, the function emits the Text and returns early. Once loaded, missing counts
    // and sizes show as 0, and the subtitle joins only the python and os values that are not null.
    val v = d ?: return Text("Lädt …", color = Mel.muted, modifier = Modifier.padding(20.dp))
    AdminStatusComposable("Server", listOfNotNull(v.python, v.os).joinToString(" · "), v.uptimeS, "Datenbank",
        v.dbBytes ?: 0, v.users?.total ?: 0, v.downloads24h ?: 0)()
}

@Composable
private fun AdminUsersTab(nav: Nav) {
    val users by AdminRepo.users.collectAsState()
    // Reloads on every visit to the tab, in addition to the load when the screen opens.
    LaunchedEffect(Unit) { AdminRepo.loadUsers() }
    SettingsCard("Nutzer (${users.size})") {
        users.forEachIndexed { i, u ->
            if (i > 0) SettingsDivider()
            // The subtitle appends markers, so a banned admin reads "email · gesperrt · Admin".
            // Tapping the row pushes the detail route with the user's id.
            SettingsRow(Icons.Default.Person, u.name, u.email + (if (u.isBanned) " · gesperrt" else "") + (if (u.isAdmin) " · Admin" else ""),
                onClick = { nav.push(Route.AdminUser(u.id)) })
        }
    }
}

@Composable
private fun AdminModerationTab() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val m = remember { mutableStateOf<AdminModeration?>(null) }
    // Loaded once per visit. m is handed to each ModerateAction together with the context.
    LaunchedEffect(Unit) { m.value = AdminRepo.moderation() }
    val v = m.value ?: return Text("Lädt …", color = Mel.muted, modifier = Modifier.padding(20.dp))
    SettingsCard("Öffentliche Playlists") {
        if (v.radios.isEmpty()) Text("Keine", color = Mel.muted, modifier = Modifier.padding(14.dp))
        v.radios.forEach { r ->
            val k = r.id?.content ?: r.name ?: ""
            SettingsRow(Icons.Default.Delete, r.name ?: k, r.owner, onClick = { scope.launch(block = ModerateAction("radio", k, ctx, m)) })
        }
    }
    SettingsCard("Designs") {
        if (v.themes.isEmpty()) Text("Keine", color = Mel.muted, modifier = Modifier.padding(14.dp))
        v.themes.forEach { t ->
            val k = t.id?.content ?: ""
            SettingsRow(Icons.Default.Delete, t.name ?: k, t.owner, onClick = { scope.launch(block = ModerateAction("theme", k, ctx, m)) })
        }
    }
}

@Composable
private fun AdminLogTab() {
    var log by remember { mutableStateOf<List<AdmLogEntry>>(emptyList()) }
    LaunchedEffect(Unit) { log = AdminRepo.log() }
    SettingsCard("Log") {
        if (log.isEmpty()) Text("Leer", color = Mel.muted, modifier = Modifier.padding(14.dp))
        log.forEach { e ->
            SettingsRow(Icons.Default.History, "${e.action ?: ""} ${e.target ?: ""}", "${time(e.ts)} · ${e.email ?: ""}")
        }
    }
}

@Composable
private fun AdminAnnounceTab() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val level = remember { mutableStateOf("info") }
    val hours = remember { mutableStateOf(24.0) }
    val busy = remember { mutableStateOf(false) }
    val cur = remember { mutableStateOf<AdmAnnouncement?>(null) }
    val hist = remember { mutableStateOf<List<AdmAnnouncement>>(emptyList()) }
    LaunchedEffect(Unit) { adminAnnTabReload(cur, hist) }

    cur.value?.let { c ->
        SettingsCard("Aktuell") {
            SettingsRow(Icons.Default.Campaign, c.text, c.level)
            SettingsRow(Icons.Default.Delete, "Entfernen", tint = Mel.muted,
                onClick = { scope.launch(block = ClearAnnouncementAction(ctx, cur, hist)) })
        }
    }
    // busy is set before the coroutine starts, so the button is disabled from that frame on. The
    // action receives busy along with the text, level, hours and both announcement states. The
    // text may be 1 to 500 characters.
    AdminScreenComposable("Neue Ankündigung", "", "Text an alle", busy.value, text.value, false, "Veröffentlichen",
        { busy.value = true; scope.launch(block = AnnounceAction(ctx, text, level, hours, busy, cur, hist)) },
        { text.value = it as String }, 1, 500)()
    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("info", "warn").forEach { l -> Chip(l, level.value == l) { level.value = l } }
        // Durations are kept as hours in a Double, so 168 is seven days. A chip is selected only
        // when hours equals its value exactly.
        listOf(1.0, 24.0, 168.0).forEach { h -> Chip("${h.toInt()} h", hours.value == h) { hours.value = h } }
    }
    if (hist.value.isNotEmpty()) SettingsCard("Verlauf") {
        hist.value.forEach { a -> SettingsRow(Icons.Default.History, a.text, "${time(a.created)} · ${a.level}") }
    }
}

/** Admin-Detailseite eines Nutzers: Daten, Inhalte und Aktionen. */
@Composable
fun AdminUserScreen(id: Int, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // All four states are keyed on id, so opening another user starts empty and loads again.
    var detail by remember(id) { mutableStateOf<AdminUserDetail?>(null) }
    var lib by remember(id) { mutableStateOf<AdminUserLibrary?>(null) }
    var msg by remember(id) { mutableStateOf<String?>(null) }
    var reload by remember(id) { mutableIntStateOf(0) }
    // Runs again whenever reload changes, fetching the detail first and then the library.
    LaunchedEffect(id, reload) { detail = AdminRepo.detail(id); lib = AdminRepo.library(id) }
    // Shows the error returned by userAction, or the translated Erledigt when there is none, and
    // ignores the second part of the result. Bumping reload then fetches the detail and the
    // library again.
    fun act(action: String) = scope.launch {
        val (err, _) = AdminRepo.userAction(id, action)
        msg = err ?: I18n.t("Erledigt")
        reload++
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp)) {
        BackRow("Admin", onBack)
        val u = detail?.user
        // Until the user arrives, the page shows only the back row and a loading line.
        if (u == null) { Text("Lädt …", color = Mel.muted, modifier = Modifier.padding(20.dp)); return@Column }
        ScreenTitle(u.name, u.email)
        msg?.let { Text(it, color = Mel.muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp)) }
        SettingsCard("Konto") {
            Column(Modifier.padding(14.dp)) {
                Text("Registriert: ${u.createdAt ?: "–"}", color = Color.White, fontSize = 14.sp)
                Text("Letzte Anmeldung: ${u.lastLoginAt ?: "–"}", color = Color.White, fontSize = 14.sp)
                Text("IP: ${u.realLastIp ?: "–"}", color = Color.White, fontSize = 14.sp)
                Text("Sitzungen: ${detail?.activeSessions ?: 0}", color = Color.White, fontSize = 14.sp)
                Text(listOfNotNull(if (u.isVerified) "bestätigt" else "unbestätigt", if (u.isBanned) "gesperrt" else null,
                    if (u.isAdmin) "Admin" else null, if (u.hasTwofa) "2FA" else null).joinToString(" · "), color = Mel.muted, fontSize = 13.sp)
            }
        }
        lib?.let { l ->
            SettingsCard("Bibliothek", "${l.count} Dateien · ${l.bytes / (1024 * 1024)} MB · ${l.playlists} Playlists") {
                l.files.take(50).forEach { f -> SettingsRow(Icons.Default.History, f.name, "${f.size / 1024} KB") }
            }
        }
        SettingsCard("Aktionen") {
            // Bestätigen appears only for unverified users. The other rows choose their action
            // from the current flags, so a banned user gets unban.
            if (!u.isVerified) SettingsRow(Icons.Default.Person, "Bestätigen", onClick = { act("verify") })
            SettingsRow(Icons.Default.Lock, if (u.isBanned) "Entsperren" else "Sperren", onClick = { act(if (u.isBanned) "unban" else "ban") })
            SettingsRow(Icons.Default.Person, if (u.isAdmin) "Admin entziehen" else "Zum Admin machen", onClick = { act(if (u.isAdmin) "unadmin" else "admin") })
            SettingsRow(Icons.Default.Lock, "Abmelden", onClick = { act("logout") })
        }
    }
}
