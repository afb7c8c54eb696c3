package ch.offgrid.android.link.codec

import java.util.Arrays

/**
 * The OGZ codec: a Huffman coder over the code table in [OgzTables].
 *
 * A capital A–Z, Ä, Ö or Ü that starts a symbol is not stored as a symbol of its own:
 * `compress` emits a ⟨CAP⟩ symbol followed by the symbol spelling the lowercase form.
 */
object OgzCodec {

    // ── Compression ──────────────────────────────────────────────────

    /** The symbol does not match at this position in the input. */
    private const val NO_MATCH = 0

    /**
     * The symbol matches once the input's leading capital (A–Z, Ä, Ö or Ü) is lowered; it must
     * be preceded by a ⟨CAP⟩ symbol.
     */
    private const val CAP_MATCH = 2

    /** The symbol's bytes match the input exactly. */
    private const val PLAIN_MATCH = 1

    /** Number of bytes spelled by symbol [s]. */
    private fun symbolLength(s: Int): Int =
        OgzTables.SYMBOL_OFFSET[s + 1] - OgzTables.SYMBOL_OFFSET[s]

    /**
     * Whether `symbolBytes[offset..offset+length)` equals `input[at..at+length)` from the
     * given inner start.
     */
    private fun equalFrom(input: ByteArray, at: Int, offset: Int, start: Int, length: Int): Boolean {
        for (f in start until length) {
            if (input[at + f] != OgzTables.SYMBOL_BYTES[offset + f]) return false
        }
        return true
    }

    /**
     * How `symbolId`'s bytes match the input at offset `at`: [PLAIN_MATCH] for an exact match,
     * [CAP_MATCH] when the input starts with a capital whose lowercase form the symbol spells,
     * otherwise [NO_MATCH].
     */
    private fun match(symbolId: Int, input: ByteArray, at: Int): Int {
        val length = symbolLength(symbolId)
        // Also keeps every equalFrom index inside the input. Zero-length symbols never match, so
        // the DP always advances.
        if (length == 0 || length > input.size - at) return NO_MATCH
        val offset = OgzTables.SYMBOL_OFFSET[symbolId]
        if (equalFrom(input, at, offset, 0, length)) return PLAIN_MATCH
        val lead = input[at].toInt() and 0xFF
        val symbolLead = OgzTables.SYMBOL_BYTES[offset].toInt() and 0xFF
        if (lead in 0x41..0x5A) { // A–Z, single-byte
            // ASCII lowercase is the capital plus 0x20, so 'A' (0x41) needs a symbol starting 'a'
            // (0x61). Byte 0 has just been compared, so the check resumes at byte 1.
            return if (symbolLead == lead + 0x20 && equalFrom(input, at, offset, 1, length)) {
                CAP_MATCH
            } else NO_MATCH
        }
        // length >= 2 together with the bound above guarantees input[at + 1] exists.
        if (length >= 2 && lead == 0xC3) { // Ä Ö Ü, two-byte
            val next = input[at + 1].toInt() and 0xFF
            if (next != 0x84 && next != 0x96 && next != 0x9C) return NO_MATCH // not Ä Ö Ü
            val expected = OgzTables.SYMBOL_BYTES[offset + 1].toInt() and 0xFF
            // Lowercase ä ö ü are the capitals' second byte plus 0x20 (84→A4, 96→B6, 9C→BC), with
            // the shared C3 lead.
            return if (symbolLead == 0xC3 && expected == next + 0x20 && equalFrom(input, at, offset, 2, length)) CAP_MATCH else NO_MATCH
        }
        return NO_MATCH
    }

