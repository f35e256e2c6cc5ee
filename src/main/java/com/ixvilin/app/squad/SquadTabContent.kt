/*
 * The squad tab picks one of four views from a snapshot of the store's state: a failure with
 * retry, onboarding, a loading placeholder or the squad screen. Navigation runs through two shared
 * mutable states, openId and page, which open writes as a pair. Sheet callbacks only set which
 * sheet is shown. Retry launches loadSquad in the given coroutine scope, which refreshes the
 * store's data one call after another. Callbacks are wrapped in remember, most of them keyed on
 * the values they capture, so recompositions reuse the same lambda instances.
 */
package com.ixvilin.app.squad

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.ixvilin.app.data.LocalRun
import com.ixvilin.app.moderation.ModerationFlow
import com.ixvilin.app.moderation.ModerationStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The squad tab's content, padded by [inset]: a load failure, the onboarding
 * screen, a loading placeholder or the squad screen, depending on the store's
 * state.
 */
internal class SquadTabContent(
    private val scope: CoroutineScope,
    private val store: SquadStore,
    private val cityId: String?,
    private val runs: List<LocalRun>,
    private val flow: ModerationFlow,
    private val openId: MutableState<String?>,
    private val page: MutableState<SquadPage>,
    private val squad: com.ixvilin.app.net.dto.Squad?,
    private val moderation: ModerationStore,
    private val blocksHeld: Int?,
    private val contestedCount: Int,
    private val onStartRun: (() -> Unit)?,
    private val storeState: State<SquadStore.State>,
    private val sheet: MutableState<SquadSheet>,
) {
    /**
     * As an operator, invoke lets a caller draw the tab by calling the instance itself, for
     * example content(innerPadding), with the padding applied inside the full-size box.
     */
    @Composable
    operator fun invoke(inset: PaddingValues) {
        Box(
            modifier = Modifier.fillMaxSize().padding(inset),
            contentAlignment = Alignment.TopStart,
        ) {
            // Copying loadFailure into a local lets the null check in the first branch smart-cast
            // it, so title, body and detail can be read without a second null check.
            val failure = storeState.value.loadFailure
            // Only the first matching branch shows. With loadFailed true but loadFailure null, the
            // failure branch is skipped and the later checks decide. A known squad count of zero
            // reaches onboarding before the squad == null loading check.
            when {
                // A failed load is shown as such before anything else.
                storeState.value.loadFailed && failure != null -> {
                    // SquadCopy.failure returns a pair that is split here into the heading and the
                    // body text.
                    val (title, body) = SquadCopy.failure(failure)
                    SquadFailure(
                        title = title,
                        body = body,
                        detail = failure.detail,
                        onRetry = remember(scope, store) {
                            {
                                // Each tap launches a new reload in the supplied scope, and the
                                // click handler returns at once.
                                scope.launch { loadSquad(store) }
                            }
                        },
                    )
                }
                // Onboarding shows only for an empty profile, not while the
                // squad is still loading or after a load failure.
                storeState.value.hasNoSquad -> SquadOnboardingScreen(
                    state = storeState.value,
                    cityId = cityId,
                    latestSoloRunEnd = SquadOnboardingRules.latestSoloRunEnd(runs),
                    flow = flow,
                    onBrowse = remember(openId, page) { { open(openId, page, SquadPage.Browse) } },
                    onOpenRequested = remember(openId, page) {
                        { it -> open(openId, page, SquadPage.Detail, it) }
                    },
                    onCreate = remember(store, cityId) { { name -> store.createSquad(name, cityId) } },
                    onJoin = remember(store) { { code -> store.joinByCode(code) } },
                )
                // The squad is still loading.
                squad == null -> SquadLoading("Finding your squad\u2026")
                else -> SquadScreen(
                    squad = squad,
                    state = storeState.value,
                    store = moderation,
                    flow = flow,
                    blocksHeld = blocksHeld,
                    contested = contestedCount,
                    // New until one of this squad's runs has reached the server.
                    isNewSquad = runs.none { it.squadId == squad.id && it.serverRunId != null },
                    onStartRun = onStartRun,
                    onInvite = remember { { sheet.value = SquadSheet.Invite } },
                    onEditCrest = remember { { sheet.value = SquadSheet.Crest } },
                    onRename = remember { { sheet.value = SquadSheet.Rename } },
                    onHandOver = remember { { sheet.value = SquadSheet.HandOver } },
                    onOpenRequests = remember(openId, page) {
                        { open(openId, page, SquadPage.Requests) }
                    },
                    onOpenMember = remember(openId, page) {
                        { m -> open(openId, page, SquadPage.Member, m.userId) }
                    },
                    onLeave = remember(store) {
                        { store.leave() }
                    },
                )
            }
        }
    }
}

/** Shows [target], drilled into [id] when it has one. */
internal fun open(
    openId: MutableState<String?>,
    page: MutableState<SquadPage>,
    target: SquadPage,
    id: String? = null,
) {
    // id defaults to null, so opening a page without an id, such as Browse or Requests, clears any
    // id left over from an earlier Detail or Member visit.
    openId.value = id
    page.value = target
}

/** Reloads membership, the squad profile, the join-request inbox and own join requests, in order. */
internal suspend fun loadSquad(store: SquadStore) {
    // Each refresh is awaited before the next one starts. If one throws, the exception propagates
    // and the refreshes after it do not run.
    store.refreshMe()
    store.refreshSquad()
    store.refreshIncoming()
    store.refreshMyJoinRequests()
}
