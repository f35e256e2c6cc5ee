package com.ixvilin.app.map

import com.ixvilin.app.designsystem.SquadCrest
import com.ixvilin.app.designsystem.Tincture
import com.ixvilin.app.net.dto.Squad

/**
 * The map's identity for a squad id. Each field is populated only where it is known.
 */
data class MapSquadIdentity(
    val squadId: String,
    val tincture: Tincture? = null,
    val name: String? = null,
    val crest: SquadCrest? = null,
    /** The squad's short tag. */
    val tag: String? = null,
) {
    /**
     * Own squad never gets a tincture, even with colorHex set; a missing colorHex or crest leaves
     * that field null, while name and tag are copied as they are.
     */
    companion object {
        /**
         * Lifts a fetched [Squad]. Your own squad gets no tincture; any other squad gets the nearest
         * tincture to its color, if it has one. The wire crest is always mapped.
         */
        fun from(squad: Squad, isMine: Boolean): MapSquadIdentity =
            MapSquadIdentity(
                squadId = squad.id,
                tincture = squad.colorHex?.takeIf { !isMine }?.let(Tincture::nearest),
                name = squad.name,
                crest = squad.crest?.let { w ->
                    SquadCrest.fromWire(w.v, w.shape, w.division, w.field, w.charge, w.emblem, w.rank) },
                tag = squad.tag,
            )
    }
}
