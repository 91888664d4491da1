package com.torrania.crm.intelligence

/**
 * Pure, testable scoring logic. No Android dependencies; takes a snapshot of
 * usage features and returns a 0-100 score + explanation breakdown.
 *
 * Formula:
 *   score = 100 * (workShare)         // time on work apps
 *         - 30 * (idleShare)          // idle time inside active shift
 *         - 40 * (nonWorkShare)       // time on non-work apps
 *         + 5 if inside shift window
 *         (clamped 0..100)
 */
object ProductivityScorer {

    data class Input(
        val workAppForegroundMs: Long,
        val nonWorkAppForegroundMs: Long,
        val idleMs: Long,
        val totalShiftMs: Long,
        val isInShiftWindow: Boolean = true
    )

    data class Score(
        val score: Int,
        val band: String,
        val workShare: Double,
        val idleShare: Double,
        val nonWorkShare: Double,
        val rationale: List<String>
    )

    fun score(input: Input): Score {
        /**
         * A zero or negative shift length becomes 1 ms, which avoids dividing by zero. Any nonzero
         * time then clamps its share to 1.
         */
        val total = input.totalShiftMs.coerceAtLeast(1L).toDouble()
        val workShare = (input.workAppForegroundMs / total).coerceIn(0.0, 1.0)
        val idleShare = (input.idleMs / total).coerceIn(0.0, 1.0)
        val nonWorkShare = (input.nonWorkAppForegroundMs / total).coerceIn(0.0, 1.0)

        /**
         * Example with an 8 h shift: 6 h work, 1 h idle and 0.5 h non-work give 75 - 3.75 - 2.5 +
         * 5 = 73.75, so the score is 73 and the band is "good".
         */
        var s = 100.0 * workShare
        s -= 30.0 * idleShare
        s -= 40.0 * nonWorkShare
        if (input.isInShiftWindow) s += 5.0 // small in-shift bonus
        s = s.coerceIn(0.0, 100.0)

        val band = when {
            s >= 85 -> "excellent"
            s >= 70 -> "good"
            s >= 50 -> "average"
            s >= 30 -> "poor"
            else -> "critical"
        }
        val rationale = buildList {
            add("Work apps in foreground: ${(workShare * 100).toInt()}%")
            if (idleShare > 0.15) add("High idle time: ${(idleShare * 100).toInt()}%")
            if (nonWorkShare > 0.15) add("Non-work apps: ${(nonWorkShare * 100).toInt()}%")
            if (!input.isInShiftWindow) add("Activity outside shift window")
        }
        /**
         * toInt truncates. Because the band thresholds are whole numbers, the band always matches
         * the truncated score.
         */
        return Score(s.toInt(), band, workShare, idleShare, nonWorkShare, rationale)
    }
}
