/*
 * Returns the item lambda for a lazy conversation list: each index renders one ConversationRow,
 * and a click on it opens the add, chat or group screen.
 */
package ch.offgrid.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import ch.offgrid.android.domain.ConversationItem
import ch.offgrid.android.ui.Routes

internal fun ContactItemContent(
    items: List<ConversationItem>,
    now: Long,
    nav: NavHostController
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    ConversationRow(
        item = item,
        now = now,
        onClick = {
            val contact = item.contact
            val group = item.group
            when {
                // A pending contact has no chat yet, so it reopens the add screen
                contact?.state == "pending" -> nav.navigate(Routes.add())
                // Contact is checked before group, so an item with both opens the contact chat,
                // and an item with neither does nothing when clicked.
                contact != null -> nav.navigate(Routes.chat(contact.id))
                group != null -> nav.navigate(Routes.group(group.id))
            }
        }
    )
}
