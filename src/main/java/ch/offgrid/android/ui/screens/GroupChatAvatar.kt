/*
 * Draws a group's avatar as a 40 dp square, with its pattern taken from groupPattern for the group
 * given at construction.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ch.offgrid.android.data.GroupEntity
import ch.offgrid.android.ui.components.AvatarVariant
import ch.offgrid.android.ui.components.OgAvatar

class GroupChatAvatar(private val group: GroupEntity) {
    @Composable
    operator fun invoke() {
        OgAvatar(pattern = groupPattern(group), size = 40.dp, variant = AvatarVariant.Square)
    }
}
