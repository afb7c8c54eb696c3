package ch.offgrid.android.domain

import ch.offgrid.android.link.Link
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

/** Beendet eine vorige Sitzung und wartet darauf, dann startet eine neue. */
internal suspend fun connectAfter(previous: Job?, manager: AntennaManager, link: Link) {
    // Joining first makes sure the previous session has fully ended before runSession. A null job
    // skips this.
    previous?.cancelAndJoin()
    manager.runSession(link)
}
