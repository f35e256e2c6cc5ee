/*
 * Renders one fixed line of text in the palette's danger colour, and it takes no state beyond the
 * colour palette injected at construction.
 */
package com.ixvilin.app.squad

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixvilin.app.designsystem.IxvilinColors
import com.ixvilin.app.designsystem.IxvilinType

/** The label of the leave section's "Hand over the squad" button. */
internal class LeaveHandOverLabel(
    private val colors: IxvilinColors,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // This uses the same danger colour and emphasised sub style as the leave button's label,
        // so both destructive choices look alike.
        Text(
            "Hand over the squad",
            color = colors.statusDanger,
            style = IxvilinType.textSubEmphasis,
        )
    }
}
