package ch.offgrid.android.crypto

/**
 * Purpose-separated wrap variant: distinct labels give one AES-GCM key per
 * purpose from the same shared key, so a reset wrap never unwraps as a
 * normal unlock payload.
 */
enum class WrapPurpose(text: String) {
    UNLOCK("og-unlock-wrap-v1"),
    RESET("og-reset-wrap-v1"),
    ;

    /**
     * Both sides must derive identical bytes; editing a label changes every derived key.
     */
    val label: ByteArray = text.toByteArray(Charsets.US_ASCII)
}
