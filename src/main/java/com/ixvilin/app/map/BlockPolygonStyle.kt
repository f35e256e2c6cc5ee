package com.ixvilin.app.map

import androidx.compose.ui.graphics.Color
import com.ixvilin.app.designsystem.MapColors
import com.ixvilin.app.designsystem.Tincture
import com.ixvilin.app.designsystem.TinctureHatch
import com.ixvilin.app.designsystem.DarkColors
import com.ixvilin.app.net.dto.RunslotState

/**
 * The rendering rule for a runslot polygon.
 *
 * Construction (how the runslot is held) and tincture (colour of the fill + heavy edge)
 * are kept as separate dimensions.
 */
data class BlockPolygonStyle(
    val construction: Construction,
    /** Colour identity of the owner squad. */
    val tincture: Tincture,
    /** 0–1; from [AthleticDark.fillOpacity] over the owner's heat, a held runslot counting as full heat. */
    val fillOpacity: Double,
    /** Held runslots carry the tincture's hatch. */
    val hatch: TinctureHatch?,
    val hatchOpacity: Double,
    val strokeColor: Color,
    /** px — hairline for Unowned/Brushed, heavier for Held/Contested. */
    val strokeWidth: Float,
    /** empty = solid */
    val dashPattern: List<Float>,
    val isContested: Boolean,
) {
    /**
     * resolve never returns CacheMiss; only neutralFallback carries it.
     */
    enum class Construction { CacheMiss, Unowned, Brushed, Held }

    /** The polygon fill colour — the tincture, at [fillOpacity]. */
    val fillColor: Color get() = tincture.onDarkMap

    companion object {
        /**
         * The placeholder fill, 0.15, is heavier than the unowned fill, 0.06, so a cache miss and
         * an unowned runslot render differently.
         */
        const val cacheMissFillOpacity: Double = 0.15
        const val unownedFillOpacity: Double = 0.06
        const val heldHatchOpacity: Double = 0.72
        const val contestedHatchOpacity: Double = 0.5
        const val hairlineWidth: Float = 1f
        const val heldStrokeWidth: Float = 1.5f

        /** The cache-miss placeholder. */
        val neutralFallback = BlockPolygonStyle(
            construction = Construction.CacheMiss,
            tincture = Tincture.Argent,
            fillOpacity = cacheMissFillOpacity,
            hatch = null,
            hatchOpacity = 0.0,
            strokeColor = MapColors.mapBlockBorder,
            strokeWidth = hairlineWidth,
            dashPattern = emptyList(),
            isContested = false,
        )

        /**
         * Resolve the rendering rule for a state.
         *
         * @param mySquadId     the local user's squad; its runslots always use [Tincture.Ember].
         * @param tinctureFor   maps an owner squad id to its tincture.
         */
        fun resolve(
            state: RunslotState,
            mySquadId: String?,
            tinctureFor: (String) -> Tincture,
        ): BlockPolygonStyle {
            // No owner always gives the faint Unowned style, whatever state or contestedState
            // says.
            val owner = state.ownerSquadId
                ?: return BlockPolygonStyle(
                    construction = Construction.Unowned,
                    tincture = Tincture.Argent,
                    fillOpacity = unownedFillOpacity,
                    hatch = null,
                    hatchOpacity = 0.0,
                    strokeColor = MapColors.mapBlockBorder,
                    strokeWidth = hairlineWidth,
                    dashPattern = emptyList(),
                    isContested = false,
                )

            // With a null mySquadId this is always false, so every owner's tincture comes from
            // tinctureFor.
            val isMine = owner == mySquadId
            val tincture = if (isMine) Tincture.Ember else tinctureFor(owner)
            val isHeld = state.isHeldByServer
            val isContested = state.isContested
            // A held runslot counts as full heat, 100, whatever ownerHeat says; an unheld one with
            // no ownerHeat counts as 0.
            val heat = if (isHeld) 100.0 else (state.ownerHeat ?: 0.0)

            // An owned runslot the server does not hold is Brushed, with no hatch and a fill from
            // its own heat.
            return BlockPolygonStyle(
                construction = if (isHeld) Construction.Held else Construction.Brushed,
                tincture = tincture,
                fillOpacity = AthleticDark.fillOpacity(heat),
                hatch = if (isHeld) tincture.hatch else null,
                hatchOpacity = if (!isHeld) 0.0 else if (isContested) contestedHatchOpacity else heldHatchOpacity,
                strokeColor = when {
                    // Contested is checked before held, so a contested runslot takes the warning
                    // colour, the 2.5 px width and the dash pattern even when it is also held.
                    isContested -> DarkColors.statusWarn
                    isHeld -> tincture.onDarkMap
                    else -> MapColors.mapBlockBorder
                },
                strokeWidth = when {
                    isContested -> AthleticDark.contestedOutlineStrokeWidth
                    isHeld -> heldStrokeWidth
                    else -> hairlineWidth
                },
                dashPattern = if (isContested) AthleticDark.contestedDashPattern else emptyList(),
                isContested = isContested,
            )
        }
    }
}
