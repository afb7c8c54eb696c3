package ch.offgrid.android.link.sim

/**
 * A command that cannot be applied, with an error [code] and, when there is one, the
 * offending [field].
 */
class CommandError(
    val code: String,
    message: String,
    val field: String? = null,
) : Exception(message)
