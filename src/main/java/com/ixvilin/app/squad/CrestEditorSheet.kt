/*
 * Renders a modal bottom sheet that walks a squad's tag and crest through a fixed sequence of
 * steps and saves the difference from the starting values through the caller's suspend `onSave`.
 * The sheet holds a draft crest, tag, current step, the latest refusal and the last draft the
 * server refused as Compose state, and every screen reads and writes those same values. Tile grids
 * and small canvas glyphs preview each choice against the current draft. When a save fails,
 * `handleCrestFailure` turns the error into a `CrestRefusal`, and the sheet uses it to show
 * banners, lock fields, jump back to the Tag step or block resending the same crest.
 */
package com.ixvilin.app.squad

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.width
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import com.ixvilin.app.designsystem.SquadCrestView
import com.ixvilin.app.designsystem.divisionPath
import com.ixvilin.app.designsystem.emblemPath
import com.ixvilin.app.designsystem.shieldPath
import com.ixvilin.app.net.dto.CrestSuggestion
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvilin.app.designsystem.MapColors
import com.ixvilin.app.designsystem.SquadCrest
import com.ixvilin.app.designsystem.IxvilinMetrics
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.designsystem.IxvilinMicroLabel
import com.ixvilin.app.designsystem.drawTinctureHatch
import com.ixvilin.app.moderation.ModerationFlow
import com.ixvilin.app.net.dto.CrestPatchRequest
import com.ixvilin.app.net.dto.Squad
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Step-by-step editor for a squad's crest and tag, shown as a bottom sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CrestEditorSheet(
    squad: Squad,
    isMutating: Boolean,
    flow: ModerationFlow,
    onSave: suspend (CrestPatchRequest) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = IxvilinTheme.colors
    val scope = rememberCoroutineScope()
    // Keyed on `squad.id`, so the starting crest stays fixed while the sheet is open and the patch
    // always compares against it. Opening the sheet for another squad re-runs this block along
    // with the draft and tag states.
    val initialCrest = remember(squad.id) { squad.displayCrest }
    // This value is not remembered. It is read fresh from `squad` on each recomposition, but the
    // `tag` state below only takes it when `squad.id` changes.
    val initialTag = squad.tag ?: ""
    var draft by remember(squad.id) { mutableStateOf(initialCrest) }
    var tag by remember(squad.id) { mutableStateOf(initialTag) }
    // `step` and `refusal` have no key, so they survive a change of `squad.id` within the same
    // sheet instance.
    var step by remember { mutableStateOf(CrestStep.Tag) }
    var refusal by remember { mutableStateOf(CrestRefusal()) }
    /** Draft that the server has already refused — the SAME draft is not sent again. */
    var refusedDraft by remember { mutableStateOf<SquadCrest?>(null) }
    // Recomputed on every recomposition from the starting and current values. Both the Save
    // button's enabled check and the request body come from this value.
    val patch = SquadRules.crestPatch(initialCrest, draft, initialTag, tag)

    /** Applies a crest draft change and unblocks the draft if it differs from the refused one. */
    fun setDraft(next: SquadCrest) {
        draft = next
        if (refusedDraft != null && next != refusedDraft) {
            refusedDraft = null
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = colors.bgBase,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The preview strip gets a tag only when it is exactly three characters long, e.g.
            // "AB" shows no lettering and "ABC" does.
            val stripTag = if (tag.length == 3) tag else null
            CrestScaleStrip(
                crest = draft,
                tag = stripTag,
                modifier = Modifier.padding(horizontal = IxvilinSpace.md),
            )
            // Progress dashes, one per step.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = IxvilinSpace.md, vertical = IxvilinSpace.sm),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A dash is filled when its ordinal is at or below the current step's ordinal. For
                // example, with the current ordinal at 2, the first three dashes are filled.
                CrestStep.entries.forEach { s ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(3.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(if (s.ordinal <= step.ordinal) colors.brandFill else colors.bgRaised),
                    )
                }
            }

            // `fill = false` lets this scrolling area take only the space it needs, up to the
            // remaining height. The button row below therefore stays on screen instead of being
            // pushed off by long content.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(IxvilinSpace.md),
                verticalArrangement = Arrangement.spacedBy(IxvilinSpace.md),
            ) {
                Text(step.title, color = colors.textPrimary, style = IxvilinType.displaySection)

                // The crest suggestion banner assigns `draft` directly rather than going through
                // `setDraft`, so it clears `refusedDraft` itself. If `applySuggestion` returns
                // null, the draft is left unchanged and only an error is shown.
                refusal.crestSuggestion?.let { suggestion ->
                    SuggestionBanner(
                        message = SquadCopy.crestSuggestion(suggestion, draft, squad.cityId),
                        action = "Use it",
                        onClick = {
                            val fixed = SquadRules.applySuggestion(draft, suggestion)
                            refusal = if (fixed == null) {
                                // This builds a fresh `CrestRefusal`, which replaces the whole
                                // previous refusal, frozen fields included.
                                CrestRefusal(errorText = "The server's suggestion didn't fit. Pick a different pair.")
                            } else {
                                CrestRefusal()
                            }
                            fixed?.let {
                                draft = it
                                refusedDraft = null
                            }
                        },
                    )
                }
                // Accepting the tag suggestion overwrites the tag and resets the refusal to its
                // defaults. The sheet stays on the current step.
                refusal.tagSuggestion?.let { suggestion ->
                    SuggestionBanner(
                        message = CrestEditorRules.tagBannerText(
                            suggestion,
                            tag,
                            refusal.isFilterRefusal,
                        ),
                        action = "Use $suggestion",
                        onClick = {
                            tag = suggestion
                            refusal = CrestRefusal()
                        },
                    )
                }
                refusal.errorText?.let {
                    Text(
                        it,
                        color = if (refusal.isFilterRefusal) {
                            // Filter refusals use the contested badge ink, and every other error
                            // text uses the danger colour.
                            colors.badgeContested.ink
                        } else {
                            colors.statusDanger
                        },
                        style = IxvilinType.textFoot,
                    )
                    if (refusal.isFilterRefusal) {
                        // Appeal is offered only for filter refusals. It passes the tag as
                        // currently typed, which may differ from the one that was refused if the
                        // user has edited it since.
                        TextButton(onClick = { flow.appeal("tag", tag) }) {
                            Text("Appeal", color = colors.textPrimary, style = IxvilinType.textSubEmphasis)
                        }
                    }
                }
                // A step with a null `frozenKey` can never be frozen. Otherwise it is frozen only
                // when the latest refusal lists that key in `frozenFields`.
                val frozen = step.frozenKey != null && step.frozenKey in refusal.frozenFields
                if (frozen) {
                    Text(
                        "Locked at Rank III. Your tinctures and tag can still change.",
                        color = colors.statusWarn,
                        style = IxvilinType.textFoot,
                    )
                }

                when (step) {
                    CrestStep.Tag -> {
                        IxvilinMicroLabel("Squad")
                        Text(squad.name, color = colors.textPrimary, style = IxvilinType.textBody)
                        IxvilinMicroLabel("Tag")
                        // Every edit goes through `CrestEditorRules.cleanTag` before being stored.
                        // Editing drops any stale tag suggestion but keeps the rest of the
                        // refusal, such as the error text and frozen fields.
                        OutlinedTextField(
                            value = tag,
                            onValueChange = {
                                tag = CrestEditorRules.cleanTag(it)
                                refusal = refusal.copy(tagSuggestion = null)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = IxvilinType.metricMedium,
                            placeholder = { Text("ABC", color = colors.textSecondary) },
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.Characters,
                                autoCorrectEnabled = false,
                            ),
                            singleLine = true,
                        )
                        // The hint switches on length alone. Uniqueness is left to the server at
                        // save time.
                        Text(
                            if (tag.length == 3) {
                                "Unique per city. The server checks when you save."
                            } else {
                                "Three letters, A–Z."
                            },
                            color = colors.textSecondary,
                            style = IxvilinType.textFoot,
                        )
                    }

                    // A pair counts as selected only when both the field and the charge match.
                    // These tiles take no `disabled` flag, so tinctures stay editable even when
                    // other steps are frozen.
                    CrestStep.Tinctures -> TileGrid(columns = 4, options = SquadCrest.tincturePairs) { pair ->
                        val selected = draft.field == pair.first && draft.charge == pair.second
                        Tile(
                            selected = selected,
                            label = "${pair.first.displayName} · ${pair.second.displayName}",
                            onClick = { setDraft(draft.copy(field = pair.first, charge = pair.second)) },
                            icon = { TincturePairSwatch(pair = pair, size = 44.dp) },
                        )
                    }

                    // When frozen, every tile is disabled and grid scrolling is turned off. Each
                    // glyph previews the division in the draft's current tinctures.
                    CrestStep.Division -> TileGrid(
                        columns = 4,
                        options = SquadCrest.Division.entries.toList(),
                        frozenIfLocked = frozen,
                    ) { division ->
                        Tile(
                            selected = draft.division == division,
                            label = division.displayName,
                            disabled = frozen,
                            onClick = { setDraft(draft.copy(division = division)) },
                            icon = {
                                DivisionGlyph(
                                    division = division,
                                    field = draft.field,
                                    charge = draft.charge,
                                    modifier = Modifier.size(42.dp),
                                )
                            },
                        )
                    }

                    // The emblem previews reuse the draft's division and tinctures, so each tile
                    // shows the crest as it would look with that emblem.
                    CrestStep.Emblem -> TileGrid(
                        columns = 4,
                        options = SquadCrest.Emblem.entries.toList(),
                        frozenIfLocked = frozen,
                    ) { emblem ->
                        Tile(
                            selected = draft.emblem == emblem,
                            label = emblem.displayName,
                            disabled = frozen,
                            onClick = { setDraft(draft.copy(emblem = emblem)) },
                            icon = {
                                EmblemGlyph(
                                    emblem = emblem,
                                    division = draft.division,
                                    field = draft.field,
                                    charge = draft.charge,
                                    modifier = Modifier.size(42.dp),
                                )
                            },
                        )
                    }

                    // The options here are the allocatable shapes only. Each preview is the full
                    // draft with just the shape swapped.
                    CrestStep.Shape -> {
                        TileGrid(
                            columns = 3,
                            options = SquadCrest.ShieldShape.allocatable,
                            frozenIfLocked = frozen,
                        ) { shape ->
                            Tile(
                                selected = draft.shape == shape,
                                label = shape.displayName,
                                disabled = frozen,
                                onClick = { setDraft(draft.copy(shape = shape)) },
                                icon = {
                                    CrestHero(
                                        crest = draft.copy(shape = shape),
                                        fontSize = 17.sp,
                                        modifier = Modifier.size(46.dp),
                                    )
                                },
                            )
                        }
                    }

                    CrestStep.Confirm -> {
                        // An empty tag is shown as a dash rather than a blank value.
                        ConfirmRow("Tag", tag.ifEmpty { "—" })
                        ConfirmRow("Tinctures", "${draft.field.displayName} · ${draft.charge.displayName}")
                        ConfirmRow("Division", draft.division.displayName)
                        ConfirmRow("Emblem", draft.emblem.displayName)
                        ConfirmRow("Shield", draft.shape.displayName)
                        ConfirmRow("Rank", SquadCrest.rankTitle(draft.rank))
                        Text(
                            "The server checks uniqueness in your city when you save. " +
                                "If this crest is taken you'll be offered the nearest free one.",
                            color = colors.textSecondary,
                            style = IxvilinType.textFoot,
                        )
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.bgSurface)
                    .padding(IxvilinSpace.md),
                horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // On the Tag step the left button dismisses the sheet; on any other step it moves
                // to `step.previous`, keeping all draft edits.
                TextButton(onClick = { if (step == CrestStep.Tag) onDismiss() else step = step.previous }) {
                    Text(if (step == CrestStep.Tag) "Cancel" else "Back")
                }
                RowSpacer()
                if (step == CrestStep.Confirm) {
                    // Save needs three things: a non-empty patch, no mutation already in flight,
                    // and a draft that differs from the last refused one. Sending the exact crest
                    // the server just rejected is therefore not possible.
                    val canSubmit = !with(SquadRules) { patch.isEmpty() } && !isMutating &&
                        (refusedDraft == null || refusedDraft != draft)
                    // Before sending, the refusal is reset but `frozenFields` is kept, so locked
                    // steps stay locked while a retry is pending.
                    Button(
                        onClick = {
                            refusal = CrestRefusal(frozenFields = refusal.frozenFields)
                            val sent = draft
                            scope.launch {
                                // patch is the value captured when this recomposition ran, so the
                                // request matches the Confirm screen shown at tap time. A blocking
                                // refusal stores the crest that was sent as refusedDraft, which
                                // keeps Next disabled until the crest changes again.
                                runCatching { onSave(patch) }
                                    .fold(
                                        onSuccess = { onDismiss() },
                                        onFailure = { err ->
                                            if (err is CancellationException) throw err
                                            val refused = handleCrestFailure(
                                                error = err,
                                                attempted = patch,
                                                draft = draft,
                                                tag = tag,
                                                onError = { refusal = it },
                                                onSuggest = { suggestion ->
                                                    SquadRules.applySuggestion(draft, suggestion)?.let { fixed ->
                                                        draft = fixed
                                                        // A suggestion that fits replaces the draft and
                                                        // lifts the block, so the suggested crest can be
                                                        // saved straight away.
                                                        refusedDraft = null
                                                    } ?: run {
                                                        // This replaces the refusal set by `onError` earlier
                                                        // in `handleCrestFailure` with a plain error,
                                                        // dropping its other fields.
                                                        refusal = CrestRefusal(
                                                            errorText =
                                                                "The server's suggestion didn't fit. Pick a different pair.",
                                                        )
                                                    }
                                                },
                                                toTagStep = {
                                                    step = CrestStep.Tag
                                                    refusedDraft = null
                                                },
                                            )
                                            if (refused.blocksNext) refusedDraft = sent
                                        },
                                    )
                            }
                        },
                        enabled = canSubmit,
                    ) {
                        // The label follows the caller's `isMutating` flag, not the local
                        // coroutine.
                        Text(if (isMutating) "Saving…" else "Save crest")
                    }
                } else {
                    // Next has the same refused-draft check as Save, but it does not look at the
                    // patch or at `isMutating`.
                    Button(
                        onClick = { step = step.next },
                        enabled = refusedDraft == null || refusedDraft != draft,
                    ) { Text("Next") }
                }
            }
        }
    }
}

