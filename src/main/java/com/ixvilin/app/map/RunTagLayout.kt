package com.ixvilin.app.map

import com.ixvilin.app.runengine.Block
import com.ixvilin.app.runengine.Coordinate

/**
 * Runner tag placements: one tag per held Block of another squad, at that block's
 * territory crest anchor from [TerritoryLayout]. Only produced when the viewport spans
 * at most [maxLatitudeSpanForTags] degrees of latitude. Mine are excluded.
 */
object RunTagLayout {
    /** Largest viewport latitude span, in degrees, at which tags are shown. */
    const val maxLatitudeSpanForTags = 5.3e-3

    /** Most tags shown at once. */
    const val maxTags = 5

    /**
     * areaM2 is kept only to order tags and break ties.
     */
    data class Tag(val squadId: String, val tag: String, val anchor: Coordinate, val areaM2: Double)

    /**
     * `region` is the Runner's viewport; null or a span above [maxLatitudeSpanForTags]
     * yields no placements. Holdings whose squad has no tag are skipped. At most
     * [maxTags] results, largest area first, ties broken by squad id.
     */
    fun placements(
        held: List<Pair<Block, String>>,
        mySquadId: String?,
        tagFor: (String) -> String?,
        region: MapViewport?,
    ): List<Tag> {
        /**
         * A null viewport or a span wider than the limit yields nothing before any territory work
         * is done.
         */
        if (region == null || region.latitudeSpan > maxLatitudeSpanForTags) return emptyList()
        /**
         * Own squad placements are removed. Squads without a tag are removed before the cut to
         * maxTags, so they never take a slot.
         */
        return TerritoryLayout.placements(held, mySquadId)
            .filterNot { it.isMine }
            .mapNotNull { placement -> tagFor(placement.squadId)?.let { Tag(placement.squadId, it, placement.anchor, placement.areaM2) } }
            .sortedWith(compareByDescending<Tag> { it.areaM2 }.thenBy { it.squadId })
            .take(maxTags)
    }
}
