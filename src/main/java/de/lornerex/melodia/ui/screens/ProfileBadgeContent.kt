package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.lornerex.melodia.data.Profile
import de.lornerex.melodia.data.ProfileRepo
import de.lornerex.melodia.i18n.I18n

// Abzeichen-Kacheln eines Profils als Inhalt einer FlowRow; im eigenen Profil lassen sich
// verdiente Abzeichen anpinnen (bis zu 3).
internal class ProfileBadgeContent(private val profile: Profile) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        profile.badges.forEach { b ->
            val pinned = b.id in profile.showcase
            // Antippen nur im eigenen Profil bei verdienten Abzeichen; sonst null.
            val canToggle = profile.mine && b.earned
            // Keyed on profile, pinned state and badge, so the lambda is rebuilt whenever the
            // showcase changes.
            val onTap = if (canToggle) remember(profile, pinned, b) {
                {
                    // Toggle im Showcase: max. 3 angepinnt.
                    val cur = profile.showcase.toMutableList()
                    if (pinned) cur.remove(b.id)
                    else if (cur.size >= 3) ProfileRepo.message.value = I18n.t("Höchstens 3 Abzeichen – erst eins abwählen")
                    else cur.add(b.id)
                    // The showcase is written only if something changed: an unpin, or an add
                    // within the limit. When the limit is hit, only the message appears.
                    if (pinned || cur.size <= 3 && b.id in cur) {
                        ProfileRepo.setShowcase(cur)
                    }
                }
            } else null
            // The pin mark shows only in the viewer's own profile.
            BadgeTile(b, pinned = profile.mine && pinned, onClick = onTap)
        }
    }
}
