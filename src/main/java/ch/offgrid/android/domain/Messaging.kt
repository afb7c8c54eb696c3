package ch.offgrid.android.domain

/** Quick-reaction emoji. */
val REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")
