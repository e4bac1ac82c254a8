package de.lornerex.melodia.ui

import de.lornerex.melodia.data.AuthRepo

/** resend the 2fa code the usual way (viaMail off). */
internal suspend fun twoFaResendPlain() {
    // Passes viaMail = false.
    AuthRepo.resend2fa(false)
}
