package ch.offgrid.android.link

/** One line out of [LineFramer]: a JSON line, a plaintext noise line, or an over-long line that was dropped. */
sealed interface FramedLine {
    data class Json(val text: String) : FramedLine
    data class Noise(val text: String) : FramedLine
    data object TooLong : FramedLine
}
