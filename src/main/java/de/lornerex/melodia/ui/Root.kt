/*
 * The root screen: login while no user is signed in, then the splash while SplashState loads,
 * the TV view on TVs, else the tabs with one back stack each (Nav) and the sheets, dialogs and
 * overlays that UiEvents and the repos ask for.
 */
package de.lornerex.melodia.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import de.lornerex.melodia.data.AuthRepo
import de.lornerex.melodia.data.Danke
import de.lornerex.melodia.data.UpdateRepo
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.components.DankeDialog
import de.lornerex.melodia.ui.design.DesignStudioScreen
import de.lornerex.melodia.ui.player.EqualizerSheet
import de.lornerex.melodia.ui.player.WallpaperSettings
import de.lornerex.melodia.ui.screens.AdminScreen
import de.lornerex.melodia.ui.screens.AdminUserScreen
import de.lornerex.melodia.ui.screens.AlbumEditScreen
import de.lornerex.melodia.ui.screens.AlbumScreen
import de.lornerex.melodia.ui.screens.ArtistScreen
import de.lornerex.melodia.ui.screens.ChatScreen
import de.lornerex.melodia.ui.screens.ChatsScreen
import de.lornerex.melodia.ui.screens.CommunityScreen
import de.lornerex.melodia.ui.screens.DownloadServerScreen
import de.lornerex.melodia.ui.screens.FriendsScreen
import de.lornerex.melodia.ui.screens.GemeinsamScreen
import de.lornerex.melodia.ui.screens.GpListScreen
import de.lornerex.melodia.ui.screens.HomeScreen
import de.lornerex.melodia.ui.screens.JamScreen
import de.lornerex.melodia.ui.screens.LibraryScanScreen
import de.lornerex.melodia.ui.screens.LibraryScreen
import de.lornerex.melodia.ui.screens.LightRemoteScreen
import de.lornerex.melodia.ui.screens.MoreScreen
import de.lornerex.melodia.ui.screens.MySongsScreen
import de.lornerex.melodia.ui.screens.OcrScreen
import de.lornerex.melodia.ui.screens.OfflineScreen
import de.lornerex.melodia.ui.screens.PlaylistDetailScreen
import de.lornerex.melodia.ui.screens.PlaylistsScreen
import de.lornerex.melodia.ui.screens.ProfileScreen
import de.lornerex.melodia.ui.screens.QuestsScreen
import de.lornerex.melodia.ui.screens.RadioScreen
import de.lornerex.melodia.ui.screens.SmartHomeScreen
import de.lornerex.melodia.ui.screens.StudioOverlay
import de.lornerex.melodia.ui.screens.TransitionsScreen
import de.lornerex.melodia.ui.screens.UpAlbumScreen
import de.lornerex.melodia.ui.screens.UploadScreen
import de.lornerex.melodia.ui.screens.WeckerScreen
import de.lornerex.melodia.ui.screens.WhatsNewScreen
import de.lornerex.melodia.ui.screens.WrappedScreen
import de.lornerex.melodia.ui.screens.YearReviewScreen

/** [open] ist das "open"-Extra des Start-Intents ("wecker" öffnet den Wecker); [onOpened] meldet es als erledigt. */
@Composable
fun MelodiaRoot(open: String?, onOpened: () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(primary = Mel.accent, background = Mel.bg, surface = Mel.panel)) {
        val loggedIn by AuthRepo.isLoggedIn.collectAsState()
        if (!loggedIn) LoginScreen() else SignedIn(open, onOpened)
    }
}

