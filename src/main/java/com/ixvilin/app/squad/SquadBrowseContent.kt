/*
 * Renders the squad browse screen body: a search field bound to the caller's query state, and
 * below it one view chosen from the current BrowseState. The caller owns all the state: this code
 * writes typed text into query, reads state, and only bumps attempt on retry. Loaded results
 * become a scrolling card of directory rows, with per-row timer visibility asked of pendingFor by
 * squad id.
 */
package com.ixvilin.app.squad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixvilin.app.designsystem.IxvilinColors
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.moderation.ModerationFlow
import com.ixvilin.app.moderation.ModerationStore
import com.ixvilin.app.net.dto.Squad

/**
 * The browse body — search field above the settled state — shown inside the
 * screen's scaffold. Retry re-arms the load through [attempt].
 */
@Composable
internal fun SquadBrowseContent(
    inset: PaddingValues,
    onBack: () -> Unit,
    query: MutableState<String>,
    colors: IxvilinColors,
    state: MutableState<BrowseState>,
    attempt: MutableState<Int>,
    pendingFor: (String) -> Boolean,
    moderation: ModerationStore,
    flow: ModerationFlow,
    onOpen: (Squad) -> Unit,
) {
    // The scaffold's inset padding is applied once here, so both the field and every state view
    // sit inside it.
    Column(Modifier.fillMaxSize().padding(inset)) {
        // Each keystroke is written straight into query; nothing here starts a search, so any
        // reaction to the text belongs to whoever observes that state.
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            singleLine = true,
            placeholder = {
                Text(
                    "Search squads",
                    style = IxvilinType.textBody,
                    color = colors.textTertiary,
                )
            },
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
            textStyle = IxvilinType.textBody,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = IxvilinSpace.md, vertical = IxvilinSpace.xs),
        )

        // Reading state.value once into a local lets the is-checks smart-cast it, which a
        // MutableState property read cannot give.
        when (val loaded = state.value) {
            BrowseState.Loading ->
                SquadLoading("Looking for squads…")

            is BrowseState.Failed ->
                SquadFailure(
                    title = "Couldn't load squads",
                    body = "The server didn't answer who's out there. " +
                        "Nothing is lost — try again.",
                    detail = loaded.detail,
                    onRetry = { attempt.value += 1 },
                )

            is BrowseState.Loaded -> if (loaded.squads.isEmpty()) {
                // Title, hint and action use loaded.query, the query the result was built for, not
                // the live field text, which may already differ. The action shows only for a blank
                // query: "  " trims to empty and offers "Start a squad", while "ab" offers none.
                SquadEmpty(
                    title = SquadCopy.emptyTitle(loaded.query),
                    message = SquadBrowseRules.emptyHint(loaded.query),
                    action = if (loaded.query.trim().isEmpty()) "Start a squad" else null,
                    onAction = onBack,
                )
            } else {
                // Only the loaded list scrolls; the search field above stays fixed.
                Column(Modifier.verticalScroll(rememberScrollState()).padding(IxvilinSpace.md)) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(colors.bgSurface, RoundedCornerShape(IxvilinSpace.sm)),
                    ) {
                        loaded.squads.forEachIndexed { index, squad ->
                            SquadDirectoryRow(
                                squad = squad,
                                showTimer = pendingFor(squad.id),
                                moderation = moderation,
                                flow = flow,
                                onOpen = { onOpen(squad) },
                            )
                            // Dividers go between rows only: with three squads, lastIndex is 2, so
                            // indices 0 and 1 get one each, two in all.
                            if (index < loaded.squads.lastIndex) {
                                // The 56.dp start padding insets each divider rather than running
                                // it edge to edge.
                                HorizontalDivider(
                                    color = colors.lineHairline,
                                    modifier = Modifier.padding(start = 56.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
