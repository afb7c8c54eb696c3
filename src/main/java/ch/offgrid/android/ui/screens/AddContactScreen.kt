/*
 * Renders a pairing wizard in which two phones scan each other's QR codes and then wait for their
 * antennas to confirm. A ViewModel built once from app objects holds a PairingWizard; its ui flow
 * is collected here, and each WizardUi.step picks the progress title, the body and the footer
 * buttons. Footer buttons, the scanner and the paste input call wizard methods such as choose,
 * peerScanned, scan and restart, which feed back into the same flow. Closing or going back asks
 * for confirmation when the state requires it, then cancels the wizard before leaving. On success
 * the wizard route is replaced by the added-contact route.
 */
package ch.offgrid.android.ui.screens

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import ch.offgrid.android.ui.LocalApp
import ch.offgrid.android.ui.Routes
import ch.offgrid.android.ui.back
import ch.offgrid.android.ui.components.AvatarVariant
import ch.offgrid.android.ui.components.ButtonVariant
import ch.offgrid.android.ui.components.CountdownPill
import ch.offgrid.android.ui.components.Footer
import ch.offgrid.android.ui.components.MutualScanIllustration
import ch.offgrid.android.ui.components.OgAvatar
import ch.offgrid.android.ui.components.OgButton
import ch.offgrid.android.ui.components.OgCard
import ch.offgrid.android.ui.components.OgIcon
import ch.offgrid.android.ui.components.OgIconView
import ch.offgrid.android.ui.components.OgNote
import ch.offgrid.android.ui.components.OgTextField
import ch.offgrid.android.ui.components.OgTopBar
import ch.offgrid.android.ui.components.Page
import ch.offgrid.android.ui.components.QrCard
import ch.offgrid.android.ui.components.QrScanner
import ch.offgrid.android.ui.components.Step
import ch.offgrid.android.ui.components.StepList
import ch.offgrid.android.ui.components.StepState
import ch.offgrid.android.ui.components.WizardProgress
import ch.offgrid.android.ui.theme.LocalReducedMotion
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType
import kotlinx.coroutines.launch

/**
 * Shared centered body style; at 16sp, a line height of 1.45em gives about 23.2sp between lines.
 */
private val IntroStyle = OgType.body2.copy(fontSize = 16.sp, textAlign = TextAlign.Center, lineHeight = 1.45.em)

