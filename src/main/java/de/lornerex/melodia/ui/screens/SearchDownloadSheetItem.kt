/*
 * Renders the header row of a lazy search list: a primary button that plays the typed query or
 * link, an optional download action and a status line. All data arrives through constructor state
 * holders, which are read during composition, so any change to them recomposes the row. The two
 * callbacks receive the focus manager, the dismiss callback and the query state. Content extends
 * LazyItemScope, so it must be called inside a lazy list item.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.lornerex.melodia.data.DiscoverTrack
import de.lornerex.melodia.data.DownloadState
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.components.PrimaryButton

// Kopfeintrag der Suchliste: Abspielen, optional Herunterladen und Statusmeldung
internal class SearchDownloadSheetItem(
    private val isLink: Boolean,
    private val queryState: MutableState<String>,
    private val focus: androidx.compose.ui.focus.FocusManager,
    private val onDismiss: () -> Unit,
    private val resultsState: MutableState<List<DiscoverTrack>>,
    private val canDlState: androidx.compose.runtime.State<Boolean>,
    private val downloadState: androidx.compose.runtime.State<DownloadState>,
    private val messageState: androidx.compose.runtime.State<String>,
    private val listenNow: (FocusManager, Boolean, () -> Unit, MutableState<String>, MutableState<List<DiscoverTrack>>) -> Unit,
    private val startDownload: (FocusManager, () -> Unit, MutableState<String>) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // For a link the label is fixed; otherwise the query is trimmed and wrapped in quotes,
            // so "  jazz " becomes „jazz“ abspielen. The click lambda is remembered and rebuilt
            // only when queryState, focus, isLink or onDismiss change.
            PrimaryButton(
                if (isLink) "Link abspielen" else "\u201e${queryState.value.trim()}\u201c abspielen",
                onClick = remember(queryState, focus, isLink, onDismiss) {
                    { listenNow(focus, isLink, onDismiss, queryState, resultsState) }
                },
            )
            // The download entry appears only while canDlState is true.
            if (canDlState.value) {
                // While a download is running, the label switches to the loading text and
                // clickable is disabled, so a second tap cannot start another download.
                Text(
                    text = if (downloadState.value.running) "L\u00e4dt \u2026"
                    else if (isLink) "Link herunterladen" else "Stattdessen herunterladen",
                    color = Mel.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .clickable(
                            enabled = !downloadState.value.running,
                            onClick = remember(queryState, focus, onDismiss) {
                                { startDownload(focus, onDismiss, queryState) }
                            },
                        ),
                )
            }
            // An empty message hides the status line completely.
            if (messageState.value.isNotEmpty()) {
                Text(
                    text = messageState.value,
                    color = Color(0xFFFFB020),
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}
