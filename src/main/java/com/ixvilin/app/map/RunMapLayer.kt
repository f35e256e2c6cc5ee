package com.ixvilin.app.map

/**
 * Pure, MapLibre-free description of the in-run map: the source ids, layer ids and
 * feature property keys used by the run map.
 */
object RunMapLayer {
    // Source ids.
    /** The live run trace. */
    const val traceSource = "ixvilin-run-trace"
    const val markerSource = "ixvilin-run-markers"
    /** Own-squad Blocks: edges + translucent fill. */
    const val blockSource = "ixvilin-run-blocks"
    /** The held arc. */
    const val arcSource = "ixvilin-run-arc"
    /**
     * Layer ids follow. markers, traceLine and arc reuse their source's string, but each is looked
     * up as a layer id, not a source id.
     */
    const val markers = markerSource
    const val traceLine = "ixvilin-run-trace"
    const val hatchSource = "ixvilin-run-hatch"
    const val blocksFill = "ixvilin-run-blocks-fill"
    const val blocksLine = "ixvilin-run-blocks-line"
    const val blocksLineDashed = "ixvilin-run-blocks-line-dashed"
    const val hatch = "ixvilin-run-hatch-bars"
    const val arc = "ixvilin-run-arc"
    /**
     * The casing layer shares the arc source.
     */
    const val arcCasing = "ixvilin-run-arc-casing"
    // Trace point kinds.
    const val kindStart = "start"
    const val kindFinish = "finish"
    // Runner marker kind.
    const val kindRunner = "runner"
    // Feature property keys.
    const val attrKind = "k"
    const val attrOpacity = "o"
    const val attrStroke = "s"
    const val attrWidth = "w"
    const val attrFill = "f"
    const val attrFillAlpha = "fa"
    const val attrDashed = "d"
}
