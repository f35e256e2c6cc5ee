package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

/** Wrapper for a list of blocks. */
@JsonClass(generateAdapter = true)
data class BlocksResponse(val blocks: List<Block>)
