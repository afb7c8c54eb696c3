/*
 * Checks that OgzCodec.expand restores exactly what compress packed, that ordinary German text
 * shrinks, and that compress and expand answer null, not throwing, for input they cannot handle.
 */
package ch.offgrid.android.link.codec

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OgzCodecTest {
    @Test fun compressAndExpandRoundTrip() {
        for (text in listOf(
            "Hallo Anna, wir treffen uns morgen um 8 Uhr bei der Hütte. Bring Wasser mit!",
            "Über Ärger & Öl: ÄÖÜ äöü ß – 😀 {json} \\ \$ \"q\" \n\tTAB",
        )) {
            val utf8 = text.toByteArray()
            // Capacity 160 is given explicitly. The texts cover umlauts, an emoji, JSON and escape
            // characters, a newline and a tab.
            val packed = OgzCodec.compress(utf8, 160)!!
            assertArrayEquals(utf8, OgzCodec.expand(packed))
        }
        val german = "Wir sind gut angekommen und warten jetzt bei der Hütte auf euch, bis später!"
        // This call uses the default capacity, and the packed form must be strictly shorter than
        // the UTF-8 bytes.
        assertTrue(OgzCodec.compress(german.toByteArray())!!.size < german.toByteArray().size)
    }

    @Test fun limitsAndInvalidInput() {
        assertNull(OgzCodec.compress(ByteArray(0)))
        // 161 bytes are refused with the default capacity.
        assertNull(OgzCodec.compress(ByteArray(161) { 'a'.code.toByte() }))
        // 100 bytes of 0x01 do not fit into 83 bytes, so compress gives null instead of a cut-off
        // result.
        assertNull(OgzCodec.compress(ByteArray(100) { 0x01 }, capacity = 83))
        assertNull(OgzCodec.expand(ByteArray(0)))
        // A ⟨CAP⟩ codeword followed only by padding, and a full byte of zero bits, are rejected.
        val cap = OgzTables.CODE[1] shl (8 - OgzTables.CODE_LENGTH[1]) or ((1 shl (8 - OgzTables.CODE_LENGTH[1])) - 1)
        assertNull(OgzCodec.expand(byteArrayOf(cap.toByte())))
        // Two zero bytes decode to nothing valid, so expand returns null.
        assertNull(OgzCodec.expand(ByteArray(2)))
    }
}
