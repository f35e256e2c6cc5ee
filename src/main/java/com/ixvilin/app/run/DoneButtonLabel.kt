package com.ixvilin.app.run

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixvilin.app.designsystem.IxvilinType

// Label content for the run screen's "Done" button.
internal val doneButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Done", style = IxvilinType.textSubEmphasis)
}