/**
 * Shows a warn-coloured box with the message and one action button. Callers decide what the action
 * does.
 */
@Composable
private fun SuggestionBanner(message: String, action: String, onClick: () -> Unit) {
    val badge = IxvilinTheme.colors.badgeWarn
    val shape = RoundedCornerShape(IxvilinSpace.sm)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(badge.background, shape)
            .border(IxvilinMetrics.hairlineWidth, badge.border, shape)
            .padding(IxvilinSpace.sm),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xs),
    ) {
        Text(
            text = message,
            color = IxvilinTheme.colors.textPrimary,
            style = IxvilinType.textFoot,
        )
        Button(onClick = onClick) {
            Text(action, style = IxvilinType.textSubEmphasis)
        }
    }
}

/**
 * Lays out `options` in a fixed number of columns, capped at 420dp tall. The cap matters because
 * the grid sits inside a vertically scrolling column, and a lazy grid measured with unbounded
 * height throws. `frozenIfLocked` only turns off the grid's own scrolling; disabling tiles is up
 * to `content`.
 */
@Composable
private fun <T> TileGrid(
    columns: Int,
    options: List<T>,
    frozenIfLocked: Boolean = false,
    content: @Composable (T) -> Unit,
) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
        horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.xs),
        userScrollEnabled = !frozenIfLocked,
    ) {
        items(options) { content(it) }
    }
}

