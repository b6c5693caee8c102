/*
 * Computes how many milliseconds remain before a deadline once time already spent and reserved
 * time are subtracted. Callers set the public timestamp fields, where zero means the mark was
 * never set, and then call remainingBudget. That method measures the start-to-deadline window with
 * elapsed and subtracts the warmup, prefetch and pause intervals and the two reserve arguments.
 * Missing or reversed marks count as zero, and the result never goes below zero.
 */
package com.belrenor.v4;

public final class TimeBudget {
    public long startMillis = 0;
    public long warmupEndMillis = 0;
    public long prefetchStartMillis = 0;
    public long prefetchEndMillis = 0;
    public long pauseStartMillis = 0;
    public long pauseEndMillis = 0;
    public long deadlineMillis = 0;
    public long slackMillis = 0;

    // Returns -1 when either mark is missing or the interval is reversed.
    public static long elapsed(long start, long end) {
        if (start <= 0 || end <= 0 || end < start) {
            return -1;
        }
        return end - start;
    }

    /**
     * Example: start 1000 and deadline 11000 give a total of 10000. Warmup ending at 1500 costs
     * 500, prefetch from 2000 to 2300 costs 300, and an unset pause costs 0. With reserve 200 and
     * reserved 1000 the result is 10000 - (500 + 300 + 200 + 1000) = 8000. A missing start or
     * deadline returns 0 at once.
     */
    public final long remainingBudget(long reserveMillis, long reservedMillis) {
        long totalBudget = elapsed(startMillis, deadlineMillis);
        if (totalBudget < 0) {
            return 0L;
        }
        // Warmup is measured from startMillis, not from a start mark of its own, and a warmup end
        // before the start clamps to zero.
        long warmupElapsed = warmupEndMillis > 0 && startMillis > 0 ? Math.max(0L, warmupEndMillis - startMillis) : 0L;
        long warmupTime = warmupElapsed > 0 ? warmupElapsed : 0L;
        long prefetchElapsed = elapsed(prefetchStartMillis, prefetchEndMillis);
        if (prefetchElapsed <= 0) {
            prefetchElapsed = 0;
        }
        long spentOnWarmupAndPrefetch = warmupTime + prefetchElapsed;
        long pauseElapsed = elapsed(pauseStartMillis, pauseEndMillis);
        if (pauseElapsed <= 0) {
            pauseElapsed = 0;
        }
        long spentWithPause = spentOnWarmupAndPrefetch + pauseElapsed;
        long reserveAdjusted = reserveMillis <= 0 ? 0L : reserveMillis;
        long spentWithReserve = spentWithPause + reserveAdjusted;
        long reservedAdjusted = reservedMillis > 0 ? reservedMillis : 0L;
        // Negative reserve arguments were already clamped to zero above, so they can never add
        // time to the budget.
        long result = totalBudget - (spentWithReserve + reservedAdjusted);
        return result > 0 ? result : 0L;
    }
}
