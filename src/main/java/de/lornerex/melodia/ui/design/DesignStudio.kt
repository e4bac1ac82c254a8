/*
 * Mehr › Design › Design-Studio, a page over the tabs while UiEvents.showDesignStudio is set. It edits a draft
 * that starts as Mel.theme: the preview (held: the original) above the tabs Designs, Farben, Player and Stil.
 * Übernehmen applies the draft (Mel.apply; design sync sends it on), Speichern als Design stores it in ThemesRepo.
 */
package de.lornerex.melodia.ui.design

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.ColorCategory
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.theme.Presets
import de.lornerex.melodia.theme.ThemeDraft
import de.lornerex.melodia.theme.ThemesRepo
import de.lornerex.melodia.theme.hexToColor
import de.lornerex.melodia.ui.components.BackRow
import de.lornerex.melodia.ui.components.Chip
import de.lornerex.melodia.ui.components.GradientSlider
import de.lornerex.melodia.ui.components.PrimaryButton
import de.lornerex.melodia.ui.components.SettingsCard
import de.lornerex.melodia.ui.components.SettingsRow
import de.lornerex.melodia.ui.components.ToggleRow
import de.lornerex.melodia.ui.screens.Choices
import de.lornerex.melodia.ui.screens.ScreenField
import de.lornerex.melodia.ui.screens.ScreenTitle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun DesignStudioScreen(onBack: () -> Unit) {
    // Everything in the studio shares this state. The draft lives here, and the tabs change it
    // only through onDraft, which swaps in a whole new ThemeDraft. The original is read from
    // Mel.theme once, when the screen enters composition, and stays fixed while the screen is
    // shown. Holding the preview therefore always compares against the design the studio was
    // opened with.
    val original = remember { Mel.theme }
    var draft by remember { mutableStateOf(original) }
    val onDraft: (ThemeDraft) -> Unit = { draft = it }
    // These are kept as MutableState objects because the preview and the tabs read and write the
    // same instances. Because category is held here, the Farben tab shows the last chosen colour
    // type again after switching away and back, even though ColorsTab leaves composition.
    val tab = remember { mutableStateOf(StudioTab.Designs) }
    val stylePreviewApp = remember { mutableStateOf(false) }
    val showOriginal = remember { mutableStateOf(false) }
    val category = remember { mutableStateOf(ColorCategory.Accent) }
    val error by ThemesRepo.error.collectAsState()
    var saving by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    // Keyed on the selected tab, so switching tabs scrolls the shared content column back to its
    // top instead of keeping the previous tab's offset.
    LaunchedEffect(tab.value) { scroll.scrollToStart() }
    // die Meldung nach dem Speichern steht ein paar Sekunden
    LaunchedEffect(SaveEvents.saved) { if (SaveEvents.saved != null) { delay(3000); SaveEvents.saved = null } }

    BackHandler(onBack = onBack)
    // Fängt Berührungen ab, damit sie nicht zum Inhalt dahinter durchgehen
    Column(Modifier.fillMaxSize().background(Mel.bg).pointerInput(Unit) { detectTapGestures { } }) {
        BackRow("Mehr", onBack)
        ScreenTitle("Design-Studio")
        // Gedrückt halten zeigt das Design vor den Änderungen
        Box(Modifier.padding(horizontal = 16.dp).pointerInput(Unit) { detectTapGestures(onPress = { showOriginalWhilePressed(showOriginal) }) }) {
            // While the press is held, showOriginal is true and the preview draws the stored
            // original instead of the draft. The draft is untouched, so releasing shows the edits
            // again.
            DesignStudioPreview(if (showOriginal.value) original else draft, tab, stylePreviewApp, showOriginal, category)
        }
        // The selected index is the ordinal of the current StudioTab, and the tabs are drawn from
        // StudioTab.entries, so index and tab line up in declaration order.
        TabRow(tab.value.ordinal, containerColor = Mel.bg, contentColor = Mel.accent) {
            StudioTab.entries.forEach { t -> Tab(t == tab.value, { tab.value = t }, text = { Text(t.title, fontSize = 12.sp) }, icon = { Icon(t.icon, null) }) }
        }
        // weight(1f) gives only this column the height left between the tabs and the button row,
        // so the title, preview, tabs and buttons stay put while the tab content scrolls.
        Column(Modifier.weight(1f).verticalScroll(scroll)) {
            error?.let { Text(it, color = Mel.error, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp)) }
            when (tab.value) {
                StudioTab.Designs -> DesignsTab(draft, onDraft)
                StudioTab.Colors -> ColorsTab(draft, onDraft, category)
                StudioTab.Player -> PlayerTab(draft, onDraft)
                StudioTab.Style -> StyleTab(draft, onDraft, stylePreviewApp)
            }
        }
        // SaveDialog sets this after a successful save, and the timed effect above clears it, so
        // the line shows for about three seconds.
        SaveEvents.saved?.let { Text(it, color = Mel.accent, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp)) }
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Applies the current draft but leaves the studio open and the draft unchanged. The
            // original kept for the preview is not updated.
            PrimaryButton("Übernehmen", Modifier.weight(1f)) { Mel.apply(draft) }
            PrimaryButton("Speichern als Design", Modifier.weight(1f)) { saving = true }
        }
    }
    // The dialog gets the draft of the current composition, so it saves the draft as it is when
    // Speichern is pressed. Closing or cancelling only resets saving.
    if (saving) SaveDialog(draft) { saving = false }
}