/** Wizard for pairing with a new contact by scanning each other's QR codes. */
@Composable
fun AddContactScreen(nav: NavHostController, startWithScan: Boolean) {
    val app = LocalApp.current
    // The factory only runs when no ViewModel exists yet, so startWithScan and the app objects are
    // captured once per ViewModel. Discarding runs in app.scope, not a scope tied to this screen.
    val viewModel: AddContactViewModel = viewModel {
        AddContactViewModel(
            pairing = app.pairing,
            antenna = app.antenna.state,
            discardContact = { id -> app.scope.launch { app.messaging.deleteContact(id) } },
            startWithScan = startWithScan,
        )
    }
    // uiState is kept as a State as well as unwrapped into ui, so the body composable gets the
    // State itself rather than a snapshot value.
    val wizard = viewModel.wizard
    val uiState = wizard.ui.collectAsStateWithLifecycle()
    val ui by uiState
    // Collected here only to be handed to the wizard body; nothing in this function reads it.
    val linkKind = app.linkKind.collectAsStateWithLifecycle()
    val reducedMotion = LocalReducedMotion.current
    // Saveable so an open confirmation dialog survives configuration changes.
    var confirmCancel by rememberSaveable { mutableStateOf(false) }

    val step = ui.step
    // Once paired, leave the wizard so that going back does not return to it.
    LaunchedEffect(step) {
        // The effect reruns on every step change, but only Success navigates. The contact id comes
        // from the step itself.
        if (step is WizardStep.Success) {
            nav.navigate(Routes.added(step.contactId)) {
                // The pattern must equal the route string this screen is registered under, or
                // nothing is popped; inclusive removes the wizard destination too.
                popUpTo("kontakte/neu?tab={tab}") { inclusive = true }
            }
        }
    }
    // Order matters: the dialog is dismissed, the wizard is cancelled, and only then is the screen
    // popped.
    val discard = {
        confirmCancel = false
        wizard.cancel()
        nav.back()
    }
    // When cancelNeedsConfirm is true only the dialog opens; when it is false the wizard is
    // discarded at once.
    val requestClose = { if (ui.cancelNeedsConfirm) confirmCancel = true else discard() }
    // Back goes through the same confirmation as the close button.
    BackHandler(onBack = requestClose)

    Page {
        OgTopBar("Kontakt hinzufügen", onBack = requestClose, backLabel = "Kopplung abbrechen")
        val title = stepTitle(step)
        // Expired resets the bar to 0 and replaces the step label with the expiry text.
        WizardProgress(
            current = if (step == WizardStep.Expired) 0 else ui.stepNumber,
            total = WIZARD_STEPS,
            title = title,
            label = if (step == WizardStep.Expired) "Zeit abgelaufen" else null,
        )
        // weight(1f) gives the body all height left between the progress bar and the footer, and
        // BoxWithConstraints exposes that size to it.
        BoxWithConstraints(Modifier.weight(1f)) {
            AddContactWizardBody(step, reducedMotion, wizard, nav, uiState, linkKind)
        }
        StepActions(step = step, wizard = wizard)
    }

    if (confirmCancel) {
        AlertDialog(
            onDismissRequest = { confirmCancel = false },
            containerColor = Og.surface,
            shape = RoundedCornerShape(Og.rCard),
            title = { Text("Kopplung abbrechen?") },
            text = {
                val removed = ui.cancelRemoves
                val suffix = if (removed == null) "" else " Der unvollständige Kontakt $removed wird wieder entfernt."
                Text("Ihr müsst danach beide neu beginnen.$suffix", style = OgType.body)
            },
            confirmButton = { TextButton(onClick = discard) { Text("Abbrechen") } },
            dismissButton = { TextButton(onClick = { confirmCancel = false }) { Text("Weiterkoppeln") } },
        )
    }
}

/**
 * Half steps are split by role and by whether this is the second half. For example, SCAN with
 * second = true skips the first two branches and lands in else, because the SHOW case is already
 * taken by the third branch.
 */
private fun stepTitle(step: WizardStep): String = when (step) {
    WizardStep.Intro -> "So koppelt ihr eure Handys"
    is WizardStep.Half -> when {
        step.role == PairRole.SHOW && !step.second -> "Zeig deinen Code"
        step.role == PairRole.SCAN && !step.second -> "Scanne den Code deines Gegenübers"
        step.role == PairRole.SHOW -> "Jetzt zeigst du deinen Code"
        else -> "Jetzt scannst du den Code deines Gegenübers"
    }
    WizardStep.Confirming -> "Fast geschafft"
    WizardStep.Expired -> "Der Code ist abgelaufen"
    is WizardStep.Success -> "Gekoppelt"
}

@Composable
internal fun IntroStep() {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 28.dp, end = 24.dp),
    ) {
        MutualScanIllustration()
        Text(
            "Ihr scannt euch gegenseitig: zuerst scannt einer, dann der andere.",
            style = IntroStyle.copy(color = Og.text),
            modifier = Modifier.widthIn(max = 300.dp),
        )
    }
    StepList(
        listOf(
            Step("Einer zeigt seinen Code, der andere scannt", StepState.Todo, "1"),
            Step("Dann tauscht ihr die Rollen", StepState.Todo, "2"),
            Step("Die Antennen bestätigen sich per Funk", StepState.Todo, "3"),
        ),
    )
    Text(
        "Öffnet auf beiden Handys „Kontakt hinzufügen“. Wer anfängt, ist egal; wählt nur " +
            "verschiedene Rollen.",
        style = OgType.help.copy(textAlign = TextAlign.Center, lineHeight = 1.45.em),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 28.dp, top = 16.dp, end = 28.dp),
    )
}

