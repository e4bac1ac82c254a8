package de.lornerex.melodia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.AuthRepo
import de.lornerex.melodia.data.TwoFaPending
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Anmeldung: Login, Registrierung oder Passwort vergessen, danach der 2FA-Schritt. */
@Composable
fun LoginScreen() {
    val pending by AuthRepo.pending2fa.collectAsState()
    val status by AuthRepo.status.collectAsState()
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(Mel.bg).systemBarsPadding().imePadding(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Melodia", fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, color = Mel.accent)
            val p = pending
            if (p == null) LoginForm(busy, scope) else TwoFaStep(p, busy, scope)
            if (status.isNotEmpty()) Text(status, fontSize = 13.sp, color = Mel.error)
        }
    }
}

@Composable
private fun LoginForm(busy: MutableState<Boolean>, scope: CoroutineScope) {
    // 0 = anmelden, 1 = registrieren, 2 = Passwort vergessen (wie loginScreenAction)
    val mode = remember { mutableStateOf(0) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    Text(
        when (mode.value) { 1 -> "Konto erstellen"; 2 -> "Passwort zurücksetzen"; else -> "Anmelden" },
        fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Color.White,
    )
    if (mode.value == 1) Field("Name", name)
    Field("E-Mail", email, KeyboardType.Email)
    if (mode.value != 2) Field("Passwort", password, KeyboardType.Password, secret = true)
    Button(
        onClick = { busy.value = true; scope.launch { loginScreenAction(mode, name, email, password, busy) } },
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = Mel.accent, contentColor = Mel.bg),
    ) {
        Text(when (mode.value) { 1 -> "Registrieren"; 2 -> "Link senden"; else -> "Anmelden" }, fontWeight = FontWeight.Bold)
    }
    Row {
        if (mode.value == 0) {
            TextButton(onClick = { mode.value = 1 }) { Text("Konto erstellen", color = Mel.accent) }
            TextButton(onClick = { mode.value = 2 }) { Text("Passwort vergessen?", color = Mel.muted) }
        } else {
            TextButton(onClick = { mode.value = 0 }) { Text("Zurück zur Anmeldung", color = Mel.accent) }
        }
    }
}

@Composable
private fun TwoFaStep(p: TwoFaPending, busy: MutableState<Boolean>, scope: CoroutineScope) {
    val code = remember { mutableStateOf("") }
    val remember30 = remember { mutableStateOf(false) }
    Text("Bestätigungscode", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Color.White)
    Text(
        if (p.method == "whatsapp") I18n.tf("Code per WhatsApp an {0} gesendet.", p.sentTo)
        else I18n.tf("Code per E-Mail an {0} gesendet.", p.sentTo),
        fontSize = 14.sp, color = Mel.muted,
    )
    Field("6-stelliger Code", code, KeyboardType.NumberPassword)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = remember30.value, onCheckedChange = { remember30.value = it })
        Text("Dieses Gerät 30 Tage merken", fontSize = 14.sp, color = Color.White)
    }
    Button(
        onClick = { busy.value = true; scope.launch { twoFaStepAction(code, remember30, busy) } },
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = Mel.accent, contentColor = Mel.bg),
    ) {
        Text("Bestätigen", fontWeight = FontWeight.Bold)
    }
    Row {
        TextButton(onClick = { scope.launch { twoFaResendPlain() } }) { Text("Neuen Code senden", color = Mel.accent) }
        TextButton(onClick = { scope.launch { twoFaResendByMail() } }) { Text("Per E-Mail senden", color = Mel.accent) }
    }
    TextButton(onClick = { AuthRepo.cancel2fa() }) { Text("Abbrechen", color = Mel.muted) }
}

@Composable
private fun Field(label: String, state: MutableState<String>, type: KeyboardType = KeyboardType.Text, secret: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}
