package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel

private val Danger = Color(0xFFFF5F6D)
private val Ok = Color(0xFF33D999)

/**
 * Emits the title, an optional subtitle and a trailing spacer straight into the caller's layout,
 * so the caller's Column or LazyColumn decides how they stack.
 */
@Composable
private fun PageTitle(title: String, subtitle: String? = null) {
    Text(title, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black,
        modifier = Modifier.padding(horizontal = 20.dp))
    if (subtitle != null) {
        Text(subtitle, color = Mel.muted, fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp))
    }
    Spacer(Modifier.height(6.dp))
}

/** Styled text field with a panel background and a hairline border. */
@Composable
private fun MelField(value: String, onChange: (String) -> Unit, placeholder: String,
                     modifier: Modifier = Modifier, secret: Boolean = false, caps: Boolean = false,
                     mono: Boolean = false, onDone: (() -> Unit)? = null) {
    // Clip comes before background so the panel colour follows the rounded corners; the border
    // uses the same 12.dp shape so the outline matches the clipped edge.
    Box(modifier = modifier
        .clip(RoundedCornerShape(12.dp))
        .background(Mel.panel)
        .border(1.dp, Mel.line, RoundedCornerShape(12.dp))
        .padding(horizontal = 14.dp, vertical = 14.dp)) {
        // The placeholder is drawn underneath the field in the same Box and disappears once any
        // character is typed; it is not part of the field's value, so it never reaches onChange.
        if (value.isEmpty()) Text(placeholder, color = Mel.muted, fontSize = 15.sp)
        // Done always closes the field's IME action; when onDone is null, pressing it does
        // nothing. Secret switches both the masking and the password keyboard, while mono adds
        // 3.sp letter spacing for code-style input.
        BasicTextField(
            value = value, onValueChange = onChange,
            singleLine = true, cursorBrush = SolidColor(Mel.accent),
            textStyle = TextStyle(color = Color.White, fontSize = 15.sp,
                fontFamily = if (mono) FontFamily.Monospace else Mel.theme.fontFamily,
                letterSpacing = if (mono) 3.sp else 0.sp),
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                capitalization = if (caps) KeyboardCapitalization.Characters else KeyboardCapitalization.None,
                keyboardType = if (secret) KeyboardType.Password else KeyboardType.Text,
                imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
