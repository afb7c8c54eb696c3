/*
 * Builds the app's Compose navigation graph and moves between its screens. AppNavHost waits for
 * the stored onboarding flag, then starts on the contacts list or the connect screen and connects
 * the antenna once onboarding is done. It also reports back-stack changes as screen-view events
 * and turns pending open requests into chat or group navigation. Every screen receives the same
 * NavHostController and shares one slide-and-fade transition. back() pops, and falls back to the
 * contacts list when nothing is left to pop.
 */
package ch.offgrid.android.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import ch.offgrid.android.AppContainer
import ch.offgrid.android.analytics.AnalyticsEvent
import ch.offgrid.android.analytics.Screen
import ch.offgrid.android.domain.Conversation
import ch.offgrid.android.ui.screens.AddContactScreen
import ch.offgrid.android.ui.screens.AdvancedScreen
import ch.offgrid.android.ui.screens.ChatScreen
import ch.offgrid.android.ui.screens.ConnectScreen
import ch.offgrid.android.ui.screens.ContactAddedScreen
import ch.offgrid.android.ui.screens.ContactsScreen
import ch.offgrid.android.ui.screens.ExportScreen
import ch.offgrid.android.ui.screens.HelpScreen
import ch.offgrid.android.ui.screens.GroupChatScreen
import ch.offgrid.android.ui.screens.GroupMembersScreen
import ch.offgrid.android.ui.screens.ImportScreen
import ch.offgrid.android.ui.screens.LocationScreen
import ch.offgrid.android.ui.screens.NameScreen
import ch.offgrid.android.ui.screens.NewGroupScreen
import ch.offgrid.android.ui.screens.SettingsScreen
import ch.offgrid.android.ui.theme.Og

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Reading this without a provider above it throws. Because it is a static local, a new value
 * recomposes the whole subtree instead of only the readers.
 */
internal val LocalApp = staticCompositionLocalOf<AppContainer> {
    error("AppContainer not provided")
}

