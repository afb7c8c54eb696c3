/*
 * Renders an icon button that opens the members route for one group id.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import ch.offgrid.android.ui.Routes
import ch.offgrid.android.ui.components.OgIcon
import ch.offgrid.android.ui.components.OgIconButton

class GroupChatMembersButton(private val nav: NavHostController, private val groupId: Long) {
    @Composable
    operator fun invoke() {
        // Keying remember on nav and groupId reuses one click lambda until either changes.
        OgIconButton(icon = OgIcon.Users, contentDescription = "Mitglieder", onClick = remember(nav, groupId) { { nav.navigate(Routes.groupMembers(groupId)) } })
    }
}