@Composable
internal fun ShowStep(ui: WizardUi, peerScanning: Boolean) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 22.dp, end = 24.dp),
    ) {
        QrCard(payload = ui.qr)
        ui.secondsLeft?.let { CountdownPill(secondsLeft = it) }
        val peer = ui.peerName
        Text(
            if (peerScanning && peer != null) {
                "Jetzt scannt $peer deinen Code. Sobald die Antenne antwortet, geht es von selbst weiter."
            } else {
                "Lass dein Gegenüber diesen Code mit der OffGrid-App scannen."
            },
            style = IntroStyle,
            modifier = Modifier.widthIn(max = 300.dp),
        )
    }
    if (ui.codeRenewed) {
        // With no peer name, the note falls back to a generic word for the other person.
        OgNote("Dein Code hat sich erneuert. ${ui.peerName ?: "Dein Gegenüber"} muss ihn nochmals scannen.")
    }
    ui.waiting?.let { StepList(it) }
}

@Composable
internal fun ConfirmingStep(ui: WizardUi) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 28.dp, end = 24.dp),
    ) {
        OgAvatar(pattern = null, size = 96.dp, variant = AvatarVariant.Pending)
        ui.peerName?.let { Text(it, style = OgType.hero.copy(textAlign = TextAlign.Center)) }
        Text(
            "Die Antennen bestätigen sich per Funk. Das dauert meist nur ein paar Sekunden.",
            style = IntroStyle,
            modifier = Modifier.widthIn(max = 300.dp),
        )
    }
    ui.waiting?.let { StepList(it) }
}

@Composable
internal fun ExpiredStep() {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(18.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 40.dp, end = 24.dp),
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(96.dp)
                .clip(CircleShape)
                .background(Og.dangerBg)
                .border(1.dp, Og.dangerBorder, CircleShape),
        ) { OgIconView(OgIcon.Clock, Og.dangerTitle, size = 40.dp) }
        Text(
            "Ein Code gilt 5 Minuten. Tippt auf beiden Handys auf „Neu starten“ und scannt euch " +
                "dann nochmals gegenseitig.",
            style = IntroStyle,
            modifier = Modifier.widthIn(max = 300.dp),
        )
    }
}

@Composable
internal fun Problem(
    ui: WizardUi,
    wizard: PairingWizard,
    connectAntenna: () -> Unit,
) {
    // No problem means nothing is rendered at all.
    val problem = ui.problem ?: return
    // The success and expiry screens show no problem note.
    if (ui.step is WizardStep.Success || ui.step == WizardStep.Expired) return
    val context = LocalContext.current
    OgNote(problem.text)
    val (label, action) = when {
        ui.canReplace -> "Neu koppeln" to wizard::replace
        problem == WizardProblem.CAMERA_DENIED -> "Android-Einstellungen öffnen" to { openAppSettings(context) }
        problem == WizardProblem.ANTENNA_DISCONNECTED || problem == WizardProblem.ANTENNA_LOCKED ->
            "Antenne verbinden" to connectAntenna
        else -> return
    }
    OgButton(
        label,
        action,
        variant = ButtonVariant.Secondary,
        modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp),
    )
}