/**
 * Draws one selectable option: icon in a 50dp box over a label of at most two lines. Unselected
 * tiles get a zero-width border in the surface colour, so they show no outline. `disabled` stops
 * clicks but keeps the tile visible.
 */
@Composable
internal fun Tile(
    selected: Boolean,
    label: String,
    disabled: Boolean = false,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    val colors = IxvilinTheme.colors
    val shape = RoundedCornerShape(IxvilinSpace.sm)
    // Unselected tiles sit on bgSurface; selection is a 2.5dp brand outline.
    Column(
        modifier = Modifier
            .clip(shape)
            .background(colors.bgSurface)
            .border(
                width = if (selected) 2.5.dp else 0.dp,
                color = if (selected) colors.brandFill else colors.bgSurface,
                shape = shape,
            )
            .clickable(enabled = !disabled, onClick = onClick)
            .padding(IxvilinSpace.xs),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xxs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.height(50.dp).fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            icon()
        }
        Text(
            text = label,
            color = colors.textSecondary,
            style = IxvilinType.labelMicro,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}

/** Tincture colour strip with its heraldic hatch drawn in the crest stroke at 0.55 alpha. */
@Composable
private fun HatchSwatch(tincture: SquadCrest.CrestTincture) {
    // The hatch is drawn in `drawBehind`, which comes after `background` in the modifier chain, so
    // it lands over the tincture colour.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(18.dp)
            .background(tincture.color)
            .drawBehind {
                drawTinctureHatch(
                    tincture.hatch,
                    MapColors.crestStroke.copy(alpha = 0.55f),
                    1.4.dp,
                    3.2.dp,
                )
            },
    )
}

