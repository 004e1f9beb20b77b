/*
 * Checks TrialClock.remaining against a one-day trial stored at wall time 1,000,000, elapsed time
 * 10,000 and boot count 3.
 */
package app.solsavia.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrialClockTest {
  private static final long DAY = 86_400_000L;

  @Test
  public void sameBootCountsElapsedTimeWhateverTheWallClockDoes() {
    // Same boot: 15,000 − 10,000 = 5,000 ms used, whether the wall clock moved an hour back or
    // forward.
    assertEquals(DAY - 5_000, TrialClock.remaining(DAY, 1_000_000, 10_000, 3, 1_000_000 - 3_600_000, 15_000, 3));
    assertEquals(DAY - 5_000, TrialClock.remaining(DAY, 1_000_000, 10_000, 3, 1_000_000 + 3_600_000, 15_000, 3));
  }

  @Test
  public void afterARebootCountsWallTimeNeverBackwards() {
    assertEquals(DAY - 60_000, TrialClock.remaining(DAY, 1_000_000, 10_000, 3, 1_060_000, 500, 4));
    // The boot count matches, but elapsed time 500 is below the stored 10,000, so this counts as a
    // reboot and the 60,000 ms of wall time is used.
    assertEquals(DAY - 60_000, TrialClock.remaining(DAY, 1_000_000, 10_000, 3, 1_060_000, 500, 3));
    // The wall clock went back by 100,000, which counts as no time used.
    assertEquals(DAY, TrialClock.remaining(DAY, 1_000_000, 10_000, 3, 900_000, 500, 4));
  }

  @Test
  public void neverGoesBelowZero() {
    // 10,000 ms used out of 1,000 left stops at 0.
    assertEquals(0, TrialClock.remaining(1_000, 1_000_000, 10_000, 3, 1_000_000, 20_000, 3));
  }
}
