/*
 * Shows a message reaction as plain text inside an animated-visibility scope.
 */
package ch.offgrid.android.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun AnimatedVisibilityScope.MessageBubbleReaction(reaction: String?) {
    // A null reaction renders as empty text, which still keeps its horizontal padding.
    Text(
        text = reaction ?: "",
        modifier = Modifier.padding(horizontal = 6.dp),
        fontSize = 16.sp,
    )
}
