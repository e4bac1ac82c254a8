package de.lornerex.melodia.ui

import de.lornerex.melodia.data.AuthRepo

/** resend the 2fa code by e-mail (viaMail on). */
internal suspend fun twoFaResendByMail() {
    // Passes viaMail = true; otherwise identical to the plain resend.
    AuthRepo.resend2fa(true)
}
