/*
 * Renders a single-field nickname editor inside a scaffold with a back-arrow top bar and a static
 * footer hint. One NicknameEditModel is created with the API and onSaved callback. Its begin is
 * called with the starting nickname once, when the screen first enters composition. The model,
 * starting value and back callback are then passed to NicknameEditField, which does the editing.
 */
package com.ixvilin.app.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
 * Einzelfeld-Editor für den Nickname. State lebt in [NicknameEditModel]; diese
 * Funktion enthält nur das UI.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NicknameEditScreen(
    current: String,
    api: IxvilinApi,
    onSaved: (User) -> Unit,
    onBack: () -> Unit,
) {
    val c = IxvilinTheme.colors
    // remember has no keys, so the model keeps the api and onSaved given on first composition even
    // if later calls pass different ones.
    val model = remember { NicknameEditModel(api, onSaved) }
    // Keyed on Unit, this runs only once per entry into composition, so a later change to current
    // does not call begin again.
    LaunchedEffect(Unit) {
        model.begin(current)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Nickname") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.bgBase),
            )
        },
        containerColor = c.bgBase,
    ) { inset ->
        Column(
            modifier = Modifier.fillMaxSize().padding(inset).padding(IxvilinSpace.md),
            verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xs),
        ) {
            // The field also receives current and onBack directly, next to the model that was
            // already seeded with current.
            NicknameEditField(model, current, onBack)
            // This is only a hint; no character or length check happens in this composable.
            Text(
                "2–40 characters: letters, digits, _ . - only.",
                color = c.textTertiary, style = IxvilinType.textFoot,
            )
        }
    }
}
