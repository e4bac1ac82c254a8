/*
 * Renders the frame picker as tiles in a flow row: an automatic option, a "none" option, then one
 * tile per entry in me.frames. Every tile shows the user's name and avatar, and a tap launches
 * QuestsRepo.setFrame in the given scope. Exactly one tile is marked selected: auto when frameAuto
 * is set, none when not auto and frame is null, otherwise the tile whose id equals me.frame.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import de.lornerex.melodia.data.MelodiaUser
import de.lornerex.melodia.data.Profile
import de.lornerex.melodia.data.QuestMe
import de.lornerex.melodia.data.QuestsRepo
import de.lornerex.melodia.i18n.I18n

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.QuestsFlowRowContent(
    me: QuestMe,
    scope: CoroutineScope,
    userState: State<MelodiaUser?>,
    profilesState: State<Map<Int, Profile>>,
) {
    val nm = userState.value?.name ?: "?"
    val map = profilesState.value
    val user = userState.value
    // With no user the lookup uses key -1; if no profile is found, the avatar falls back to the
    // user's own.
    val profile = map[user?.id ?: -1]
    val av = profile?.avatar ?: userState.value?.avatar
    // The auto tile previews the current frame only while auto mode is on.
    FrameTile(nm, av, I18n.t("Automatisch"), I18n.t("der beste"), if (me.frameAuto) me.frame else null, me.frameAuto, true, { scope.launch { QuestsRepo.setFrame(null, true) } })
    FrameTile(nm, av, I18n.t("Keiner"), " ", null, !me.frameAuto && me.frame == null, true, { scope.launch { QuestsRepo.setFrame(null) } })
    // Locked frames show their required level and are passed as not unlocked.
    me.frames.forEach { f ->
        FrameTile(nm, av, I18n.t(f.name),
            if (f.unlocked) "✓" else "${I18n.t("ab Level")} ${f.level}",
            f.id, !me.frameAuto && me.frame == f.id, f.unlocked, { scope.launch { QuestsRepo.setFrame(f.id) } })
    }
}
