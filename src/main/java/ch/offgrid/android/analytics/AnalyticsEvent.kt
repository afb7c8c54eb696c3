package ch.offgrid.android.analytics

/**
 * The ONLY events the app can send. A closed, typed set: no free-form event names or arbitrary
 * properties can be logged, so nothing touching content (message text, contact names/keys, keys)
 * can leak into analytics by construction.
 */
sealed interface AnalyticsEvent {
    /** The PostHog event name. Stable snake_case identifier; part of the data contract. */
    val name: String

    /** The onboarding/pairing flow was started. */
    data object PairingStarted : AnalyticsEvent {
        /**
         * Analytics sends this value verbatim as the event name, so renaming it starts a new event
         * series.
         */
        override val name = "pairing_started"
    }

    /** The pairing flow completed. */
    data object PairingCompleted : AnalyticsEvent {
        override val name = "pairing_completed"
    }

    /** A screen became visible, reported by its route pattern. */
    data class ScreenViewed(val screen: Screen) : AnalyticsEvent {
        /**
         * The name is the same for every screen; the screen itself is sent as the screen property.
         */
        override val name = "screen_viewed"
    }

    /** A message was sent; carries no message content. */
    data object MessageSent : AnalyticsEvent {
        override val name = "message_sent"
    }

    /** The app was opened; no identifying detail. */
    data object AppOpened : AnalyticsEvent {
        override val name = "app_opened"
    }
}
