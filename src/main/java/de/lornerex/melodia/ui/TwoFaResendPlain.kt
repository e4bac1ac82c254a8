package de.lornerex.melodia.ui

import de.lornerex.melodia.data.AuthRepo

/** resend the 2fa code (flag off). */
internal suspend fun twoFaResendPlain() {
    // Passes false, so this resend never carries the remember flag.
    AuthRepo.resend2fa(false)
}
