package com.ixvilin.app.squad

/** Maps an index to the content type of the item there. */
class TileGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) {
    /**
     * Index must lie within items, as for keys; otherwise the lookup throws.
     */
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