@Composable
fun AppNavHost(openRequest: MutableStateFlow<Conversation?>) {
    val app = LocalApp.current
    // The state starts at null and gets its value once when the settings lookup finishes. Only the
    // exact string "true" counts as onboarded, so a missing key gives false.
    val onboarded by produceState<Boolean?>(null) {
        value = app.settings.get("onboarded") == "true"
    }
    // Nothing is shown until the onboarding flag has been loaded.
    val done = onboarded ?: return

    // Keyed on Unit, so this runs once while AppNavHost stays in composition. A device that has
    // not finished onboarding does not connect here.
    LaunchedEffect(Unit) {
        if (done) app.antenna.connect()
    }

    val navController = rememberNavController()

    // The route is the destination pattern, for example "chat/{contactId}", not the filled-in
    // path. Routes that Screen.fromRoute maps to null are not tracked.
    LaunchedEffect(navController) {
        navController.currentBackStackEntryFlow.collect { entry ->
            Screen.fromRoute(entry.destination.route)?.let { screen ->
                app.analytics.track(AnalyticsEvent.ScreenViewed(screen))
            }
        }
    }

    // openRequest is a StateFlow, so a request set before this collector starts is still seen.
    // Before onboarding, requests are left pending.
    LaunchedEffect(navController, done) {
        openRequest.collect { target ->
            if (target != null && done) {
                val route = when (target) {
                    is Conversation.Direct -> Routes.chat(target.contactId)
                    is Conversation.Group -> Routes.group(target.groupId)
                }
                // popUpTo("kontakte") keeps the contacts list beneath the target and drops
                // whatever was above it. launchSingleTop stops the same route from being stacked
                // twice.
                navController.navigate(route) {
                    popUpTo("kontakte")
                    launchSingleTop = true
                }
                // Clearing the request marks it handled, and the null emission that follows is
                // skipped by the check above.
                openRequest.value = null
            }
        }
    }

    val density = LocalDensity.current
    // The slide lambdas take pixel offsets, so 30dp is converted for the current screen density.
    val slidePx = with(density) { 30.dp.roundToPx() }

    // Forward navigation slides the new screen in from the right while the old one leaves to the
    // left. Pop transitions mirror this. Fade-outs take half as long as fade-ins.
    NavHost(
        navController = navController,
        startDestination = if (done) "kontakte" else "verbinden",
        modifier = Modifier
            .fillMaxSize()
            .background(Og.bg),
        enterTransition = {
            slideInHorizontally(tween(AXIS_MS, easing = axisEasing)) { slidePx } +
                fadeIn(tween(AXIS_MS))
        },
        exitTransition = {
            slideOutHorizontally(tween(AXIS_MS, easing = axisEasing)) { -slidePx } +
                fadeOut(tween(AXIS_MS / 2))
        },
        popEnterTransition = {
            slideInHorizontally(tween(AXIS_MS, easing = axisEasing)) { -slidePx } +
                fadeIn(tween(AXIS_MS))
        },
        popExitTransition = {
            slideOutHorizontally(tween(AXIS_MS, easing = axisEasing)) { slidePx } +
                fadeOut(tween(AXIS_MS / 2))
        },
    ) {
        composable("verbinden") {
            ConnectScreen { found ->
                if (found && navController.previousBackStackEntry != null) {
                    navController.popBackStack()
                } else if (found) {
                    // Started here: popping would leave an empty back stack.
                    navController.navigate("kontakte") { popUpTo(0) }
                } else {
                    // With no result here, onboarding continues with the name screen.
                    navController.navigate("name")
                }
            }
        }
        composable("name") {
            NameScreen {
                // popUpTo(0) clears the whole stack, so Back from the contacts list cannot return
                // to onboarding.
                navController.navigate("kontakte") { popUpTo(0) }
            }
        }
        composable("kontakte") { ContactsScreen(navController) }
        composable("hilfe") { HelpScreen(navController) }
        composable(
            route = "kontakte/neu?tab={tab}",
            arguments = listOf(navArgument("tab") {
                type = NavType.StringType
                // The tab defaults to "mine". Only "scan" passes true, and any other value opens
                // the screen with false.
                defaultValue = "mine"
            }),
        ) { entry ->
            AddContactScreen(navController, entry.arguments?.getString("tab") == "scan")
        }
        // The `!!` reads below rely on the path placeholder, which navigation fills before the
        // entry exists.
        composable(
            route = "kontakte/neu/fertig/{contactId}",
            arguments = listOf(navArgument("contactId") { type = NavType.LongType }),
        ) { entry ->
            ContactAddedScreen(navController, entry.arguments!!.getLong("contactId"))
        }
        composable(
            route = "chat/{contactId}",
            arguments = listOf(navArgument("contactId") { type = NavType.LongType }),
        ) { entry ->
            ChatScreen(navController, entry.arguments!!.getLong("contactId"))
        }
        composable(
            route = "chat/{contactId}/standort/{messageId}",
            arguments = listOf(
                navArgument("contactId") { type = NavType.LongType },
                navArgument("messageId") { type = NavType.LongType },
            ),
        ) { entry ->
            LocationScreen(
                navController,
                entry.arguments!!.getLong("contactId"),
                entry.arguments!!.getLong("messageId"),
            )
        }
        composable("einstellungen") { SettingsScreen(navController) }
        composable("einstellungen/export") { ExportScreen(navController) }
        composable("einstellungen/import") { ImportScreen(navController) }
        composable("einstellungen/erweitert") { AdvancedScreen(navController) }
        composable("gruppe/neu") { NewGroupScreen(navController) }
        composable(
            route = "gruppe/{groupId}",
            arguments = listOf(navArgument("groupId") { type = NavType.LongType }),
        ) { entry ->
            GroupChatScreen(navController, entry.arguments!!.getLong("groupId"))
        }
        composable(
            route = "gruppe/{groupId}/mitglieder",
            arguments = listOf(navArgument("groupId") { type = NavType.LongType }),
        ) { entry ->
            GroupMembersScreen(navController, entry.arguments!!.getLong("groupId"))
        }
    }
}

/**
 * popBackStack returns false when there is nothing to pop, for example on a start destination. In
 * that case the user is sent to the contacts list instead of staying put.
 */
fun NavHostController.back() {
    if (!popBackStack()) navigate("kontakte")
}

private val axisEasing = FastOutSlowInEasing
/**
 * Slides and fade-ins take 300 ms, and fade-outs take 150 ms.
 */
private const val AXIS_MS = 300
