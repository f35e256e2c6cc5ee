@file:JvmName("BlockPolygonStyleKt")

package com.ixvilin.app.map

import com.ixvilin.app.net.dto.RunslotState

/**
 * Which contested flag this runslot is in, from the server's state. Derives the typed enum from
 * the backend's [RunslotState.contestedState] string, falling back to [RunslotState.state] when
 * it is absent.
 */
val RunslotState.typedState: ContestedState
    get() = when (contestedState ?: state) {
        "held" -> ContestedState.Held
        "contested" -> ContestedState.Contested
        else -> ContestedState.Neutral
    }

/** Held by a squad: the runslot has an owner and the server's state is not neutral. */
val RunslotState.isHeldByServer: Boolean
    get() = ownerSquadId != null && typedState != ContestedState.Neutral

/** Contested = the server's state is contested AND a challenger squad is set. */
val RunslotState.isContested: Boolean
    get() = typedState == ContestedState.Contested && challengerSquadId != null
