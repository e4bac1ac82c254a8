/*
 * Shows one tile per badge of a profile, emphasizing showcased ones on one's own profile, where
 * tapping an earned badge toggles it in the showcase.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import de.lornerex.melodia.data.Profile
import de.lornerex.melodia.data.ProfileRepo
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.ui.components.BadgeTile

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ProfileBadges(profile: Profile) {
    profile.badges.forEach { b ->
        val pinned = b.id in profile.showcase
        val emph = profile.mine && pinned
        // Toggles the badge in the showcase, which holds at most three badges
        val click: (() -> Unit)? = if (profile.mine && b.earned) ({
            // A copy is edited so profile.showcase stays unchanged until setShowcase is called.
            val cur = profile.showcase.toMutableList()
            if (pinned) cur.remove(b.id)
            else if (cur.size >= 3) ProfileRepo.message.value = I18n.t("Höchstens 3 Abzeichen – erst eins abwählen")
            else cur.add(b.id)
            // Saves only on removal or a successful add; with [1,2,3] pinned, tapping 4 sets the
            // message and saves nothing.
            if (pinned || (cur.size <= 3 && b.id in cur)) ProfileRepo.setShowcase(cur)
        }) else null
        BadgeTile(b, emph, click)
    }
}
