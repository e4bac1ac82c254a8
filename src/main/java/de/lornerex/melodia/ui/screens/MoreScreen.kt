/*
 * Builds the "More" menu, a scrolling column of settings cards. It collects state from several
 * repositories: the signed-in user, update check state and status, design sync, and whether a
 * watchdog report exists. Most rows push a `Route` onto `nav`. Others set a flag on `UiEvents`,
 * toggle a repository setting, or open the linked-apps dialog through the local `showLinks` flag.
 * Coroutine work, such as the update check, runs in a scope tied to this screen's composition, so
 * leaving the screen cancels it.
 */
package de.lornerex.melodia.ui.screens

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.OfflinePin
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.lornerex.melodia.BuildConfigCompat
import de.lornerex.melodia.data.AuthRepo
import de.lornerex.melodia.data.DesignSync
import de.lornerex.melodia.data.Watchdog
import de.lornerex.melodia.data.UpdateRepo
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.LanguagePicker
import de.lornerex.melodia.ui.Nav
import de.lornerex.melodia.ui.Route
import de.lornerex.melodia.ui.TvMode
import de.lornerex.melodia.ui.UiEvents
import de.lornerex.melodia.ui.components.SettingsCard
import de.lornerex.melodia.ui.components.SettingsDivider
import de.lornerex.melodia.ui.components.SettingsRow
import de.lornerex.melodia.ui.components.ToggleRow

import kotlinx.coroutines.launch

// Mehr: alles, was keinen eigenen Tab hat, plus Update, Design, Sprache und Abmelden.

