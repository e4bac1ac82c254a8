/*
 * Holds admin status values so Compose can render them later as a composable lambda.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.Composable

internal class AdminStatusComposable(
    private val title: String,
    private val subtitle: String,
    private val uptimeS: Long,
    private val caption: String,
    private val dbBytes: Long,
    private val users: Int,
    private val downloads: Int,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() = adminStatusContent(
        title, subtitle, uptimeS, caption, dbBytes, users, downloads
    )
}
