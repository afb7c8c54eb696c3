package ch.offgrid.android.ui.screens

/** Welche Voraussetzung fehlt, damit ein Scan überhaupt beginnen kann. */
enum class CameraProblem {
    /**
     * No camera present, so asking for permission cannot help.
     */
    NO_CAMERA,
    DENIED,
}
