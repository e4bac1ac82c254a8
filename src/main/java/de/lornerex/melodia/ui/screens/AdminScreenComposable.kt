/*
 * Lets Compose call the admin form as an ordinary composable lambda by storing its arguments and
 * forwarding them.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.Composable

internal class AdminScreenComposable(
    private val title: String,
    private val hint: String,
    private val placeholder: String,
    private val loading: Boolean,
    private val value: String,
    private val secret: Boolean,
    private val button: String,
    private val onClick: () -> Unit,
    private val onChange: (Any?) -> Unit,
    private val minLen: Int,
    private val maxLen: Int,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() = adminScreenContent(
        title, hint, placeholder, loading, value, secret, button,
        onClick, onChange, minLen, maxLen
    )
}
