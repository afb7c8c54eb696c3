/*
 * Shows a sheet of test actions whose buttons depend on the active link kind. With the simulated
 * link, it seeds demo contacts and a group, copies a fresh peer code, toggles range for all peers
 * and plugs or unplugs the simulated antenna. With the USB link, it only offers a mock receive
 * call. Asynchronous actions go through runDemo, which writes a pending label into the shared
 * status state, runs the block in the composition's coroutine scope and replaces the label with a
 * done or error text.
 */
package ch.offgrid.android.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ch.offgrid.android.DemoData
import ch.offgrid.android.link.LinkKind
import ch.offgrid.android.ui.LocalApp
import ch.offgrid.android.ui.components.ButtonVariant
import ch.offgrid.android.ui.components.OgButton
import ch.offgrid.android.ui.components.OgSheet
import ch.offgrid.android.ui.theme.OgType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Das Testmenü mit Demo-Aktionen für die simulierte und die USB-Antenne.
 */
@Composable
fun BoxScope.DemoMenu(visible: Boolean, onClose: () -> Unit) {
    val app = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both values are collected with the lifecycle, so the header and the choice of buttons
    // recompose when the app switches link kind or the antenna phase changes.
    val linkKind by app.linkKind.collectAsStateWithLifecycle()
    val antennaState by app.antenna.state.collectAsStateWithLifecycle()
    // Remembered so it survives recomposition; null means the status line at the bottom of the
    // sheet is not shown.
    val status = remember { mutableStateOf<String?>(null) }
    // Created once per composition and shared by every demo button instead of being rebuilt on
    // each recomposition.
    val data = remember { DemoData(app) }

    OgSheet(visible, "Testmenü", onClose) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.verticalScroll(rememberScrollState()),
        ) {
            // Shows the link kind and the antenna phase's enum name in lower case.
            Text(
                "Antenne: ${if (linkKind == LinkKind.SIMULATED) "simuliert" else "USB"} · " +
                    antennaState.phase.name.lowercase(),
                style = OgType.meta,
            )

            if (linkKind == LinkKind.SIMULATED) {
                // getOrThrow turns a failed Result into an exception, so runDemo reports that
                // failure's message instead of "fertig".
                OgButton("Demo-Kontakte anlegen", { runDemo(scope, status, "Demo-Kontakte") { data.seedContacts().getOrThrow() } }, variant = ButtonVariant.Secondary)
                OgButton("Demo-Gruppe anlegen", { runDemo(scope, status, "Demo-Gruppe") { data.seedGroup().getOrThrow() } }, variant = ButtonVariant.Secondary)
                OgButton("Peer-Code in Zwischenablage", {
                    // Runs directly in the click handler, outside runDemo, so there is no pending
                    // label and status jumps straight to "Code kopiert".
                    val code = data.newPeerCode(DemoData.nextPeerName())
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("OffGrid-Code", code))
                    status.value = "Code kopiert"
                }, variant = ButtonVariant.Secondary)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OgButton("Alle ausser Reichweite", {
                        runDemo(scope, status, "Ausser Reichweite") { data.setAllInRange(false) }
                    }, modifier = Modifier.weight(1f), variant = ButtonVariant.Secondary)
                    OgButton("Alle in Reichweite", {
                        runDemo(scope, status, "In Reichweite") { data.setAllInRange(true) }
                    }, modifier = Modifier.weight(1f), variant = ButtonVariant.Secondary)
                }
                // "Ausstecken" simuliert das Trennen der Antenne, "Einstecken" verbindet sie wieder.
                OgButton(
                    if (app.simLink.pluggedIn) "Antenne ausstecken" else "Antenne einstecken",
                    {
                        // Unplugging only calls unplug(); plugging in sets the flag and then asks
                        // the antenna to connect. The sheet closes in both cases.
                        if (app.simLink.pluggedIn) app.simLink.unplug() else {
                            app.simLink.pluggedIn = true
                            app.antenna.connect()
                        }
                        onClose()
                    },
                    variant = ButtonVariant.Secondary,
                )
            } else {
                OgButton("Mock: Nachricht empfangen", {
                    runDemo(scope, status, "mock.receive") {
                        // Uses the first contact whose state is "active". With none, error()
                        // throws, and runDemo shows "mock.receive: kein aktiver Kontakt".
                        val from = app.db.contacts().all().firstOrNull { it.state == "active" }?.deviceContactId
                            ?: error("kein aktiver Kontakt")
                        // Sends a mock.receive call carrying a text message from that contact's
                        // device contact id.
                        app.antenna.call("mock.receive", buildJsonObject {
                            put("from", from)
                            put("type", "text")
                            put("text", "Hallo vom Mock")
                        })
                    }
                }, variant = ButtonVariant.Secondary)
            }

            OgButton(
                if (linkKind == LinkKind.SIMULATED) "Auf USB-Antenne wechseln" else "Auf simulierte Antenne wechseln",
                {
                    // The target kind is the opposite of the value collected at click time; the
                    // antenna is then reconnected and the sheet closed.
                    app.setLinkKind(if (linkKind == LinkKind.SIMULATED) LinkKind.USB else LinkKind.SIMULATED)
                    app.antenna.connect()
                    onClose()
                },
            )

            status.value?.let { Text(it, style = OgType.help) }
        }
    }
}

/**
 * Sets the pending text synchronously so it shows at once, then runs block in a coroutine tied to
 * the composition's scope.
 */
private fun runDemo(scope: CoroutineScope, status: MutableState<String?>, label: String, block: suspend () -> Unit) {
    status.value = "$label …"
    scope.launch {
        // For example, label "Demo-Gruppe" becomes "Demo-Gruppe: fertig" on success. A thrown
        // exception without a message becomes "Demo-Gruppe: IllegalStateException", using the
        // class's simple name.
        status.value = runCatching { block() }
            .fold(onSuccess = { "$label: fertig" }, onFailure = { "$label: ${it.message ?: it::class.simpleName}" })
    }
}
