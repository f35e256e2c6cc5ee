package com.ixvilin.app.designsystem

/**
 * The heraldic hatch a tincture carries, a pattern that tells tinctures apart without
 * relying on hue.
 */
enum class TinctureHatch { Stipple, Horizontal, Vertical, Bend, BendSinister, Plain }
