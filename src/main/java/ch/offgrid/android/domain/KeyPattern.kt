package ch.offgrid.android.domain

import ch.offgrid.android.crypto.OgCrypto

/**
 * A 5x5 bitmap: 3 source bits per row plus 2 mirrored cells
 * (left columns mirrored to the right), with a horizontal bar at the centre
 * when fewer than 5 cells are set.
 */
object KeyPattern {

    /** The pattern for [seed]: the SHA-256 of its UTF-8 bytes. */
    fun fromSeed(seed: String): BooleanArray =
        fromBytes(OgCrypto.sha256(seed.toByteArray(Charsets.UTF_8)))

    /**
     * 3 bits per row fill the left three cells; the right two mirror
     * columns 1 and 0. So each row consumes 3 of the first 15 bytes, top row
     * first, and only the lowest bit of each source byte counts.
     */
    fun fromBytes(bytes: ByteArray): BooleanArray {
        val cells = BooleanArray(25)
        for (row in 0 until 5) {
            for (col in 0 until 3) {
                // Reads bytes 0 to 14, so an array shorter than 15 bytes throws; SHA-256 gives 32.
                val on = (bytes[row * 3 + col].toInt() and 0x01) == 1
                cells[row * 5 + col] = on
                // At col 2 this is the centre column itself, so each row stays symmetric.
                cells[row * 5 + (4 - col)] = on
            }
        }
        // Example: one set source bit in column 0 lights 2 cells, so the bar is added.
        if (cells.count { it } < 5) {
            // Cells 11 to 13 are row 2, columns 1 to 3.
            cells[11] = true
            cells[12] = true
            cells[13] = true
        }
        return cells
    }

    /** The pattern seed for a contact: the digits of its fingerprint. */
    fun contactSeed(fingerprint: String): String =
        "og-pattern:" + fingerprint.filter { it.isDigit() }
}