/** Vorlagen setzen die fünf Farben; Meine (teilen, löschen) und Community (sortieren, suchen, liken, verwenden). */
@Composable
private fun DesignsTab(draft: ThemeDraft, onDraft: (ThemeDraft) -> Unit) {
    // Remembered inside this tab, so the section falls back to Vorlagen each time the Designs tab
    // is left and opened again.
    var section by remember { mutableStateOf(DesignsSection.Presets) }
    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        DesignsSection.entries.forEach { s -> Chip(s.title, s == section) { section = s } }
    }
    when (section) {
        DesignsSection.Presets -> SettingsCard {
            // A palette replaces only the five colours. copy carries every other field of the
            // draft over, such as the player and font settings.
            Presets.palettes.forEach { p ->
                SettingsRow(Icons.Default.Palette, p.name, tint = hexToColor(p.accent), onClick = {
                    onDraft(draft.copy(accent = p.accent, panel = p.panel, background = p.background, line = p.line, muted = p.muted))
                })
            }
        }
        DesignsSection.Mine -> {
            val mine by ThemesRepo.mine.collectAsState()
            // The effect belongs to this branch, so the list is requested again each time the
            // Meine section comes back into composition.
            LaunchedEffect(Unit) { ThemesRepo.loadMine() }
            SettingsCard {
                mine.forEach { t ->
                    SettingsRow(Icons.Default.Palette, t.name, if (t.public) "Öffentlich · ♥ ${t.likes}" else "Privat",
                        tint = hexToColor(t.data.accent), onClick = { onDraft(t.data) }) {
                        // Sharing and deleting act on the stored design through ThemesRepo and
                        // leave the draft alone. Tapping the row itself makes the saved data the
                        // new draft.
                        Switch(t.public, { ThemesRepo.setPublic(t, it) })
                        IconButton({ ThemesRepo.delete(t) }) { Icon(Icons.Default.Delete, "Löschen", tint = Mel.muted) }
                    }
                }
            }
        }
        DesignsSection.Community -> {
            val sort = remember { mutableStateOf("popular") }
            val query = remember { mutableStateOf("") }
            val list by ThemesRepo.community.collectAsState()
            val loading by ThemesRepo.loadingCommunity.collectAsState()
            val scope = rememberCoroutineScope()
            // Runs on entering the section and on each sort change. It clears the search text
            // first and then loads by sort alone, so a new sort never combines with an old query.
            LaunchedEffect(sort.value) { query.value = ""; loadCommunityBySort(sort) }
            Choices("Sortieren", listOf("popular" to "Beliebt", "new" to "Neu"), sort.value) { sort.value = it }
            // Each keystroke stores the text and launches a new load with the current sort and
            // query.
            ScreenField(query.value, { query.value = it; scope.launch { loadCommunityBySortAndQuery(sort, query) } },
                "Designs suchen", Modifier.fillMaxWidth().padding(horizontal = 16.dp))
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(16.dp), color = Mel.accent)
            SettingsCard {
                list.forEach { t ->
                    // Verwenden: das Design wird zum Entwurf
                    SettingsRow(Icons.Default.Palette, t.name, listOfNotNull("von ${t.author}", t.description, "${t.uses}× verwendet").joinToString(" · "),
                        tint = hexToColor(t.data.accent), onClick = { onDraft(t.data); ThemesRepo.markUsed(t.id) }) {
                        // The heart is accent-coloured while t.liked is set. Tapping it calls
                        // ThemesRepo.toggleLike, separately from the row's own click.
                        Text("♥ ${t.likes}", color = if (t.liked) Mel.accent else Mel.muted, fontSize = 14.sp,
                            modifier = Modifier.clickable { ThemesRepo.toggleLike(t) }.padding(8.dp))
                    }
                }
            }
        }
    }
}

