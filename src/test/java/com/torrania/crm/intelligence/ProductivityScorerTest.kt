/*
 * Checks ProductivityScorer.score on millisecond inputs: the score, its band and the rationale
 * lines.
 */
package com.torrania.crm.intelligence

import com.torrania.crm.intelligence.ProductivityScorer.Input
import org.junit.Assert.assertEquals
import org.junit.Test

class ProductivityScorerTest {

    private val hour = 3_600_000L

    @Test fun scoreAndBandFollowTheFormula() {
        // 6 h of work in an 8 h span gives the 75% shown; 0.5 h idle (6.25%) and 1 h non-work
        // (12.5%) add no line.
        val s = ProductivityScorer.score(Input(6 * hour, hour / 2, hour, 8 * hour))
        assertEquals(73, s.score)
        assertEquals("good", s.band)
        assertEquals(listOf("Work apps in foreground: 75%"), s.rationale)
    }

    @Test fun scoreIsClampedAndTheRationaleNamesEachProblem() {
        assertEquals(100, ProductivityScorer.score(Input(8 * hour, 0, 0, 8 * hour)).score)
        // No work, 4 h idle and 4 h non-work (50% each) outside the shift scores 0 and names all
        // four problems in that order.
        val bad = ProductivityScorer.score(Input(0, 4 * hour, 4 * hour, 8 * hour, isInShiftWindow = false))
        assertEquals(0, bad.score)
        assertEquals("critical", bad.band)
        assertEquals(
            listOf("Work apps in foreground: 0%", "High idle time: 50%", "Non-work apps: 50%", "Activity outside shift window"),
            bad.rationale
        )
    }

    @Test fun aZeroLengthShiftDoesNotDivideByZero() {
        // A zero span yields a work share of 1.0 instead of a division by zero.
        val s = ProductivityScorer.score(Input(5, 0, 0, 0))
        assertEquals(1.0, s.workShare, 0.0)
        assertEquals("excellent", s.band)
    }
}
