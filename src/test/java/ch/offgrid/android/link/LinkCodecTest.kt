/*
 * Exercises LinkCodec's size check on encoded requests, its rejection of malformed lines, the
 * defaults it fills in for partial errors and events, and the typed JSON accessors. The accessors
 * return null for a value of the wrong JSON type instead of converting it.
 */
package ch.offgrid.android.link

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class LinkCodecTest {
    @Test fun requestOverTheLineLimitIsRefused() {
        val args = { n: Int -> buildJsonObject { put("text", "a".repeat(n)) } }
        // The encoded size with an empty text is the fixed overhead. Adding 2048 minus the
        // overhead letters lands exactly on 2048 bytes, and one letter more must throw.
        val overhead = LinkCodec.encodeRequest(1, "x", args(0)).size
        assertEquals(2048, LinkCodec.encodeRequest(1, "x", args(2048 - overhead)).size)
        assertThrows(LineTooLongException::class.java) { LinkCodec.encodeRequest(1, "x", args(2049 - overhead)) }
    }

    @Test fun malformedLinesDecodeToNull() {
        // The cases are truncated JSON and a top-level array. Next are a response with no "ok", a
        // request whose id is a string, and a request with no cmd.
        assertNull(LinkCodec.decodeIncoming("{\"id\":1,"))
        assertNull(LinkCodec.decodeIncoming("[1,2]"))
        assertNull(LinkCodec.decodeIncoming("{\"id\":1,\"result\":{}}"))
        assertNull(LinkCodec.decodeRequest("{\"id\":\"7\",\"cmd\":\"sys.hello\"}"))
        assertNull(LinkCodec.decodeRequest("{\"id\":7}"))
    }

    @Test fun errorsAndEventsDecode() {
        // An error without a code gets E_INTERNAL, and its third field is null.
        val err = LinkCodec.decodeIncoming("{\"id\":3,\"ok\":false,\"error\":{\"message\":\"m\"}}") as Incoming.Response
        assertEquals(LinkError("E_INTERNAL", "m", null), err.error)
        // The stray "ok" is ignored. A quoted "t" becomes null, and non-object data becomes an
        // empty object.
        val evt = LinkCodec.decodeIncoming("{\"evt\":\"sec.state\",\"ok\":true,\"t\":\"5\",\"data\":3}") as Incoming.Event
        assertEquals(Incoming.Event("sec.state", null, buildJsonObject {}), evt)
    }

    @Test fun accessorsRefuseQuotedValuesAndTakeUnsigned32Bit() {
        val o = LinkCodec.json.parseToJsonElement(
            "{\"n\":\"5\",\"ref\":4294967295,\"b\":\"true\",\"rssi\":-71.5,\"nul\":null}",
        ) as kotlinx.serialization.json.JsonObject
        // "5" is a string, so int_ gives null. 4294967295 is 2^32−1 and still fits long_. dbm
        // turns -71.5 into -71, and str of a JSON null is null.
        assertNull(int_(o, "n"))
        assertEquals(4294967295L, o.long_("ref"))
        assertNull(bool(o, "b"))
        assertEquals(-71, dbm(o, "rssi"))
        assertNull(str(o, "nul"))
    }
}
