/*
 * Pairs a required squad with members, empty when absent, and optional stats.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class SquadDetailResponse(
    val squad: Squad,
    val members: List<SquadMember> = emptyList(),
    val stats: SquadStats? = null,
)
