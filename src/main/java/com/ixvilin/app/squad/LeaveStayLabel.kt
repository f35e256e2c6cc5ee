/*
 * Renders fixed text in the secondary text colour and the plain sub style, unlike the
 * danger-coloured, emphasised leave labels in this package.
 */
package com.ixvilin.app.squad

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixvilin.app.designsystem.IxvilinColors
import com.ixvilin.app.designsystem.IxvilinType

/** The label of the leave section's "Stay" button. */
internal class LeaveStayLabel(
    private val colors: IxvilinColors,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("Stay", color = colors.textSecondary, style = IxvilinType.textSub)
    }
}
