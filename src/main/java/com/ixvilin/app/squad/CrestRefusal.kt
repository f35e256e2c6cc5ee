package com.ixvilin.app.squad

import com.ixvilin.app.net.dto.CrestSuggestion

/** A server refusal of a crest save: what to show and which step it points at. */
data class CrestRefusal(
    val step: CrestStep? = null,
    val errorText: String? = null,
    val crestSuggestion: CrestSuggestion? = null,
    val tagSuggestion: String? = null,
    val frozenFields: Set<String> = emptySet(),
    val isFilterRefusal: Boolean = false,
    val blocksNext: Boolean = false,
)
