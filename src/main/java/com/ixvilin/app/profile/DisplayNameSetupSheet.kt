/*
 * Shows a full-screen name prompt whose editing and saving belong to one remembered
 * NicknameEditModel. The model is seeded once with the suggested name, and NicknameEditField gets
 * the model and uses onDone as its close callback.
 */
package com.ixvilin.app.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.net.IxvilinApi
import com.ixvilin.app.net.dto.User

/**
 * First-launch display-name setup, presented as a non-dismissable full-screen takeover
 * (back blocked) until saved. Uses [NicknameEditField] for validation and save.
 */
@Composable
fun DisplayNameSetupSheet(
    suggested: String,
    api: IxvilinApi,
    onSaved: (User) -> Unit,
    onDone: () -> Unit,
) {
    // Because remember has no keys, one model lives for the whole composition, and it keeps the
    // api and onSaved given on first composition.
    val model = remember { NicknameEditModel(api, onSaved) }
    // A Unit key runs this once on entering composition, so a later change to suggested does not
    // reseed the model.
    LaunchedEffect(Unit) { model.begin(suggested) }

    // Non-dismissable: block back so there's no escape until a name is saved.
    BackHandler(enabled = true) {}

    Column(
        Modifier
            .fillMaxSize()
            .background(IxvilinTheme.colors.bgBase)
            .safeDrawingPadding()
            .padding(IxvilinSpace.lg),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.md),
    ) {
        // With weights 1 and 2, one third of the spare height sits above the content and two
        // thirds below, which lifts it above centre.
        Spacer(Modifier.weight(1f))
        Text(
            "Choose your display name",
            style = IxvilinType.displayTitle,
            color = IxvilinTheme.colors.textPrimary,
        )
        Text(
            "This is how your squad and rivals will see you. 2–40 characters: letters, digits, _ . - only.",
            style = IxvilinType.textFoot,
            color = IxvilinTheme.colors.textSecondary,
        )
        NicknameEditField(model, suggested, onClose = onDone)
        Spacer(Modifier.weight(2f))
    }
}
