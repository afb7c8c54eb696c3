package ch.offgrid.android.link

/** A command was answered with `{ok:false}` — carries the structured error. */
class LinkCommandException(val cmd: String, val error: LinkError) :
    Exception("$cmd failed: ${error.code}")
