package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel

// Titel und Eingabefeld der Unterseiten (Wecker, Freunde, Admin, …), wie PageTitle/MelField der Community-Seiten.

@Composable
internal fun ScreenTitle(title: String, subtitle: String? = null) {
    Text(title, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black,
        modifier = Modifier.padding(horizontal = 20.dp))
    if (subtitle != null) {
        Text(subtitle, color = Mel.muted, fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp))
    }
    Spacer(Modifier.height(6.dp))
}

@Composable
internal fun ScreenField(value: String, onChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier,
                         secret: Boolean = false, multi: Boolean = false, style: TextStyle = TextStyle(color = Color.White, fontSize = 15.sp)) {
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(Mel.bg).border(1.dp, Mel.line, RoundedCornerShape(12.dp))
            .padding(12.dp).let { if (multi) it.heightIn(min = 70.dp) else it }) {
        if (value.isEmpty()) Text(placeholder, color = Mel.muted, fontSize = 15.sp)
        BasicTextField(value, onChange, singleLine = !multi, textStyle = style, cursorBrush = SolidColor(Mel.accent),
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            modifier = Modifier.fillMaxWidth())
    }
}
