package ch.offgrid.android.link.sim

import ch.offgrid.android.link.str
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SimulatedHeltec(
  private val clock: () -> Long,
  private val timing: SimTiming,
  private val labRadio: Boolean,
  flash: SimFlash,
) {

  // --- State ---
  private lateinit var state: String
  private var flash = flash
  private val pending = LinkedHashMap<Int, SimPending>()
  private val lock = Any()

  private var rxPackets = 0
  private var txPackets = 0
  private var acksReceived = 0
  private var resends = 0

  private suspend fun deliver(p: SimPending, acked: Boolean, send: JsonObject) {
    delay(timing.firstTxMs)
    val stillAlive = synchronized(lock) { progress(p, "sent") }
    if (!stillAlive) return

    if (p.type == "group_sync") delay(timing.groupSyncMs)

    if (acked) {
      // The range is inclusive: with retries = 2 there are three attempts.
      for (attempt in 0..timing.retries) {
        if (attempt > 0) {
          val advanced = synchronized(lock) {
            p.retry = attempt
            progress(p, "retrying")
          }
          if (!advanced) return
        }
        delay(if (attempt == 0) timing.ackWaitMs else timing.retryMs)
        if (tryDeliver(p, send)) return
      }
    } else {
      val peer = synchronized(lock) {
        finish(p, "sent", null)
        peerFor(p.to)
      }
      if (peer != null && reachable(peer)) reactTo(peer, p.to, send, p.type)
      return
    }

    if (!labRadio) {
      synchronized(lock) { finish(p, "failed", "timeout") }
      return
    }
    val parked = synchronized(lock) { progress(p, "waiting", "no_ack") }
    if (!parked) return

    while (true) {
      // The park deadline runs from createdAt, not from when parking began, so time spent on
      // retries shortens it.
      val remaining = p.createdAt + timing.parkMs - clock()
      if (remaining <= 0) {
        synchronized(lock) { finish(p, "failed", "timeout") }
        return
      }
      // The last wait is cut to what remains, so the timeout lands on the deadline.
      val stepWait = minOf(timing.resendMs, remaining)
      // Wait out one resend interval before the next attempt.
      withTimeoutOrNull(stepWait) {
        awaitCancellation()
      }
      synchronized(lock) {
        // Count a resend only while this exact object is still the pending entry for its ref; one
        // that was finished or replaced stops adding to the counters.
        if (pending[p.ref] === p) {
          txPackets += 1
          resends += 1
        }
      }
      if (tryDeliver(p, send)) return
    }
  }

  private suspend fun tryDeliver(p: SimPending, send: JsonObject): Boolean {
    val peer = synchronized(lock) {
      val current = peerFor(p.to)
      if (pending[p.ref] !== p || current == null || !reachable(current) ||
        !current.scansBack || state != "unlocked"
      ) {
        return false
      }
      acksReceived += 1
      rxPackets += 1
      finish(p, "delivered", null) {
        put("hops", 0)
        // Floored at 1 ms, so a reply on the same clock reading reports an rtt of 1.
        put("rtt_ms", (clock() - p.createdAt).coerceAtLeast(1L))
      }
      activate(p.to, current)
      current
    }
    // Called outside the lock because reactTo suspends on delay.
    reactTo(peer, p.to, send, p.type)
    return true
  }

  private suspend fun reactTo(peer: VirtualPeer, fromId: Int, send: JsonObject, toType: String) {
    when {
      toType == "geo" && peer.lat != null && peer.lon != null -> {
        delay(2500)
        synchronized(lock) {
          incoming(peer, fromId, buildJsonObject {
            put("type", "geo"); put("lat", peer.lat); put("lon", peer.lon)
            put("alt_m", JsonNull); put("age_s", 10)
          })
        }
      }
      toType == "text" && peer.replies.isNotEmpty() &&
        (str(send, "text")?.contains('?') == true) -> {
        delay(3000)
        synchronized(lock) {
          val contact = flash.contacts.firstOrNull { it.contactId == fromId } ?: return
          // A null counter counts as 0; a counter of 5 with three replies picks index 2.
          val text = peer.replies[(contact.rxHighestCtr ?: 0) % peer.replies.size]
          incoming(peer, fromId, buildJsonObject { put("type", "text"); put("text", text) })
        }
      }
    }
  }

}