    /**
     * Compress UTF-8 to OGZ bytes.
     *
     * Optimal **dynamic programming** over the input: `cost[i]` is the fewest payload bits to
     * encode `bytes[i..]`, and each matching symbol, RAW byte, and capital-shift edge relaxes
     * it.
     *
     * The returned array is padded to a byte boundary with `1` bits. Returns `null` when the
     * message is empty, longer than 160 bytes, or exceeds [capacity] bytes.
     *
     * @param utf8     the UTF-8 message bytes
     * @param capacity the payload byte budget
     */
    fun compress(utf8: ByteArray, capacity: Int = 83): ByteArray? {
        val length = utf8.size
        if (length == 0 || length > 160) return null
        val codeLength = OgzTables.CODE_LENGTH
        val inf = Int.MAX_VALUE
        // Backward DP over input positions.
        val cost = IntArray(length + 1)
        val bestSymbol = IntArray(length)
        val bestLength = IntArray(length)
        val bestCap = BooleanArray(length)
        // Walking backwards means cost[i + n] is already final when position i reads it.
        // cost[length] stays 0 as the base case.
        for (i in length - 1 downTo 0) {
            var best = inf
            var symbol = 0
            var consumed = 0
            var cap = false
            for (id in 2 until 505) { // symbols 0 and 1 are ⟨RAW⟩ and ⟨CAP⟩
                val kind = match(id, utf8, i)
                if (kind == NO_MATCH) continue
                // A capital match pays for the ⟨CAP⟩ codeword as well as the symbol's own
                // codeword.
                val symbolBits = codeLength[id] + (if (kind == CAP_MATCH) codeLength[1] else 0)
                val edge = symbolBits + cost[i + symbolLength(id)]
                // On equal bit cost the longer symbol wins, so fewer symbols are emitted for the
                // same payload size.
                if (edge < best || (edge == best && symbolLength(id) > consumed)) {
                    best = edge
                    symbol = id
                    consumed = symbolLength(id)
                    cap = kind == CAP_MATCH
                }
            }
            // RAW: emit one byte verbatim under the ⟨RAW⟩ marker (symbol 0).
            val raw = codeLength[0] + 8 + cost[i + 1]
            // RAW replaces a symbol only when strictly cheaper, so a matching symbol wins a tie.
            if (raw < best) {
                best = raw
                symbol = 0
                consumed = 1
                // A literal never carries ⟨CAP⟩, because expand rejects a literal after ⟨CAP⟩.
                cap = false
            }
            cost[i] = best
            bestSymbol[i] = symbol
            bestLength[i] = consumed
            bestCap[i] = cap
        }
        // Rounds bits up to whole bytes: 13 bits give 2 bytes.
        val payload = (cost[0] + 7) / 8
        if (payload > capacity) return null
        // Forward reconstruction: emit each chosen symbol, literal, and ⟨CAP⟩, and
        // pad the final partial byte with 1 bits.
        val output = ByteArray(payload)
        var bitPos = 0
        var i = 0
        while (i < length) {
            val id = bestSymbol[i]
            if (bestCap[i]) bitPos = writeBits(output, bitPos, OgzTables.CODE[1], codeLength[1])
            bitPos = writeBits(output, bitPos, OgzTables.CODE[id], codeLength[id])
            if (id == 0) bitPos = writeBits(output, bitPos, utf8[i].toInt() and 0xFF, 8)
            i += bestLength[i]
        }
        // Padding stops at the byte boundary, so at most 7 one bits are added; expand accepts
        // exactly that.
        while (bitPos and 7 != 0) bitPos = writeBits(output, bitPos, 1, 1)
        return output
    }

    /** Append `width` bits of `value`, MSB-first, starting at `bitPos`. Returns the new end. */
    private fun writeBits(output: ByteArray, bitPos: Int, value: Int, width: Int): Int {
        var position = bitPos
        for (b in width - 1 downTo 0) {
            // Only 1 bits are ORed in; 0 bits rely on the fresh array being all zeros. Position 10
            // sets mask 0x20 in byte 1.
            if ((value ushr b) and 1 == 1) output[position ushr 3] = (output[position ushr 3].toInt() or (0x80 ushr (position and 7))).toByte()
            position++
        }
        return position
    }

    // ── Expansion ────────────────────────────────────────────────────

