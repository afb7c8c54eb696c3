/*
 * Checks how LineFramer cuts raw bytes into lines and sorts each into Json, Noise or TooLong,
 * using one framer per case so that partial lines carry over between feed calls. The cases cover
 * stripping the terminator, a limit that counts the newline, dropping the first line when asked,
 * and a UTF-8 character split across two chunks.
 */
package ch.offgrid.android.link

import org.junit.Assert.assertEquals
import org.junit.Test

class LineFramerTest {
    /**
     * Feeds every chunk in order to the same framer and joins what each feed call returns. By
     * default the first line is kept, so only the third test sees it dropped.
     */
    private fun lines(vararg chunks: String, framer: LineFramer = LineFramer(dropFirstPartialLine = false)) =
        chunks.flatMap { framer.feed(it.toByteArray()) }

    /**
     * The lone "\r\n" gives an empty line, which yields no entry at all. Only one CR is removed
     * before the newline, so "x\r\r\n" keeps one. A leading space still makes a Json line.
     */
    @Test fun classifiesJsonAndNoiseAndStripsOneCr() {
        assertEquals(
            listOf(FramedLine.Json(" {\"ok\":true}"), FramedLine.Noise("boot v1.2"), FramedLine.Noise("x\r")),
            lines(" {\"ok\":true}\r\n", "boot v1.2\n", "\r\n", "x\r\r\n"),
        )
    }

    @Test fun lineLimitCountsTheTerminator() {
        // One brace plus 2046 letters plus the newline is 2048 bytes, exactly at the limit.
        // tooLong is one byte more.
        val fits = "{" + "a".repeat(2046)
        val tooLong = "{" + "a".repeat(2047)
        // The TooLong line does not disturb framing: the next line "{}" still comes out as Json.
        assertEquals(listOf(FramedLine.Json(fits), FramedLine.TooLong, FramedLine.Json("{}")), lines("$fits\n", "$tooLong\n", "{}\n"))
    }

    @Test fun firstPartialLineIsDroppedUnlessACompleteObject() {
        assertEquals(listOf(FramedLine.Noise("next")), lines("tail\"}\n", "next\n", framer = LineFramer()))
        assertEquals(listOf(FramedLine.Json("{\"a\":1}")), lines("{\"a\":1}\n", framer = LineFramer()))
        // An over-long first line is dropped without a TooLong.
        assertEquals(emptyList<FramedLine>(), lines("x".repeat(3000) + "\n", framer = LineFramer()))
    }

    @Test fun multiByteCharacterSplitAcrossChunks() {
        val bytes = "{\"t\":\"ä\"}\n".toByteArray()
        val framer = LineFramer(dropFirstPartialLine = false)
        // Cuts right after the lead byte 0xC3 of "ä", so the first feed ends in the middle of a
        // character and the framer must keep the bytes until the second feed.
        val cut = bytes.indexOf(0xC3.toByte()) + 1
        val out = framer.feed(bytes, 0, cut) + framer.feed(bytes, cut)
        assertEquals(listOf(FramedLine.Json("{\"t\":\"ä\"}")), out)
    }
}
