/*
 * Holds one runslot's state as decoded from JSON by Moshi, pairing its bastion (owner) squad with
 * an optional challenger squad and contest timing. Computed getters expose the bastion fields
 * under owner names and choose each side's heat value.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.time.Instant

/**
 * Moshi's generated adapter maps the snake_case keys, leaves absent optional keys null, and fails
 * parsing when runslot_id or state is missing.
 */
@JsonClass(generateAdapter = true)
data class RunslotState(
    @Json(name = "runslot_id") val runslotId: String,
    val state: String,
    @Json(name = "bastion_squad_id") val bastionSquadId: String? = null,
    @Json(name = "bastion_color_hex") val bastionColorHex: String? = null,
    @Json(name = "bastion_tag") val bastionTag: String? = null,
    @Json(name = "bastion_ground_30d") val bastionGround30d: Double? = null,
    @Json(name = "challenger_squad_id") val challengerSquadId: String? = null,
    @Json(name = "challenger_color_hex") val challengerColorHex: String? = null,
    @Json(name = "challenger_tag") val challengerTag: String? = null,
    @Json(name = "challenger_ground_30d") val challengerGround30d: Double? = null,
    @Json(name = "contest_ends_at") val contestEndsAt: Instant? = null,
    @Json(name = "owner_heat") val ownerHeatPercent: Double? = null,
    @Json(name = "challenger_heat") val challengerHeatPercent: Double? = null,
    @Json(name = "owner_since") val ownerSince: Instant? = null,
    @Json(name = "contested_state") val contestedState: String? = null,
    @Json(name = "updated_at") val updatedAt: Instant? = null,
) {
    /**
     * These three getters return the bastion fields unchanged under owner names.
     */
    val ownerSquadId: String? get() = bastionSquadId
    val ownerColorHex: String? get() = bastionColorHex
    val ownerTag: String? get() = bastionTag
    /**
     * The fallback applies only when owner_heat is null: absent owner_heat with bastion_ground_30d
     * 12.5 yields 12.5, while an explicit 0.0 stays 0.0.
     */
    val ownerHeat: Double? get() = ownerHeatPercent ?: bastionGround30d
    /**
     * Same null-only fallback for the challenger, from challenger_heat to challenger_ground_30d.
     */
    val challengerHeat: Double? get() = challengerHeatPercent ?: challengerGround30d
}
