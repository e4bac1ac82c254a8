/*
 * Draws a small rounded toggle chip whose fill and label colour follow the on flag; it keeps no
 * state and only reports taps.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SmallToggle(label: String, on: Boolean, onColor: Color, onClick: () -> Unit) {
    // Clipping comes before background and clickable, so both the fill and the tap ripple stay
    // inside the rounded corners. The caller must pass a new on value for the look to change.
    Box(
        modifier = Modifier
            .size(34.dp, 28.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (on) onColor else Color.White.copy(alpha = 0.1f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label is black on the onColor fill, and white on the faint ten-percent white fill
        // used when off.
        androidx.compose.material3.Text(label, color = if (on) Color.Black else Color.White,
            fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
    }
}
