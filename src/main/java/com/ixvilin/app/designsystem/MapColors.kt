package com.ixvilin.app.designsystem

/**
 * The Map surface's role-mapped colors.
 *
 * Each role is a named view of a [Primitives] atom; none is a literal.
 */
object MapColors {
    /** The map backdrop behind the block grid. */
    val mapBackdrop = Primitives.mapBackdrop

    /** The block wireframe stroke. */
    val mapBlockBorder = Primitives.mapBlockBorder

    /** The runner dot, pure white. */
    val mapRunnerDot = Primitives.pureWhite

    /** The user's own trace (`emberTrace`). */
    val ownTrace = Primitives.emberTrace

    /** The user's own weak trace (`emberTraceWeak`). */
    val ownTraceWeak = Primitives.emberTraceWeak

    /** A squad-crest stroke. */
    val crestStroke = Primitives.crestStroke

    /** The Map base ground. */
    val mapBaseGround = Primitives.mapBaseGround
}
