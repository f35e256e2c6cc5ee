package com.ixvilin.app.runengine

/// Every raw fix of a run, and the subset accurate enough to score.
///
/// - A fix with a worse accuracy than `accuracyCeilingMeters` is not scored,
///   but the raw trail still keeps it.
/// - A fix without a reported accuracy is scored.
class RunTrack {
    private val rawFixes = ArrayList<LocationSample>()
    private val scoredFixes = ArrayList<LocationSample>()

    /// Everything the hardware reported, in arrival order — scored or not.
    val raw: List<LocationSample>
        get() = rawFixes

    val scored: List<LocationSample>
        get() = scoredFixes

    /// How many delivered fixes were too blurry to trust (not scored).
    val coarseFixCount: Int
        get() = rawFixes.size - scoredFixes.size

    /// Records a fix; returns whether it was scored.
    fun append(sample: LocationSample): Boolean {
        // Stored before the check, so raw keeps every fix, including unscored ones.
        rawFixes += sample
        if (!isScorable(sample)) return false
        scoredFixes += sample
        return true
    }

    companion object {
        /// Fixes reporting an accuracy outside 0..this are not scored.
        const val accuracyCeilingMeters: Double = 20.0

        fun isScorable(sample: LocationSample): Boolean {
            // A fix with no reported accuracy is always scored.
            val accuracy = sample.accuracyM ?: return true
            // Inclusive on both ends: 20.0 is scored, while 20.1 and negative values are not.
            return accuracy in 0.0..accuracyCeilingMeters
        }
    }
}
