package ch.offgrid.android.domain

import ch.offgrid.android.link.LinkClient
import ch.offgrid.android.link.LinkClosedException
import ch.offgrid.android.link.LinkCommandException
import ch.offgrid.android.link.LinkTimeoutException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

// This part of the AntennaManager class covers the set-up path that waits for the antenna
// to become ready and that runs the link set-up after a reset, with its error handling.
// The members below are declared elsewhere in the class and are used here:
//
// suspend fun bringUp(c: LinkClient, hello: JsonObject)
// fun fail(e: AntennaError, s: String? = null, l: Long? = null)
// suspend fun failUnlock(c: LinkClient, e: UnlockFailure)
// suspend fun helloWithRetry(c: LinkClient): JsonObject
class AntennaManager(
    private val scope: CoroutineScope,
) {
    val state: StateFlow<AntennaState>

    private var client: LinkClient? = null
    // Boot signal of a pending reset; cleared once the set-up after the reset runs.
    @Volatile private var resetBoot: CompletableDeferred<Unit>? = null

    /**
     * Suspend until the antenna is set up (Ready) or the wait times out.
     * Returns true only when Ready within the timeout.
     */
    suspend fun awaitSetUp(): Boolean {
        val reached = withTimeoutOrNull(40_000L) {
            // StateFlow replays its current value, so this returns at once if already Ready.
            state.first { it.phase == AntennaPhase.READY }
        }
        // A timeout yields null, which is not equal to READY and so gives false.
        return reached?.phase == AntennaPhase.READY
    }

    /** Run a set-up after a reset: wait (bounded) for the device to boot, then say hello
     * and bring the link up. */
    private suspend fun setUpAfterReset(c: LinkClient, boot: CompletableDeferred<Unit>) {
        try {
            // Wait for the boot signal; go on after the timeout either way.
            withTimeoutOrNull(15_000L) {
                boot.await()
            }
            // Cleared once the boot wait ends, whether signalled or timed out, before the hello
            // starts.
            resetBoot = null
            val hello = helloWithRetry(c)
            bringUp(c, hello)
        } catch (e: UnlockFailure) {
            // Only these four failure types are mapped to errors; any other exception, including
            // cancellation, propagates after the finally block.
            failUnlock(c, e)
        } catch (e: LinkTimeoutException) {
            fail(AntennaError.NO_INFO)
        } catch (e: LinkClosedException) {
            fail(AntennaError.LOST)
        } catch (e: LinkCommandException) {
            fail(AntennaError.REJECTED, e.error.code)
        } finally {
            // Repeated here so the field is also cleared when the boot wait itself throws, such as
            // on cancellation.
            resetBoot = null
        }
    }
}