@Composable
private fun StepActions(step: WizardStep, wizard: PairingWizard) {
    when (step) {
        WizardStep.Intro -> Footer {
            OgButton(
                "Ich zeige meinen Code",
                { wizard.choose(PairRole.SHOW) },
                leading = OgIcon.Qr,
            )
            OgButton("Ich scanne", { wizard.choose(PairRole.SCAN) }, variant = ButtonVariant.Secondary)
        }
        is WizardStep.Half -> when {
            step.role == PairRole.SHOW && !step.second -> Footer {
                OgButton(
                    "Mein Gegenüber hat gescannt",
                    wizard::peerScanned,
                    leading = OgIcon.Check,
                )
                OgButton(
                    "Lieber zuerst scannen",
                    { wizard.choose(PairRole.SCAN) },
                    variant = ButtonVariant.Secondary,
                )
            }
            step.role == PairRole.SCAN && !step.second -> Footer {
                OgButton(
                    "Lieber zuerst meinen Code zeigen",
                    { wizard.choose(PairRole.SHOW) },
                    variant = ButtonVariant.Secondary,
                )
            }
            step.role == PairRole.SCAN -> Footer {
                OgButton(
                    "Mein Code wurde noch nicht gescannt",
                    wizard::peerNotScannedYet,
                    variant = ButtonVariant.Secondary,
                )
            }
            else -> {}
        }
        WizardStep.Confirming -> Footer {
            OgButton(
                "Meinen Code nochmals zeigen",
                wizard::showCodeAgain,
                variant = ButtonVariant.Secondary,
            )
        }
        WizardStep.Expired -> Footer {
            OgButton("Neu starten", wizard::restart, leading = OgIcon.Refresh)
        }
        is WizardStep.Success -> { /* navigation away; the parent LaunchedEffect already fired */ }
    }
}

@Composable
internal fun ScanStep(ui: WizardUi, debug: Boolean, wizard: PairingWizard) {
    val context = LocalContext.current
    var cameraRunning by rememberSaveable { mutableStateOf(false) }
    var autoStarted by rememberSaveable { mutableStateOf(false) }
    // A denied request is passed to the wizard, where it surfaces through Problem as an
    // open-settings action.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) cameraRunning = true else wizard.cameraProblem(CameraProblem.DENIED)
    }
    // Clears any earlier error first. It then checks for a camera, then for the permission, and
    // only if both fail the first check does it request the permission.
    val startCamera = {
        wizard.clearError()
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            wizard.cameraProblem(CameraProblem.NO_CAMERA)
        } else if (hasCameraPermission(context)) {
            cameraRunning = true
        } else {
            permission.launch(Manifest.permission.CAMERA)
        }
    }
    // Start the camera once on first entry; the saved flag keeps it from starting again.
    LaunchedEffect(Unit) {
        if (!autoStarted) {
            autoStarted = true
            startCamera()
        }
    }
    // Returning from the app settings with the permission granted clears the problem and starts the camera.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (ui.problem == WizardProblem.CAMERA_DENIED && hasCameraPermission(context)) {
            wizard.cameraProblem(null)
            cameraRunning = true
        }
    }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 22.dp, end = 24.dp),
    ) {
        val insetShape = RoundedCornerShape(Og.rQr)
        // While the camera is off, the whole square is the tap target with a button role. Once it
        // runs, it only carries a status description.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .widthIn(max = 298.dp)
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(insetShape)
                .background(Og.bg)
                .border(1.dp, Og.border, insetShape)
                .then(
                    if (cameraRunning) Modifier.semantics { contentDescription = "Kamera läuft" }
                    else Modifier
                        .clickable(role = Role.Button, onClick = startCamera)
                        .semantics { contentDescription = "Kamera starten und Code scannen" },
                ),
        ) {
            if (cameraRunning) {
                QrScanner(
                    onScanned = {
                        cameraRunning = false
                        wizard.scan(it)
                    },
                    modifier = Modifier.fillMaxSize(),
                    onProblem = wizard::cameraProblem,
                )
            } else {
                // Decorative: the surrounding box carries the description and role.
                Text(
                    "KAMERA STARTEN",
                    style = OgType.meta.copy(letterSpacing = 0.1.em),
                    modifier = Modifier.clearAndSetSemantics {},
                )
            }
            // The brackets are drawn over both the placeholder and the live preview.
            ScanCorners(Modifier.matchParentSize())
        }
        ui.secondsLeft?.let { CountdownPill(secondsLeft = it) }
        Text(
            "Halte die Kamera auf den Code, den dein Gegenüber anzeigt.",
            style = IntroStyle,
            modifier = Modifier.widthIn(max = 290.dp),
        )
    }
    // The paste input is always offered; the debug flag only adds the simulated contact button
    // inside it.
    DebugCodeInput(debug, wizard::scan)
}

