package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

/**
 * Request body carrying a decision, either "accept" or "decline".
 */
@JsonClass(generateAdapter = true)
data class DecisionRequest(val decision: String) {
    /**
     * Shared bodies for the two decision values.
     */
    companion object {
        val ACCEPT = DecisionRequest("accept")
        val DECLINE = DecisionRequest("decline")
    }
}
