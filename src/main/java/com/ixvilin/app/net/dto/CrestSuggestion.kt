package com.ixvilin.app.net.dto

/** Предложенный вариант эмблемы клана; любой слот может отсутствовать. */
data class CrestSuggestion(
    val shape: String?,
    val division: String?,
    val field: String?,
    val charge: String?,
    val emblem: String?,
)