    /**
     * Expand OGZ bytes back to UTF-8 text via the canonical decoder: a first-code table
     * walk. Symbol texts are stored lowercase, but a ⟨CAP⟩ symbol means "the next symbol
     * starts uppercase" and applies to exactly one subsequent symbol.
     *
     * Returns the UTF-8 bytes, or `null` for input the decoder must reject: empty bytes, an
     * invalid bit prefix, output beyond 160 bytes, a truncated literal, a literal or a doubled
     * ⟨CAP⟩ after ⟨CAP⟩, a ⟨CAP⟩ at end of input, or trailing bits other than up to 7 one bits.
     * A capital symbol must start with a–z, or with `ä` (`C3A4`), `ö` (`C3B6`) or `ü` (`C3BC`).
     */
    fun expand(encoded: ByteArray): ByteArray? {
        if (encoded.isEmpty()) return null
        val totalBits = encoded.size * 8
        // Mirrors the 160-byte input limit of compress; every write below checks against it.
        val output = ByteArray(160)
        var outLen = 0
        var pos = 0
        var capPending = false
        while (true) {
            // Walk the code until a complete codeword — or 15 bits without one.
            var code = 0
            var first = 0
            var index = 0
            var length = 1
            var onlyOnes = true
            var symbol = -1
            while (length < 16) {
                if (pos >= totalBits) {
                    // Input ended: valid at a codeword boundary or after at most 7 padding ones,
                    // with no ⟨CAP⟩ pending.
                    return if ((length == 1 || onlyOnes && length - 1 <= 7) && !capPending) {
                        Arrays.copyOf(output, outLen)
                    } else null
                }
                val bit = expandBitAt(encoded, pos++)
                if (bit == 0) onlyOnes = false
                code = code or bit
                val count = OgzTables.LENGTH_COUNT[length]
                // Canonical codes of one length are consecutive from first, so a code within count
                // of it selects that length's symbols in sorted order.
                if (code - first < count) {
                    symbol = OgzTables.SORTED_SYMBOLS[index + (code - first)]
                    break
                }
                index += count
                // The next length's first code follows this length's last code, shifted left by
                // one bit.
                first = (first + count) shl 1
                code = code shl 1
                length++
            }
            if (symbol < 0) return null // 15 bits spell no symbol
            if (symbol == 0) {
                // RAW exits the Huffman layer: the following 8 bits are one literal byte.
                if (capPending || totalBits - pos < 8) return null
                if (outLen + 1 > output.size) return null
                var literal = 0
                repeat(8) {
                    literal = (literal shl 1) or expandBitAt(encoded, pos)
                    pos++
                }
                output[outLen++] = literal.toByte()
                continue
            }
            if (symbol == 1) {
                // ⟨CAP⟩ may not double up: it applies to exactly one subsequent
                // symbol.
                if (capPending) return null
                capPending = true
                continue
            }
            // A stored symbol is lowercase. A pending ⟨CAP⟩ makes the next symbol's
            // initial uppercase; it is applied once, then cleared.
            val len = symbolLength(symbol)
            if (outLen + len > output.size) return null // would exceed the 160-byte decode bound
            System.arraycopy(OgzTables.SYMBOL_BYTES, OgzTables.SYMBOL_OFFSET[symbol], output, outLen, len)
            if (capPending) {
                val lead = output[outLen].toInt() and 0xFF
                if (lead in 0x61..0x7A) {
                    output[outLen] = (lead - 0x20).toByte() // a–z → A–Z
                } else {
                    // A one-byte symbol gets -1, so it fails the ä ö ü check and is rejected.
                    val second = if (len >= 2) output[outLen + 1].toInt() and 0xFF else -1
                    if (lead == 0xC3 && (second == 0xA4 || second == 0xB6 || second == 0xBC)) {
                        output[outLen + 1] = (second - 0x20).toByte() // C3A4/B6/BC → C384/96/9C
                    } else {
                        return null // no uppercase form for this symbol
                    }
                }
                // Cleared so the ⟨CAP⟩ affects exactly one symbol.
                capPending = false
            }
            outLen += len
        }
    }

    /**
     * One payload bit of [bytes], MSB-first: bit 0 is the most-significant bit of the first
     * byte, matching [writeBits].
     */
    private fun expandBitAt(bytes: ByteArray, bit: Int): Int =
        bytes[bit ushr 3].toInt().ushr(7 - (bit and 7)) and 1
}
