package ch.offgrid.android.link

import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.JsonObject

/** Maximum length of one framed line, in bytes. */
const val MAX_LINE_BYTES = 2048

/**
 * Incremental newline-delimited framer for the USB byte stream. The stream interleaves JSON lines with
 * plaintext noise lines, so lines are classified by whether they start (after optional whitespace) with `{`.
 * Bytes are buffered and decoded as UTF-8 only at emit, so a multi-byte codepoint split across a chunk edge
 * survives.
 */
class LineFramer(
    private val maxLineBytes: Int = MAX_LINE_BYTES,
    dropFirstPartialLine: Boolean = true,
) {
    private val buffer = ByteArrayOutputStream()
    private var overflowed = false
    /**
     * True until the first LF, because the bytes before it may be the tail of a line already in
     * progress.
     */
    private var firstLine = dropFirstPartialLine

    fun feed(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset): List<FramedLine> {
        val out = mutableListOf<FramedLine>()
        val end = offset + length
        for (i in offset until end) {
            val b = bytes[i]
            when {
                b == LF -> {
                    when {
                        // An over-long first line is dropped silently; later ones yield a single
                        // TooLong at their terminator.
                        overflowed -> { overflowed = false; if (!firstLine) out.add(FramedLine.TooLong) }
                        firstLine -> emitIfCompleteObject(out)
                        else -> emit(out)
                    }
                    firstLine = false
                    // Cleared after every terminator, so the buffer only ever holds the current
                    // line.
                    buffer.reset()
                }
                overflowed -> Unit // discard the rest of an over-long line until its terminator
                else -> {
                    buffer.write(b.toInt())
                    // Content is capped at maxLineBytes - 1 so that it plus its LF fits: with
                    // 2048, the 2048th byte before an LF overflows. A trailing CR counts toward
                    // the cap.
                    if (buffer.size() > maxLineBytes - 1) { overflowed = true; buffer.reset() }
                }
            }
        }
        return out
    }

    /** The first line may start mid-stream; emit it only when it is a complete JSON object. */
    private fun emitIfCompleteObject(out: MutableList<FramedLine>) {
        val emitted = mutableListOf<FramedLine>()
        emit(emitted)
        // A first line that is Noise, empty, or not a parseable JSON object is dropped.
        val line = emitted.singleOrNull() as? FramedLine.Json ?: return
        val complete = runCatching { LinkCodec.json.parseToJsonElement(line.text) is JsonObject }.getOrDefault(false)
        if (complete) out.add(line)
    }

    private fun emit(out: MutableList<FramedLine>) {
        var bytes = buffer.toByteArray()
        // Only one trailing CR is removed, and a bare "\r" line then yields nothing.
        if (bytes.isNotEmpty() && bytes.last() == CR) bytes = bytes.copyOf(bytes.size - 1) // tolerate a CR
        if (bytes.isEmpty()) return
        val text = String(bytes, Charsets.UTF_8)
        out.add(if (text.trimStart().startsWith("{")) FramedLine.Json(text) else FramedLine.Noise(text))
    }

    private companion object {
        const val LF = '\n'.code.toByte()
        const val CR = '\r'.code.toByte()
    }
}