/** Die fünf Farbtypen: Farbton, Sättigung, Helligkeit (bis zur Grenze des Typs), Hex-Feld und Vorschläge. */
@Composable
private fun ColorsTab(draft: ThemeDraft, onDraft: (ThemeDraft) -> Unit, category: MutableState<ColorCategory>) {
    val cat = category.value
    // hue is kept in 0..1 rather than degrees; sat and bri are also in 0..1. They are remembered
    // without keys, so they survive a change of colour type, and the effect below brings them in
    // line.
    val hue = remember { mutableFloatStateOf(0f) }
    val sat = remember { mutableFloatStateOf(0f) }
    val bri = remember { mutableFloatStateOf(0f) }
    // Holds the hex text exactly as typed, which may be invalid for a while. The draft only
    // receives texts that hexToColor accepted.
    val hexInput = remember { mutableStateOf("") }
    // colorToHSV reports hue in degrees, so 180° becomes 0.5. Saturation and value pass through
    // unchanged, and the field is set to the given text.
    fun fromHex(hex: String) {
        val hsv = FloatArray(3).also { android.graphics.Color.colorToHSV(hexToColor(hex).toArgb(), it) }
        hue.floatValue = hsv[0] / 360f; sat.floatValue = hsv[1]; bri.floatValue = hsv[2]; hexInput.value = hex
    }
    // anderer Farbtyp oder Farbe von anderswo (Vorlage, Vorschlag): Regler und Feld folgen
    LaunchedEffect(cat, draft.hex(cat)) { if (!hexInput.value.equals(draft.hex(cat), true)) fromHex(draft.hex(cat)) }
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ColorCategory.entries.forEach { c -> Chip(c.short, c == cat) { category.value = c } }
    }
    SettingsCard(cat.title, cat.hint) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            ColorsTabHueSlider(draft, cat, onDraft, hue, sat, bri, hexInput)
            ColorsTabSaturationSlider(draft, cat, onDraft, bri, sat, hue, hexInput)
            // Brightness is shown relative to the type's limit. The slider position is bri divided
            // by maxBrightness, and a drag multiplies back. With a limit of 0.4, a stored 0.2 sits
            // at 0.5, and dragging to 0.75 stores 0.3. The track runs from black to the current
            // hue at that limit.
            GradientSlider(bri.floatValue / cat.maxBrightness, { bri.floatValue = it * cat.maxBrightness; push(draft, cat, onDraft, hue, sat, bri, hexInput) },
                listOf(Color.Black, Color.hsv(hue.floatValue * 359.99f, sat.floatValue, cat.maxBrightness)),
                Color.hsv(hue.floatValue * 359.99f, sat.floatValue, bri.floatValue))
            // ungültige Werte (hexToColor wirft) bleiben im Feld, der Entwurf behält seine Farbe
            ScreenField(hexInput.value, { hex ->
                hexInput.value = hex
                // A valid text goes into the draft as typed. fromHex then moves the three sliders
                // to match and leaves the field on the same text.
                if (runCatching { hexToColor(hex) }.isSuccess) { onDraft(draft.withHex(cat, hex)); fromHex(hex) }
            }, "#RRGGBB", Modifier.fillMaxWidth())
            // Checked against the field on every recomposition, so the warning disappears as soon
            // as the text parses again.
            if (runCatching { hexToColor(hexInput.value) }.isFailure) Text("Ungültiger Hex-Wert", color = Mel.error, fontSize = 12.sp)
        }
    }
    SettingsCard("Vorschläge") {
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip counts as selected when its hex matches the draft's colour for this type,
            // ignoring case. Tapping it writes that hex, and the effect above then syncs the
            // sliders and the field.
            Presets.forCategory(cat).forEach { p -> Chip(p.name, p.hex.equals(draft.hex(cat), true)) { onDraft(draft.withHex(cat, p.hex)) } }
        }
    }
}