@Composable
private fun SignedIn(open: String?, onOpened: () -> Unit) {
    val splash by SplashState.visible.collectAsState()
    val progress by SplashState.progress.collectAsState()
    val status by SplashState.status.collectAsState()
    val user by AuthRepo.user.collectAsState()
    val update by UpdateRepo.available.collectAsState()
    val danke by Danke.show.collectAsState()
    LaunchedEffect(Unit) { SplashState.run() }
    // stille Prüfung beim Start; übersprungene Versionen bleiben stumm
    LaunchedEffect(Unit) { UpdateRepo.check(false) }
    // einmalige Übernahme je Konto, sobald der Nutzer bekannt ist
    LaunchedEffect(user?.id) { if (user != null) Danke.run() }

    Box(Modifier.fillMaxSize().background(Mel.bg)) {
        if (TvMode.showTvScreen) TvScreen() else Tabs(open, onOpened)
        StudioOverlay()
        update?.let { UpdateDialog(it) }
        danke?.let { DankeDialog(it) { Danke.show.value = null } }
        Splash(done = !splash, progress = progress, status = status, userName = user?.name)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Tabs(open: String?, onOpened: () -> Unit) {
    var tab by rememberSaveable { mutableStateOf(Tab.Home) }
    val stacks = remember { mutableStateMapOf<Tab, SnapshotStateList<Route>>() }
    val nav = remember { Nav(stacks) { tab } }
    val saved = rememberSaveableStateHolder()
    val fullPlayer by PlayerController.isFullPlayerShown.collectAsState()
    var tour by remember { mutableStateOf(!Tour.done()) }
    // nach einem Update einmal die Neuerungen der Version zeigen, dann als gesehen merken
    var whatsNew by remember { mutableStateOf<Release?>(null) }
    LaunchedEffect(Unit) { whatsNew = Changelog.pendingWhatsNew()?.also { Changelog.markSeen() } }

    LaunchedEffect(open) { if (open == "wecker") { nav.push(Route.Wecker); onOpened() } }
    LaunchedEffect(UiEvents.openArtist) { UiEvents.openArtist?.let { nav.push(Route.Artist(it)); UiEvents.openArtist = null } }

    val top = nav.top(tab)
    // Zurück nimmt die oberste Seite vom Stapel des Tabs; ist er leer, verlässt Zurück die App.
    BackHandler(enabled = top != null) { nav.pop() }

    Scaffold(
        containerColor = Mel.bg,
        bottomBar = {
            Column {
                MiniPlayer()
                NavigationBar(containerColor = Mel.panel) {
                    Tab.entries.forEach { t ->
                        NavigationBarItem(
                            selected = t == tab,
                            // erneutes Tippen auf den offenen Tab springt an seinen Anfang
                            onClick = { if (t == tab) nav.reset(t) else tab = t },
                            icon = { Icon(t.icon, contentDescription = null) },
                            label = { Text(t.title) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = Mel.accent, selectedTextColor = Mel.accent,
                                unselectedIconColor = Mel.muted, unselectedTextColor = Mel.muted,
                                indicatorColor = Mel.accent.copy(alpha = 0.14f),
                            ),
                        )
                    }
                }
            }
        },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) { saved.SaveableStateProvider("$tab/$top") { Screen(tab, top, nav) } }
    }

    if (fullPlayer) FullPlayer(onClose = { PlayerController.isFullPlayerShown.value = false })
    if (UiEvents.showEqualizer) EqualizerSheet(onDismiss = { UiEvents.showEqualizer = false })
    if (UiEvents.showWallpaper) {
        ModalBottomSheet(onDismissRequest = { UiEvents.showWallpaper = false }, containerColor = Mel.bg) {
            Column { WallpaperSettings() }
        }
    }
    if (UiEvents.showLanguage) LanguageSheet(onDismiss = { UiEvents.showLanguage = false })
    if (UiEvents.showTransitions) TransitionsScreen(onBack = { UiEvents.showTransitions = false })
    if (UiEvents.showDesignStudio) DesignStudioScreen(onBack = { UiEvents.showDesignStudio = false })
    if (UiEvents.showChangelog) WhatsNewScreen(Changelog.releases, onClose = { UiEvents.showChangelog = false })
    whatsNew?.let { WhatsNewScreen(listOf(it), onClose = { whatsNew = null }) }
    if (tour || UiEvents.showTutorial) {
        TutorialOverlay(onTab = { tab = it }, onClose = { tour = false; UiEvents.showTutorial = false })
    }
}

/** Die eine Zuordnung Route / Tab → Bildschirm: die oberste Route des Tabs, sonst der Tab selbst. */
@Composable
private fun Screen(tab: Tab, top: Route?, nav: Nav) {
    val back: () -> Unit = { nav.pop() }
    when (top) {
        is Route.Playlist -> PlaylistDetailScreen(top.name, onBack = back)
        is Route.UpAlbum -> UpAlbumScreen(top.id, nav, onBack = back)
        Route.AlbumEdit -> AlbumEditScreen(nav, onBack = back)
        Route.Community -> CommunityScreen(nav, onBack = back)
        Route.DownloadServer -> DownloadServerScreen(onBack = back)
        Route.LightRemote -> LightRemoteScreen(onBack = back)
        Route.Jam -> JamScreen(onBack = back)
        Route.Ocr -> OcrScreen(onBack = back)
        Route.MySongs -> MySongsScreen(nav, onBack = back)
        is Route.Album -> AlbumScreen(top.id, onBack = back)
        is Route.Artist -> ArtistScreen(top.name, top.id, nav, onBack = back)
        Route.Offline -> OfflineScreen(onBack = back)
        Route.Upload -> UploadScreen(nav, onBack = back)
        is Route.UploadEdit -> UploadScreen(nav, top.track, onBack = back)
        Route.Admin -> AdminScreen(nav, onBack = back)
        Route.Chats -> ChatsScreen(nav, onBack = back)
        is Route.Chat -> ChatScreen(top.id, onBack = back)
        Route.Gemeinsam -> GemeinsamScreen(nav, onBack = back)
        Route.Wecker -> WeckerScreen(onBack = back)
        Route.Quests -> QuestsScreen(onBack = back)
        Route.SmartHome -> SmartHomeScreen(onBack = back)
        Route.Friends -> FriendsScreen(nav, onBack = back)
        Route.YearReview -> YearReviewScreen(onBack = back)
        Route.Wrapped -> WrappedScreen(onBack = back)
        is Route.GpList -> GpListScreen(top.id, onBack = back)
        is Route.Profile -> ProfileScreen(top.id, onBack = back)
        is Route.AdminUser -> AdminUserScreen(top.id, onBack = back)
        Route.LibraryScan -> LibraryScanScreen(onBack = back)
        null -> when (tab) {
            Tab.Library -> LibraryScreen()
            Tab.Playlists -> PlaylistsScreen(nav)
            Tab.Home -> HomeScreen(nav)
            Tab.Radio -> RadioScreen()
            Tab.Chats -> ChatsScreen(nav)
            Tab.More -> MoreScreen(nav)
        }
    }
}