@Composable
fun MoreScreen(nav: Nav) {
    val scope = rememberCoroutineScope()
    val user by AuthRepo.user.collectAsState()
    // Kept as a State object rather than a delegated value, because it is passed whole to
    // `MoreScreenUpdateIndicator`.
    val updateChecking = UpdateRepo.checking.collectAsState()
    val updateStatus by UpdateRepo.status.collectAsState()
    // Remembered so the tap count survives recompositions. Each tap on the version row feeds it,
    // and a `true` from `tap()` opens the admin route.
    val admin = rememberAdminTapCounter()
    // Local to this screen, so the linked-apps dialog is closed again whenever the screen is
    // composed anew.
    var showLinks by remember { mutableStateOf(false) }
    val designSync by DesignSync.enabled.collectAsState()
    val designStatus by DesignSync.status.collectAsState()
    val hangReport by Watchdog.hasReport.collectAsState()
    val ctx = LocalContext.current

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp)) {
        Column(Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 8.dp)) {
            Text("Mehr", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            // der eigene Name öffnet das eigene Profil (bearbeiten, Banner, Abzeichen)
            user?.let { u -> Text(u.name, color = Mel.muted, fontSize = 13.sp, modifier = Modifier.clickable { nav.push(Route.Profile(u.id)) }) }
        }

        SettingsCard("Gemeinsam") {
            SettingsRow(Icons.Default.Groups, "Community", "Gemeinsam hören & live mithören", onClick = { nav.push(Route.Community) })
            SettingsDivider()
            SettingsRow(Icons.Default.QueueMusic, "Gemeinsame Playlists", onClick = { nav.push(Route.Gemeinsam) })
            SettingsDivider()
            SettingsRow(Icons.Default.People, "Freunde", onClick = { nav.push(Route.Friends) })
            SettingsDivider()
            SettingsRow(Icons.Default.EmojiEvents, "Quests", onClick = { nav.push(Route.Quests) })
        }

        SettingsCard("Meine Musik") {
            SettingsRow(Icons.Default.MusicNote, "Meine Songs", onClick = { nav.push(Route.MySongs) })
            SettingsDivider()
            SettingsRow(Icons.Default.CloudUpload, "Hochladen", onClick = { nav.push(Route.Upload) })
            SettingsDivider()
            SettingsRow(Icons.Default.OfflinePin, "Offline", onClick = { nav.push(Route.Offline) })
            SettingsDivider()
            SettingsRow(Icons.Default.Search, "Bibliothek neu durchsuchen", onClick = { nav.push(Route.LibraryScan) })
            SettingsDivider()
            SettingsRow(Icons.Default.CameraAlt, "Foto-Erkennung", onClick = { nav.push(Route.Ocr) })
            SettingsDivider()
            SettingsRow(Icons.Default.History, "Jahresrückblick", onClick = { nav.push(Route.YearReview) })
            SettingsDivider()
            SettingsRow(Icons.Default.AutoAwesome, "Wrapped", onClick = { nav.push(Route.Wrapped) })
        }

        SettingsCard("Geräte & Zuhause") {
            SettingsRow(Icons.Default.Dns, "Download-Server", onClick = { nav.push(Route.DownloadServer) })
            SettingsDivider()
            SettingsRow(Icons.Default.Lightbulb, "Lichtsteuerung", onClick = { nav.push(Route.LightRemote) })
            SettingsDivider()
            SettingsRow(Icons.Default.Home, "Smart Home", onClick = { nav.push(Route.SmartHome) })
            SettingsDivider()
            SettingsRow(Icons.Default.Alarm, "Wecker", onClick = { nav.push(Route.Wecker) })
            SettingsDivider()
            SettingsRow(Icons.Default.Link, "Verknüpfte Apps", onClick = { showLinks = true })
            // Auf dem Fernseher führt diese Zeile zurück in die Fernseh-Ansicht.
            if (TvMode.isTv) {
                SettingsDivider()
                SettingsRow(Icons.Default.Tv, "Fernseher", "Zurück zur Fernseh-Ansicht", onClick = { TvMode.setNormal(false) })
            }
        }

        SettingsCard("Wiedergabe") {
            // Only sets a flag on `UiEvents`. This screen draws nothing for it. The same holds for
            // the design studio, changelog and tutorial rows.
            SettingsRow(Icons.Default.Shuffle, "Übergänge", "Smart-Mix & Überblenden", onClick = { UiEvents.showTransitions = true })
        }

        // Saison-Design an/aus; Design-Sync an/aus mit seinem Stand.
        SettingsCard("Design") {
            SettingsRow(Icons.Default.Palette, "Design-Studio", "Farben, Schrift & Vollbild-Player", onClick = { UiEvents.showDesignStudio = true })
            SettingsDivider()
            `ComposableSingletons$SocialKt`.lambda_1(this)
            SettingsDivider(0.dp)
            // The subtitle shows the sync status only when it is non-empty and sync is on. For
            // example, a status text with sync off gives a null subtitle, and so does an empty
            // status with sync on.
            ToggleRow("Design auf allen Geräten", designStatus.ifEmpty { null }?.takeIf { designSync },
                designSync) { DesignSync.setEnabled(it) }
        }

        SettingsCard("Sprache") { LanguagePicker() }

        SettingsCard("App") {
            // An empty update status becomes null, so the row shows no subtitle until a check has
            // produced text.
            SettingsRow(Icons.Default.SystemUpdate, "Nach Updates suchen", updateStatus.ifEmpty { null },
                onClick = { scope.launch { moreScreenUpdateCheck() } },
                trailing = { MoreScreenUpdateIndicator(updateChecking) })
            SettingsDivider()
            SettingsRow(Icons.Default.NewReleases, "Was ist neu", onClick = { UiEvents.showChangelog = true })
            SettingsDivider()
            SettingsRow(Icons.Default.School, "Tutorial erneut ansehen", onClick = { UiEvents.showTutorial = true })
            SettingsDivider()
            // Solange ein Hänger-/Absturzbericht da ist: teilen, dann löschen.
            if (hangReport) {
                // `Watchdog.report()` is evaluated into the intent extra before `clear()` runs, so
                // clearing straight after starting the chooser does not empty the text being
                // shared. The chooser title is null.
                SettingsRow(Icons.Default.BugReport, "Hänger-Bericht teilen", onClick = {
                    ctx.startActivity(Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, Watchdog.report()), null))
                    Watchdog.clear()
                })
                SettingsDivider()
            }
            // Sieben schnelle Taps auf die Version öffnen den Admin-Bereich.
            SettingsRow(Icons.Default.Info, "Version ${BuildConfigCompat.versionName}",
                onClick = { if (admin.tap()) nav.push(Route.Admin) })
            SettingsDivider()
            // Logs out directly from the tap, with no confirmation step on this screen.
            SettingsRow(Icons.Default.Logout, "Abmelden", onClick = { AuthRepo.logout() })
        }
    }

    // Drawn after the Column so the dialog overlays the menu. Its dismiss callback resets
    // `showLinks`.
    if (showLinks) LinkedAppsDialog { showLinks = false }
}
