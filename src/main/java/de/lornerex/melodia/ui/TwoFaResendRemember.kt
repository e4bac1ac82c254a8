package de.lornerex.melodia.ui

import de.lornerex.melodia.data.AuthRepo

/** resend the 2fa code (flag on). */
internal suspend fun twoFaResendRemember() {
    // Passes true; otherwise identical to the plain resend.
    AuthRepo.resend2fa(true)
}
