/*
 * Renders the scrollable body of the add-contact wizard, using the enclosing box's `maxHeight` as
 * the column's minimum height. The current `step` decides which step composable `AnimatedContent`
 * shows, and `reduced` turns the transition off. `uiState` and `linkKindState` are read during
 * composition, so a change to either recomposes the affected parts. Below the step, the problem
 * row always appears with a navigation callback. Spacers then push a privacy hint to the bottom,
 * shown only for a `Half` step with role `SHOW`.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.navigation.NavHostController

import ch.offgrid.android.link.LinkKind
import ch.offgrid.android.ui.theme.OgType

/**
 * Scrollable content of the add-contact wizard inside a `BoxWithConstraints`:
 * the animated wizard step, the problem row and, on the show-code step, the
 * privacy hint at the bottom.
 */
@Composable
internal fun BoxWithConstraintsScope.AddContactWizardBody(
    // Current step of the state machine.
    step: WizardStep,
    // When `true`, `AnimatedContent` switches steps without animation.
    reduced: Boolean,
    wizard: PairingWizard,
    navController: NavHostController,
    uiState: State<WizardUi>,
    linkKindState: State<LinkKind>
) {
            // `maxHeight` comes from the `BoxWithConstraintsScope` receiver, so the column's
            // minimum height follows the box's measured constraint rather than a fixed value.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    // At least as tall as the viewport; taller content scrolls.
                    .heightIn(min = maxHeight)
            ) {
                    // Keyed on `step`, so a new step object starts a transition. The entering
                    // content fades in over 220 ms after a 60 ms delay, ending at 280 ms. While
                    // fading, it slides in from a twelfth of its width: a full width of 1080 px
                    // starts 90 px to the right.
                    AnimatedContent(
                        targetState = step,
                        transitionSpec = {
                            if (reduced) {
                                // Reduced motion: switch without animation
                                EnterTransition.None togetherWith ExitTransition.None
                            } else {
                                // Standard step transition profile
                                (fadeIn(tween(220, 60)) +
                                    slideInHorizontally(
                                        tween(260)) { full ->
                                        full / 12
                                    }) togetherWith
                                    // The exit fade takes 120 ms, so the old step is gone while
                                    // the new one is still appearing.
                                    fadeOut(tween(120))
                            }
                        },
                        label = "wizardStep"
                    ) { current ->
                        when (current) {
                            // The intro step receives no state.
                            WizardStep.Intro -> IntroStep( )

                            // Own code is shown, otherwise the contact's code is scanned.
                            is WizardStep.Half ->
                                if (current.role == PairRole.SHOW) {
                                    // Passes the current UI snapshot and the `second` value
                                    // carried by this `Half` step.
                                    ShowStep(
                                            uiState.value,
                                            current.second)
                                } else {
                                    // The Boolean is `true` only when the link kind is
                                    // `SIMULATED`. The step also gets `wizard` to act on.
                                    ScanStep(
                                            uiState.value,
                                            linkKindState.value == LinkKind.SIMULATED,
                                            wizard)
                                }

                            // The confirming step only needs the current UI snapshot.
                            WizardStep.Confirming -> ConfirmingStep(uiState.value)

                            // The expired step takes no parameters.
                            WizardStep.Expired -> ExpiredStep( )

                            is WizardStep.Success -> {} // no step content
                        }
                    }

                    // Reading `uiState.value` here, outside the `AnimatedContent` lambda, makes
                    // this body recompose whenever the UI state changes.
                    val ui = uiState.value
                    // `remember(navController)` keeps the same lambda across recompositions and
                    // builds a new one only when the controller instance changes. The lambda
                    // navigates to the `verbinden` route.
                    Problem(
                            ui,
                                wizard,
                                    remember(navController) {
                                        { navController.navigate(
                                            route = "verbinden") }
                                    })

                    // This fixed 16 dp gap below the problem row stays even when the hint is not
                    // shown.
                    Spacer(modifier = Modifier.height(16.dp))
                    // Flexible spacer pushes the privacy hint to the bottom.
                    Spacer(modifier = Modifier.weight(1f))

                    // Privacy hint, shown only on the show-code step.
                    if (step is WizardStep.Half && step.role == PairRole.SHOW) {
                        // Centered help text with 28 dp side padding and 12 dp bottom padding. Its
                        // line height of 1.45 em spaces the wrapped lines.
                        Text(
                                text = "Der Code enth\u00e4lt deinen Schl\u00fcssel. Zeig ihn nur Personen, mit denen du schreiben willst.",
                                style =
                                    OgType.help.copy(
                                        textAlign = TextAlign.Center,
                                        lineHeight = 1.45.em),
                                modifier =
                                    Modifier.fillMaxWidth()
                                        .padding(
                                            start = 28.dp,
                                            end = 28.dp,
                                            bottom = 12.dp))
                    }
        }
}
