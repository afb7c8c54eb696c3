/*
 * Shows the antenna connection screen. It collects the antenna state and starts a connection on
 * entry if the antenna is disconnected or in error. It then maps phase, error, lock reason and
 * radio flags onto three step rows, notes and two footer buttons. A decorative hero draws fixed
 * rings and, while the antenna is being searched for or connected, a repeating ripple; a long
 * press on it opens the demo menu. Helpers turn activities, errors and lock reasons into German
 * texts, and a once-per-second countdown feeds the rate-limit message.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay

import ch.offgrid.android.R
import ch.offgrid.android.domain.AntennaActivity
import ch.offgrid.android.domain.AntennaError
import ch.offgrid.android.domain.AntennaPhase
import ch.offgrid.android.ui.LocalApp
import ch.offgrid.android.ui.components.ButtonVariant
import ch.offgrid.android.ui.components.Footer
import ch.offgrid.android.ui.components.OgButton
import ch.offgrid.android.ui.components.OgNote
import ch.offgrid.android.ui.components.Step
import ch.offgrid.android.ui.components.StepList
import ch.offgrid.android.ui.components.StepState
import ch.offgrid.android.ui.theme.LocalReducedMotion
import ch.offgrid.android.ui.components.Page
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType

/**
 * Calls onNext with true only when the stored onboarded setting is "true". While that setting is
 * still being read, the value is null, so "Weiter" passes false.
 */
@Composable
fun ConnectScreen(onNext: (Boolean) -> Unit) {
    val app = LocalApp.current
    val state by app.antenna.state.collectAsStateWithLifecycle()
    // Erster App-Start vs. Neu verbinden nach Trennen:
    // nur der erste Start ist "Schritt 1 von 2".
    val onboarded by produceState<Boolean?>(null) {
        // onboarded stays null until this read returns. The "SCHRITT 1 VON 2" label checks for
        // false explicitly, so it stays hidden until the answer is known.
        value = app.settings.get("onboarded") == "true"
    }

    // Keyed on Unit, so this runs once each time the screen enters composition and checks the
    // phase at that moment. SEARCHING, CONNECTING and the other phases are left alone, so a
    // running attempt is not started twice.
    LaunchedEffect(Unit) {
        if (state.phase == AntennaPhase.DISCONNECTED || state.phase == AntennaPhase.ERROR) {
            app.antenna.connect()
        }
    }

    // Der Fehlerblock kann lang sein, also bei einem Fehler ans Ende scrollen.
    val scrollState = rememberScrollState()
    // Keyed on the error value, so it runs again each time the error changes. It scrolls only when
    // an error is present, not when the error clears.
    LaunchedEffect(state.error) {
        if (state.error != null) scrollState.animateScrollTo(scrollState.maxValue)
    }

    val phase = state.phase
    // Funkmodul der Antenne kaputt (entsperrt, aber radio_running=false).
    val radioStuck = state.ready && state.radioRunning == false
    // Counts every phase after the USB device was seen. It marks step one as Done and reveals the
    // device label there.
    val connected = phase == AntennaPhase.DEVICE_FOUND || phase == AntennaPhase.CONNECTING ||
        phase == AntennaPhase.READY
    // Recomputed once a second while retryAt lies in the future; null when the state has no retry
    // time.
    val retryIn = rememberSecondsUntil(state.retryAt)
    var demoMenu by remember { mutableStateOf(false) }

    // The outer Box lets DemoMenu draw on top of the whole page, footer included.
    Box(Modifier.fillMaxSize()) {
    Page {
        // Der scrollbare Bereich nimmt alles, was frei bleibt; der Footer bleibt
        // darunter sichtbar.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(scrollState),
        ) {
            // The ripple runs for SEARCHING, DEVICE_FOUND and CONNECTING. READY, DISCONNECTED and
            // ERROR leave only the static rings.
            ConnectHero(
                pulse = phase == AntennaPhase.SEARCHING || phase == AntennaPhase.DEVICE_FOUND ||
                    phase == AntennaPhase.CONNECTING,
                onDebugLongPress = { demoMenu = true },
            )

            Column(
                Modifier.padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (onboarded == false) Text("SCHRITT 1 VON 2", style = OgType.section.copy(color = Og.accent))
                Text(
                    "Antenne anschliessen",
                    style = OgType.display,
                    modifier = Modifier.semantics { heading() },
                )
                Text(
                    "Verbinde die OffGrid-Antenne per USB-C mit deinem Handy. Danach schreibst du auch ohne Mobilnetz.",
                    style = OgType.body2.copy(fontSize = 16.sp),
                )
            }

            val steps = listOf(
                Step(
                    "USB-Gerät erkannt",
                    if (connected) StepState.Done else if (phase == AntennaPhase.SEARCHING) StepState.Active else StepState.Todo,
                    if (connected) state.deviceLabel else null,
                ),
                Step(
                    "Verbindung wird aufgebaut",
                    when (phase) {
                        AntennaPhase.READY -> StepState.Done
                        // DEVICE_FOUND counts as already connecting, so step two turns active as
                        // soon as the device is seen.
                        AntennaPhase.CONNECTING, AntennaPhase.DEVICE_FOUND -> StepState.Active
                        else -> StepState.Todo
                    },
                    state.activity?.text()
                        ?: if (phase == AntennaPhase.READY) state.deviceId else null,
                ),
                Step(
                    if (radioStuck) "Funkmodul nicht bereit" else "Funkmodul bereit",
                    if (phase == AntennaPhase.READY && !radioStuck) StepState.Done else StepState.Todo,
                    if (phase == AntennaPhase.READY) state.fwVersion?.let { "FW $it" } else null,
                ),
            )
            // Step list for the connect flow; its rows change as the antenna phase advances.
            StepList(steps, active = true)

            // The lock reason is dropped once the antenna reports ready, so a stale lock note
            // never sits beside an enabled "Weiter".
            val lockReason = if (state.ready) null else state.lockReason
            if (lockReason != null) {
                OgNote(lockReasonText(lockReason))
            }
            // The error note gets the live countdown, so a rate-limit message updates each second.
            state.error?.let { err ->
                OgNote(text(err, state.errorCode, retryIn, state.vaultStatus))
            }

            // The radio note can appear together with the lock and error notes above it.
            if (radioStuck) {
                val err = state.radioError
                // Example: radioError 3 gives " (Fehler 3)"; without an error number, nothing is
                // added.
                val suffix = if (err != null) " (Fehler $err)" else ""
                OgNote(
                    "Die Antenne ist entsperrt, aber ihr Funkmodul läuft nicht$suffix" +
                        ". Nachrichten bleiben in der Warteschlange. Steck die Antenne neu ein.",
                )
            }
            Spacer(Modifier.height(16.dp))
        }

        Footer(0.dp) {
            // Enabled only when the antenna reports ready, regardless of phase or radio state.
            OgButton(
                "Weiter",
                onClick = { onNext(onboarded == true) },
                enabled = state.ready,
            )
            // Neu suchen: Verbindung trennen und neu aufbauen.
            OgButton(
                "Erneut suchen",
                {
                    // Disconnect comes first so that connect starts a fresh attempt. The button is
                    // disabled while the antenna is busy.
                    app.antenna.disconnect()
                    app.antenna.connect()
                },
                variant = ButtonVariant.Secondary,
                enabled = !state.busy,
            )
        }
    }
    // Shown while the flag set by the hero's long press is true; dismissing it clears the flag.
    DemoMenu(demoMenu) { demoMenu = false }
    }
}

