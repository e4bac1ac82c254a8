/*
 * Asks LinksRepo to revoke the link with this id; nothing is returned.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.LinksRepo

internal suspend fun revokeLink(id: Int) {
    LinksRepo.revoke(id)
}