@Composable
private fun DebugCodeInput(debug: Boolean, onCode: (String) -> Unit) {
    val context = LocalContext.current
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    var pasting by rememberSaveable { mutableStateOf(false) }
    var pasted by rememberSaveable { mutableStateOf("") }
    if (pasting) {
        OgCard(Modifier.padding(top = 16.dp), true) {
            OgTextField(
                label = "Code einfügen",
                value = pasted,
                onChange = { pasted = it.trim() },
                placeholder = "T0cx…",
            )
            // Disabled while the field is empty. On submit, paste mode ends before the code is
            // handed on.
            OgButton(
                "Code verwenden",
                { pasting = false; onCode(pasted) },
                enabled = pasted.isNotEmpty(),
            )
        }
        return
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp),
    ) {
        OgButton(
            "Code aus Zwischenablage einfügen",
            {
                // A missing clip or one with zero items yields an empty string. Paste mode still
                // opens, with an empty field and a disabled submit button.
                pasted = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .primaryClip
                    ?.takeIf { it.itemCount > 0 }
                    ?.getItemAt(0)
                    ?.coerceToText(context)
                    ?.toString()
                    ?.trim()
                    .orEmpty()
                pasting = true
            },
            variant = ButtonVariant.Secondary,
        )
        if (debug) {
            OgButton(
                "Simulierten Kontakt scannen",
                { scope.launch { demoPeerCode(onCode, app) } },
                variant = ButtonVariant.Secondary,
            )
        }
    }
}

private fun hasCameraPermission(context: Context) =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

private fun openAppSettings(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK lets the settings screen start even when the context is not an
    // Activity.
    context.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

// Draws the four corner brackets by mirroring one quarter path around the center.
@Composable
private fun ScanCorners(modifier: Modifier) {
    Canvas(modifier) {
        // With these values the stroke is 4dp and its center runs 36dp in from each edge, so the
        // outer edge sits 34dp in. The corner radius is 12dp at the center line, which is 14dp at
        // the outer edge, and each leg reaches 80dp along its side.
        val stroke = 4.dp.toPx()
        val length = 34.dp.toPx()
        val inset = length + stroke / 2
        val offset = 80.dp.toPx()
        val radius = 14.dp.toPx() - stroke / 2
        // Top-left bracket: it starts at (36, 80)dp and goes up to (36, 48). It then follows a 90°
        // arc of the rect 36..60 from the left point to the top point (48, 36), and runs right to
        // (80, 36).
        val quarter = Path().apply {
            moveTo(inset, offset)
            lineTo(inset, inset + radius)
            arcTo(
                rect = Rect(inset, inset, 2 * radius + inset, 2 * radius + inset),
                startAngleDegrees = 180f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
            lineTo(offset, inset)
        }
        // Butt caps end the legs exactly at 80dp instead of extending them by half the stroke.
        val paint = Stroke(width = stroke, cap = StrokeCap.Butt, join = StrokeJoin.Miter)
        // Scaling by -1 around the center mirrors the quarter. (-1, 1) gives top-right, (1, -1)
        // bottom-left and (-1, -1) bottom-right.
        for ((flipX, flipY) in listOf(1f to 1f, -1f to 1f, 1f to -1f, -1f to -1f)) {
            withTransform({ scale(flipX, flipY, pivot = center) }) {
                drawPath(quarter, Og.accent, style = paint)
            }
        }
    }
}