/**
 * Draws a 330 dp decorative area, hidden from accessibility, with rings of 300, 220 and 140 dp
 * behind the antenna picture. The long-press detector is attached only when a callback is given;
 * otherwise a plain Modifier is used.
 */
@Composable
private fun ConnectHero(pulse: Boolean, onDebugLongPress: (() -> Unit)?) {
    val reduced = LocalReducedMotion.current
    Box(
        Modifier
            .fillMaxWidth()
            .height(330.dp)
            .semantics { invisibleToUser() } // dekorativ
            .then(
                if (onDebugLongPress != null) {
                    Modifier.pointerInput(Unit) { detectTapGestures(onLongPress = { onDebugLongPress() }) }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .size(300.dp)
                .border(1.dp, Og.line, CircleShape),
        )
        Box(
            Modifier
                .size(220.dp)
                .border(1.dp, Og.signalOff, CircleShape),
        )
        Box(
            Modifier
                .size(140.dp)
                .border(1.5.dp, Og.ringAccent, CircleShape),
        )
        // Ping-Welle — nur ohne "Bewegung reduzieren".
        if (pulse && !reduced) {
            // The transition exists only while pulsing, so the animation stops when pulse turns
            // false or reduced motion is on.
            val t = rememberInfiniteTransition(label = "ripple")
            val p by t.animateFloat(
                0f,
                1f,
                infiniteRepeatable(tween(2400, easing = LinearEasing)),
                label = "t",
            )
            Canvas(Modifier.size(300.dp)) {
                // The ripple grows from the 42 dp starting radius to the canvas edge. On the 300
                // dp canvas, maxR is 150 - 42 = 108 dp, so the radius goes from 42 to 150 dp while
                // alpha falls from 1 to 0 linearly over 2400 ms.
                val maxR = (size.minDimension / 2) - 42.dp.toPx()
                drawCircle(
                    color = Og.ringAccent.copy(alpha = 1f - p),
                    radius = 42.dp.toPx() + maxR * p,
                    style = Stroke(width = 1.5.dp.toPx()),
                )
            }
        }
        // The content description is null because the hero is decorative.
        Image(
            painterResource(R.drawable.antenna_render),
            null,
            Modifier.height(220.dp),
        )

    }
}

/** What the antenna is doing, as the connect step and the status line show it. */
internal fun AntennaActivity.text(): String = when (this) {
    // Shown as the detail of step two while the antenna reports an activity.
    AntennaActivity.HELLO -> "Hallo?"
    AntennaActivity.PROVISIONING -> "Antenne wird eingerichtet …"
    AntennaActivity.UNLOCKING -> "Aufschliessen …"
    AntennaActivity.RELOCKING -> "Zuschliessen …"
    AntennaActivity.RESETTING -> "Antenne wird zurückgesetzt …"
}

/** Text of an antenna error; a rate limit counts down to the next try. */
internal fun text(error: AntennaError, code: String?, retryIn: Int?, vault: String?): String {
    // Every enum case has its own text, so adding a new AntennaError value requires a branch here.
    val base = when (error) {
        AntennaError.NO_DEVICE -> "Keine Antenne gefunden. Steck sie per USB-C ein."
        AntennaError.PERMISSION_DENIED -> "Kein Zugriff auf die Antenne. Erlaube den USB-Zugriff und such erneut."
        AntennaError.OPEN_FAILED -> "Die Antenne lässt sich nicht öffnen. Steck sie neu ein."
        AntennaError.NO_INFO -> "Die Antenne meldet sich nicht."
        AntennaError.PROTO_MISMATCH -> "Die Firmware der Antenne passt nicht zu dieser App."
        AntennaError.LOST -> "Die Verbindung zur Antenne ist abgebrochen."
        AntennaError.UNLOCK_FAILED -> "Die Antenne liess sich nicht entsperren."
        AntennaError.RATE_LIMITED ->
            if (retryIn != null && retryIn > 0) "Zu viele Versuche. Neuer Versuch in $retryIn s." else "Zu viele Versuche. Neuer Versuch gleich."
        AntennaError.NO_SESSION -> "Die Antenne wurde zurückgesetzt und muss neu eingerichtet werden."
        // The vault status is put in parentheses when present. Example: "abc" gives "… einen
        // Fehler (abc)."
        AntennaError.VAULT_ERROR -> "Der Schlüsselspeicher der Antenne meldet einen Fehler" + (vault?.let { " ($it)" } ?: "") + "."
        AntennaError.MOCK_FIRMWARE -> "Auf der Antenne läuft eine Test-Firmware."
        AntennaError.UNRESPONSIVE -> "Die Antenne ist belegt, antwortet aber nicht. Steck sie neu ein."
        AntennaError.REJECTED -> "Die Antenne hat die Verbindung abgelehnt."
    }
    // Every error text gets the code appended when there is one, after any vault or countdown
    // part.
    return if (code != null) "$base (Code $code)" else base
}

/** Text of the reason the antenna locked itself. */
internal fun lockReasonText(reason: String): String = when (reason) {
    "heartbeat_timeout" -> "Die Antenne hat sich gesperrt, weil die App sich nicht mehr gemeldet hat."
    "factory_reset" -> "Die Antenne wurde zurückgesetzt und ist gesperrt."
    "restart" -> "Die Antenne wurde neu gestartet und ist gesperrt."
    else -> "Die Antenne ist gesperrt ($reason)."
}

/** Whole seconds until [at], counting down each second; null without a time. */
@Composable
internal fun rememberSecondsUntil(at: Long?): Int? {
    // rememberNow() ticks only every 30 s; the countdown needs a tick each second while it runs.
    val now by produceState(System.currentTimeMillis(), at) {
        // produceState restarts when at changes. The clock is refreshed here so that a restart
        // does not keep the initial value from an earlier composition.
        value = System.currentTimeMillis()
        // The loop ends once now reaches at, or right away when at is null. After the deadline,
        // nothing ticks any more.
        while (at != null && value < at) { delay(1_000); value = System.currentTimeMillis() }
    }
    // Rounds up to whole seconds. For example, 1500 ms left gives (1500 + 999) / 1000 = 2, and 1
    // ms left still gives 1. Once at has passed, the value clamps to 0.
    return at?.let { ((it - now + 999) / 1000).toInt().coerceAtLeast(0) }
}