@Composable
private fun ConfirmRow(label: String, value: String) {
    val colors = IxvilinTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = colors.textSecondary, style = IxvilinType.textFoot)
        RowSpacer()
        Text(value, color = colors.textPrimary, style = IxvilinType.textSubEmphasis)
    }
}

/** A field/charge pair as two hatched strips, the field over the charge. */
@Composable
private fun TincturePairSwatch(pair: Pair<SquadCrest.CrestTincture, SquadCrest.CrestTincture>, size: Dp) {
    // The field strip is stacked over the charge strip, and both are clipped together to one
    // rounded shape.
    Column(Modifier.width(size).clip(RoundedCornerShape(IxvilinSpace.xxs))) {
        HatchSwatch(pair.first)
        HatchSwatch(pair.second)
    }
}

/** A heater shield in [field] with [division]'s charge side in [charge]. */
@Composable
private fun DivisionGlyph(
    division: SquadCrest.Division,
    field: SquadCrest.CrestTincture,
    charge: SquadCrest.CrestTincture,
    modifier: Modifier = Modifier,
) {
    // Always drawn on the Heater shape, whatever the draft's shape, so division previews stay
    // comparable with one another.
    Canvas(modifier) { drawDividedShield(division, field, charge) }
}

/** [emblem] in the metal over the divided shield of [DivisionGlyph]. */
@Composable
private fun EmblemGlyph(
    emblem: SquadCrest.Emblem,
    division: SquadCrest.Division,
    field: SquadCrest.CrestTincture,
    charge: SquadCrest.CrestTincture,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier) {
        drawDividedShield(division, field, charge)
        // The emblem box is 0.56 of the smaller side, centred and raised by 4% of the height. For
        // example, on a 42dp square the box is about 23.5dp wide and lifted about 1.7dp.
        val side = size.minDimension * 0.56f
        val box = Rect(center.x - side / 2, center.y - side / 2 - size.height * 0.04f, center.x + side / 2, center.y + side / 2 - size.height * 0.04f)
        val path = emblemPath(emblem, box)
        // The emblem is filled with the field colour when the field is a metal, otherwise with the
        // charge colour. It is then outlined in the crest stroke.
        drawPath(path, if (field.isMetal) field.color else charge.color)
        drawPath(path, MapColors.crestStroke, style = Stroke(width = 1.dp.toPx()))
    }
}

