package ch.offgrid.android.domain

import ch.offgrid.android.link.codec.OgzCodec

/**
 * Nachrichtengrenzen: Bytezählung, Prüfung gegen die Antenne und Aufteilung zu langer Texte.
 */
object MessageLimits {

    /** Standard-Obergrenze für Text in UTF-8-Bytes. */
    const val DEFAULT_MAX_TEXT_BYTES = 83

    /** Höchstzahl der Teile einer aufgeteilten Nachricht. */
    const val MAX_PARTS = 4

    /** Codec-Kennungen einer Nachricht am Funk. */
    const val CODEC_RAW = "raw"
    const val CODEC_OGZ1 = "ogz1"

    /** Höchstzahl Mitglieder einer Gruppe. */
    const val MAX_GROUP_MEMBERS = 8

    /** Höchstlänge eines Gruppennamens in UTF-8-Bytes. */
    const val MAX_NAME_BYTES = 24


    /**
     * This counts encoded bytes, not characters: "ä" counts 2 and an emoji counts 4.
     */
    fun utf8Bytes(text: String): Int = text.toByteArray(Charsets.UTF_8).size

    /**
     * Prüft gegen eine rohe Byte-Obergrenze.
     */
    fun canSend(text: String, maxBytes: Int): Boolean =
        text.isNotBlank() && utf8Bytes(text) <= maxBytes

    /**
     * Wieviele Bytes der Text am Funk belegt.
     *
     * Mit [CODEC_OGZ1] wird ein Text über [DEFAULT_MAX_TEXT_BYTES], der die Eingabegrenze
     * [maxInputBytes] nicht überschreitet, komprimiert gezählt; gelingt die Kompression nicht,
     * oder in allen anderen Fällen, zählt die UTF-8-Länge.
     */
    fun onAirTextBytes(text: String, codec: String, maxInputBytes: Int): Int {
        val bytes = text.toByteArray(Charsets.UTF_8).size
        // Compression is tried only above the default limit and within the antenna's input limit.
        // A null result from compress falls back to the UTF-8 length.
        if (codec == CODEC_OGZ1 && bytes > DEFAULT_MAX_TEXT_BYTES && bytes <= maxInputBytes) {
            OgzCodec.compress(text.toByteArray(Charsets.UTF_8), DEFAULT_MAX_TEXT_BYTES)
                ?.let { return it.size }
        }
        return bytes
    }

    /** [canSend] gegen die tatsächlichen Grenzen einer verbundenen Antenne. */
    fun canSend(text: String, antenna: AntennaState): Boolean =
        text.isNotBlank() && onAirTextBytes(text, antenna.textCodec, antenna.maxTextInputBytes) <= antenna.maxTextBytes

    /**
     * Zerlegt den Text in Segmente der maximalen Länge.
     * Gibt eine leere Liste zurück, wenn der Text leer ist.
     */
    fun split(text: String, antenna: AntennaState): List<String> {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return emptyList()
        // Passt die ganze Nachricht, geht sie als ein Stück
        if (canSend(trimmed, antenna)) return listOf(trimmed)
        // The pieces are measured as raw UTF-8, so each one fits maxTextBytes without relying on
        // compression.
        return splitRaw(trimmed, antenna.maxTextBytes)
    }

    /**
     * Aufteilung nach UTF-8-Länge in Stücke von höchstens [maxBytes] Bytes.
     * Schneidet an Wortgrenzen, wenn vorhanden, sonst mitten im Wort.
     */
    fun splitRaw(text: String, maxBytes: Int): List<String> {
        val result = mutableListOf<String>()
        var remaining = text.trim()
        while (remaining.isNotEmpty()) {
            val cutAt = clampToBytes(remaining, maxBytes)
            val chunk = if (cutAt.length < remaining.length) {
                // Letzten Leerraum suchen
                val lastSpace = cutAt.indexOfLast { it.isWhitespace() }
                // The cut moves back to whitespace only if that whitespace lies in the back half,
                // otherwise the text is cut hard to avoid tiny pieces. With maxBytes 10, "hello
                // world foo" gives "hello" and "ab cdefghijklm" gives "ab cdefghi".
                if (lastSpace >= cutAt.length / 2) cutAt.substring(0, lastSpace) else cutAt
            } else {
                cutAt
            }
            result.add(chunk.trim())
            // This drops the untrimmed chunk's length and then any leading whitespace, so the
            // separating space ends up in neither piece.
            remaining = remaining.substring(chunk.length).trimStart()
        }
        return result
    }

    /** Gültiger Gruppenname = getrimmt nicht leer und ≤ [MAX_NAME_BYTES] UTF-8-Bytes. */
    fun isValidName(name: String): Boolean {
        val trimmed = name.trim()
        return trimmed.isNotEmpty() && utf8Bytes(trimmed) <= MAX_NAME_BYTES
    }

    /**
     * Kappt [text] auf höchstens [maxBytes] UTF-8-Bytes, ohne ein Multi-Byte-Zeichen
     * zu trennen. Behandelt Surrogat-Paare (4-Byte-Zeichen wie Emoji) korrekt,
     * damit "𝕳" (2 Kodiereinheiten) als ein einziges Zeichen gezählt wird.
     */
    fun clampToBytes(text: String, maxBytes: Int): String {
        // Fast path: the same string is returned when it already fits.
        if (utf8Bytes(text) <= maxBytes) return text
        val sb = StringBuilder()
        var bytes = 0
        var i = 0
        while (i < text.length) {
            // The loop steps by code point, so a surrogate pair is sized and copied whole, and it
            // stops at the first code point that would overflow. With maxBytes 4, "aé😀" gives
            // "aé": 1 + 2 bytes, and the emoji would need 4 more.
            val codePoint = Character.codePointAt(text, i)
            val charBytes = utf8Bytes(String(Character.toChars(codePoint)))
            if (bytes + charBytes > maxBytes) break
            sb.append(String(Character.toChars(codePoint)))
            bytes += charBytes
            i += Character.charCount(codePoint)
        }
        return sb.toString()
    }
}
