@file:JvmName("SquadRulesKt")

package com.ixvilin.app.squad

import com.ixvilin.app.designsystem.SquadCrest
import com.ixvilin.app.net.dto.Squad

/** The crest a [Squad] renders: its own from the wire when it decodes cleanly, else the seed. */
val Squad.displayCrest: SquadCrest
    get() = crest?.let {
        // The seed derived from the squad id is used both when there is no crest and when fromWire
        // returns null.
        SquadCrest.fromWire(it.v, it.shape, it.division, it.field, it.charge, it.emblem, it.rank)
    } ?: SquadCrest.seeded(id)

// Whether a squad is at capacity. Without a member count a squad never reads full.
val Squad.isFull: Boolean
    get() = memberCount?.let { it >= memberCap } ?: false
