package com.ixvilin.app.profile

import androidx.compose.runtime.Composable
import com.ixvilin.app.designsystem.Appearance

internal class AppearanceRow(
    private val appearance: Appearance,
    private val onAppearance: (Appearance) -> Unit,
) {
    @Composable
    operator fun invoke() {
                    // Shows the enum name. With three entries, ordinal 2 gives (2 + 1) % 3 = 0,
                    // back to the first.
                    ValueRow("Appearance", appearance.name, onClick = {
                        // Cycle to the next appearance, wrapping around after the last one.
                        onAppearance(Appearance.entries[(appearance.ordinal + 1) % Appearance.entries.size])
                    })
    }
}
