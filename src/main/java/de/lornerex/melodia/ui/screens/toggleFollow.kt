/*
 * Requests the opposite of the DJ's current follow state from OnAirRepo.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.MutableState

import de.lornerex.melodia.data.OnAirDj
import de.lornerex.melodia.data.OnAirRepo

internal suspend fun toggleFollow(d: OnAirDj, dj: MutableState<OnAirDj?>) {
    val r = OnAirRepo.follow(d.id, !d.following)
    // On failure dj keeps its old value; otherwise it takes the returned counts.
    if (r.ok) dj.value = d.copy(following = r.following, followers = r.followers)
}
