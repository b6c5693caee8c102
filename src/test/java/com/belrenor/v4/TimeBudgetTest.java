/*
 * Exercises TimeBudget.remainingBudget on hand-set millisecond marks: the window from startMillis
 * to deadlineMillis, less the spent warmup, prefetch and pause intervals and the two reserves
 * passed in, never below zero.
 */
package com.belrenor.v4;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeBudgetTest {
    private static TimeBudget budget(long start, long deadline) {
        TimeBudget budget = new TimeBudget();
        budget.startMillis = start;
        budget.deadlineMillis = deadline;
        return budget;
    }

    @Test
    public void spentPhasesAndReservesComeOffTheBudget() {
        // 10000 ms window minus warmup 1000, prefetch 500, pause 100 and reserves 500 leaves 7900.
        TimeBudget budget = budget(1000, 11000);
        budget.warmupEndMillis = 2000;
        budget.prefetchStartMillis = 3000;
        budget.prefetchEndMillis = 3500;
        budget.pauseStartMillis = 4000;
        budget.pauseEndMillis = 4100;
        assertEquals(7900, budget.remainingBudget(200, 300));
    }

    @Test
    public void missingMarksReversedIntervalsAndNegativeReservesCountAsNothing() {
        // A zero start counts as unset and a deadline before the start as no window, so both give
        // 0.
        assertEquals(0, budget(0, 11000).remainingBudget(0, 0));
        assertEquals(0, budget(11000, 1000).remainingBudget(0, 0));
        TimeBudget budget = budget(1000, 11000);
        budget.warmupEndMillis = 500;
        budget.prefetchStartMillis = 5000;
        budget.prefetchEndMillis = 4000;
        // The warmup end before the start and the reversed prefetch subtract nothing, nor do
        // negative reserves, so the full 10000 stays.
        assertEquals(10000, budget.remainingBudget(-50, -70));
        assertEquals(0, budget.remainingBudget(20000, 0));
    }
}