/**
 * Fills the shield with the field colour, then draws the division path in the charge colour
 * clipped to the shield so it cannot spill past the edge. The outline is drawn last so it sits on
 * top of both fills.
 */
private fun DrawScope.drawDividedShield(
    division: SquadCrest.Division,
    field: SquadCrest.CrestTincture,
    charge: SquadCrest.CrestTincture,
) {
    val shield = shieldPath(SquadCrest.ShieldShape.Heater, size)
    drawPath(shield, field.color)
    clipPath(shield) { drawPath(divisionPath(division, size), charge.color) }
    drawPath(shield, MapColors.crestStroke, style = Stroke(width = 1.dp.toPx()))
}

/**
 * The whole crest as large as the slot allows. [fontSize] is the lettering size the caller pairs
 * with this crest; the crest itself carries no lettering.
 */
@Composable
private fun CrestHero(crest: SquadCrest, fontSize: TextUnit, modifier: Modifier = Modifier) {
    // The crest size is the smaller of the width and the height divided by 1.12. For example, in a
    // 46dp square, 46 / 1.12 ≈ 41.1dp, so the crest is about 41.1dp.
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        SquadCrestView(crest, crestSize = minOf(maxWidth, maxHeight / 1.12f))
    }
}

/**
 * Handles a refused crest save: shows the refusal, returns to the Tag step when the tag was refused,
 * and applies a suggested free crest. Returns the refusal.
 */
internal fun handleCrestFailure(
    error: Throwable,
    attempted: CrestPatchRequest,
    draft: SquadCrest,
    tag: String,
    onError: (CrestRefusal) -> Unit,
    onSuggest: (CrestSuggestion) -> Unit,
    toTagStep: () -> Unit,
): CrestRefusal {
    // The steps run in this order: report the refusal, switch to the Tag step if the refusal
    // points there, then apply any crest suggestion. Because `onSuggest` runs last, it can
    // overwrite the refusal that `onError` just set.
    val refusal = CrestEditorRules.refusal(error, tag)
    onError(refusal)
    if (refusal.step == CrestStep.Tag) toTagStep()
    refusal.crestSuggestion?.let(onSuggest)
    return refusal
}
