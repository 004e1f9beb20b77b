/*
 * Counts down the Pro trial between two readings. Within one boot the elapsed-realtime clock is
 * used, so moving the wall clock changes nothing; after a reboot only the wall clock is left, and
 * time going backwards counts as none.
 */
package app.solsavia.android;

final class TrialClock {
  static long remaining(long storedRemaining, long storedWall, long storedElapsed, int storedBoot,
                        long now, long boot, int count) {
    boolean sameBoot = storedBoot == count && boot >= storedElapsed;
    long used = sameBoot ? boot - storedElapsed : Math.max(0, now - storedWall);
    return Math.max(0, storedRemaining - used);
  }

  private TrialClock() {}
}
