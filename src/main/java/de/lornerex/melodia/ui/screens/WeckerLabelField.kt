/*
 * Provides a single-line, in-place editor for an alarm's label that writes each edit straight back
 * into the shared state.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.lornerex.melodia.theme.Mel

@Composable
internal fun ColumnScope.WeckerLabelField(label: MutableState<String>) {
    BasicTextField(
        value = label.value,
        onValueChange = { label.value = it.take(40) },
        singleLine = true,
        textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
        cursorBrush = SolidColor(Mel.accent),
        modifier = Modifier.fillMaxWidth().padding(14.dp),
    )
}