@Composable
private fun PlayerTab(d: ThemeDraft, onDraft: (ThemeDraft) -> Unit) {
    SettingsCard("Visualizer") {
        Choices("Stil", listOf("cover" to "Cover", "bars" to "Balken", "ring" to "Ring", "wave" to "Welle", "particles" to "Partikel"),
            d.fsVisualizerTheme) { onDraft(d.copy(fsVisualizerTheme = it)) }
        Choices("Farbe", listOf("accent" to "Akzent", "cover" to "Cover", "rainbow" to "Regenbogen", "custom" to "Eigene"),
            d.vizColorMode) { onDraft(d.copy(vizColorMode = it)) }
        // The colour list only shows while the mode is custom. Switching to another mode keeps
        // vizColor in the draft.
        if (d.vizColorMode == "custom") Choices("Eigene Farbe", Presets.accent.map { it.hex to it.name }, d.vizColor) { onDraft(d.copy(vizColor = it)) }
        // Level edits Double fields through a Float slider, and the range bounds what a drag can
        // store, here 0.3 to 1.8.
        Level("Stärke", d.vizIntensity, 0.3f..1.8f) { onDraft(d.copy(vizIntensity = it)) }
        ToggleRow("Beat-Effekte", "Stoß und Blitz im Takt", d.vizBeatFx) { onDraft(d.copy(vizBeatFx = it)) }
        ToggleRow("Mix-Animation", "Beim Smart-Mix prallen beide Cover aufeinander", d.fsMixAnim) { onDraft(d.copy(fsMixAnim = it)) }
    }
    SettingsCard("Cover & Player") {
        ToggleRow("Cover-Leuchten", null, d.coverGlow) { onDraft(d.copy(coverGlow = it)) }
        Level("Cover-Ecken", d.artCornerRadius, 0f..40f) { onDraft(d.copy(artCornerRadius = it)) }
        Level("Unschärfe", d.playerBlur, 0f..150f) { onDraft(d.copy(playerBlur = it)) }
        ToggleRow("Play-Knopf in Akzentfarbe", null, d.accentPlayButton) { onDraft(d.copy(accentPlayButton = it)) }
        ToggleRow("Fortschritt in Akzentfarbe", null, d.progressAccent) { onDraft(d.copy(progressAccent = it)) }
        ToggleRow("Ambient-Hintergrund", null, d.ambientEnabled) { onDraft(d.copy(ambientEnabled = it)) }
    }
    SettingsCard("Liedtext") {
        Level("Schriftgröße", d.lyricsScale, 0.8f..1.6f) { onDraft(d.copy(lyricsScale = it)) }
        ToggleRow("In Akzentfarbe", null, d.lyricsAccent) { onDraft(d.copy(lyricsAccent = it)) }
        ToggleRow("Zentriert", null, d.lyricsCentered) { onDraft(d.copy(lyricsCentered = it)) }
    }
}

