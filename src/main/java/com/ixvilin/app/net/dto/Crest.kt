package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

/**
 * Состав эмблемы клана: пять строковых слотов, а также [v] и [rank].
 */
@JsonClass(generateAdapter = true)
data class Crest(
    val v: Int,
    val shape: String,
    val division: String,
    val field: String,
    val charge: String,
    val emblem: String,
    val rank: Int,
)
