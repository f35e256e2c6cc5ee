package com.ixvilin.app.squad

/** Maps an index to the key of the item there. */
class TileGridItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) {
    /**
     * Index must lie within items; otherwise the list lookup throws IndexOutOfBoundsException.
     */
    operator fun invoke(index: Int): Any? = key(items[index])
}