/**
 * The font choice is stored in the draft. The App-Vorschau switch only changes the screen's
 * stylePreviewApp state, so it is neither applied nor saved.
 */
@Composable
private fun StyleTab(d: ThemeDraft, onDraft: (ThemeDraft) -> Unit, stylePreviewApp: MutableState<Boolean>) {
    SettingsCard("Schrift") {
        Choices("Schriftart", listOf("default" to "Standard", "serif" to "Serif", "monospaced" to "Mono", "rounded" to "Rund"),
            d.fontStyle) { onDraft(d.copy(fontStyle = it)) }
    }
    SettingsCard("Oberfläche") {
        ToggleRow("Mini-Player unscharf", null, d.miniPlayerBlur) { onDraft(d.copy(miniPlayerBlur = it)) }
        ToggleRow("App-Vorschau", "Die Vorschau zeigt die App statt des Players", stylePreviewApp.value) { stylePreviewApp.value = it }
    }
}

/** Regler mit Überschrift und Wert. */
@Composable
private fun Level(label: String, value: Double, range: ClosedFloatingPointRange<Float>, onChange: (Double) -> Unit) {
    Column(Modifier.padding(horizontal = 14.dp)) {
        // Shows the value with one decimal place, formatted in the default locale.
        Text("$label: ${"%.1f".format(value)}", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Slider(value.toFloat(), { onChange(it.toDouble()) }, valueRange = range,
            colors = SliderDefaults.colors(thumbColor = Mel.accent, activeTrackColor = Mel.accent))
    }
}

/** Name, Beschreibung, öffentlich → ThemesRepo.save; danach meldet SaveEvents.saved das Design. */
@Composable
private fun SaveDialog(draft: ThemeDraft, onClose: () -> Unit) {
    // Name, description and switch start empty each time, because the dialog leaves composition
    // whenever saving is reset.
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var public by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Shares ThemesRepo.error with the studio, so a failed save also shows its text inside the
    // dialog.
    val error by ThemesRepo.error.collectAsState()
    AlertDialog(
        onDismissRequest = onClose, containerColor = Mel.panel,
        title = { Text("Speichern als Design") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ScreenField(name, { name = it }, "Name", Modifier.fillMaxWidth())
                ScreenField(description, { description = it }, "Beschreibung", Modifier.fillMaxWidth(), multi = true)
                ToggleRow("Öffentlich", "In der Community teilen", public) { public = it }
                error?.let { Text(it, color = Mel.error, fontSize = 13.sp) }
            }
        },
        confirmButton = { TextButton({
            // busy makes further taps do nothing while a save is running.
            if (!busy) { busy = true
                // A blank description is sent as null. Only a true result sets the studio message
                // with the quoted name and closes the dialog; a false result leaves it open.
                // finally clears busy even if save throws or the scope is cancelled.
                scope.launch { try { if (ThemesRepo.save(name, description.ifBlank { null }, public, draft)) { SaveEvents.saved = "„$name“ gespeichert"; onClose() } } finally { busy = false } } }
        }) { Text("Speichern", color = Mel.accent) } },
        dismissButton = { TextButton(onClose) { Text("Abbrechen", color = Mel.muted) } },
    )
}

