package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.Composable

/**
 * Captures every argument so the admin screen can be passed around as a plain composable lambda;
 * argument order must match adminScreenContent exactly.
 */
internal class AdminScreenComposable(
    private val textA: String,
    private val textB: String,
    private val textC: String,
    private val flagA: Boolean,
    private val textD: String,
    private val flagB: Boolean,
    private val textE: String,
    private val onClick: () -> Unit,
    private val onChange: (Any?) -> Unit,
    private val indexA: Int,
    private val indexB: Int,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() = adminScreenContent(
        textA, textB, textC, flagA, textD, flagB, textE,
        onClick, onChange, indexA, indexB
    )
}