/** Setzt die Farbe des Typs aus Farbton, Sättigung und Helligkeit und schreibt ihr Hex ins Feld. */
internal fun push(draft: ThemeDraft, category: ColorCategory, onDraft: (ThemeDraft) -> Unit, hue: MutableFloatState,
                  sat: MutableFloatState, bri: MutableFloatState, hexInput: MutableState<String>) {
    // Color.hsv takes degrees, so the 0..1 hue is scaled to just under 360. Masking with 0xFFFFFF
    // drops the alpha byte, and %06X pads to six upper-case digits: hue 0, sat 1 and bri 1 give
    // 0xFFFF0000, then 0xFF0000, written as #FF0000.
    hexInput.value = "#%06X".format(Color.hsv(hue.floatValue * 359.99f, sat.floatValue, bri.floatValue).toArgb() and 0xFFFFFF)
    // The draft receives the same text the field shows, so ColorsTab's effect finds them equal and
    // leaves the sliders where they were dragged.
    onDraft(draft.withHex(category, hexInput.value))
}

/** Der Vollbild-Player im Kleinen: Cover, Titel, Fortschritt und Play-Knopf in den Farben des Entwurfs. */
@Composable
internal fun PlayerPreview(d: ThemeDraft) {
    val corner = RoundedCornerShape(d.artCornerRadius.dp)
    Row(Modifier.fillMaxWidth().background(d.color(ColorCategory.Background), RoundedCornerShape(16.dp)).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(84.dp).background(d.color(ColorCategory.Panel), corner).border(1.dp, d.color(ColorCategory.Line), corner))
        Column(Modifier.padding(start = 14.dp).weight(1f)) {
            Text("Titel", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = d.fontFamily)
            Text("Künstler", color = d.color(ColorCategory.Muted), fontSize = 13.sp, fontFamily = d.fontFamily)
            // The progress bar and the play icon below switch between Accent and white according
            // to progressAccent and accentPlayButton.
            Box(Modifier.padding(vertical = 10.dp).fillMaxWidth().height(4.dp)
                .background(if (d.progressAccent) d.color(ColorCategory.Accent) else Color.White, CircleShape))
            Icon(Icons.Default.PlayCircle, null, tint = if (d.accentPlayButton) d.color(ColorCategory.Accent) else Color.White, modifier = Modifier.size(34.dp))
        }
    }
}

/** Die App im Kleinen (Hintergrund, Karte mit Rahmen, Texte, Akzent-Knopf); [highlight] ist umrandet. */
@Composable
internal fun AppPreview(d: ThemeDraft, highlight: ColorCategory?) {
    // Adds a white outline only to the element whose category equals highlight. A null highlight
    // outlines nothing.
    fun Modifier.mark(c: ColorCategory) = if (c == highlight) border(2.dp, Color.White, RoundedCornerShape(10.dp)) else this
    Column(Modifier.fillMaxWidth().mark(ColorCategory.Background).background(d.color(ColorCategory.Background), RoundedCornerShape(10.dp))
        .padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The card shows both the Panel and the Line colour, so it is marked for both, and picking
        // either type outlines the same card.
        Column(Modifier.fillMaxWidth().mark(ColorCategory.Panel).mark(ColorCategory.Line).background(d.color(ColorCategory.Panel), RoundedCornerShape(10.dp))
            .border(1.dp, d.color(ColorCategory.Line), RoundedCornerShape(10.dp)).padding(10.dp)) {
            Text("Titel", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = d.fontFamily)
            Text("Künstler", color = d.color(ColorCategory.Muted), fontSize = 13.sp, fontFamily = d.fontFamily, modifier = Modifier.mark(ColorCategory.Muted))
        }
        // The button text uses the Background colour on an Accent fill, so the two can be judged
        // side by side.
        Text("Abspielen", color = d.color(ColorCategory.Background), fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = d.fontFamily,
            modifier = Modifier.mark(ColorCategory.Accent).background(d.color(ColorCategory.Accent), RoundedCornerShape(10.dp)).padding(horizontal = 14.dp, vertical = 6.dp))
    }
}
