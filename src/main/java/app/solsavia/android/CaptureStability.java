/*
 * Tracks how long a detected quad has stayed near an anchor snapshot. update() keeps the three
 * fields in step, and reset() clears them together. Callers feed one quad per frame with a
 * millisecond clock.
 */
package app.solsavia.android;

/**
 * Frame-stability gate for auto-capture. A quad counts as still when every
 * corner stays within 0.02 of the anchored corners for 3s; movement beyond
 * that tolerance, a gap of more than 600ms between frames, or a timestamp
 * jump back in time resets the hold window.
 */
final class CaptureStability {
  private double[] anchor;
  private long started = -1;
  private long lastFrame = -1;

  void reset() {
    anchor = null;
    started = -1;
    lastFrame = -1;
  }

  /**
   * Feed one quad (x0,y0,…,x3,y3 in normalized coords). Returns the whole
   * seconds still left before the quad has been held for 3s (0 once it has),
   * or -1 when the quad is missing or malformed.
   */
  int update(double[] quad, long now) {
    if (quad == null || quad.length != 8) {
      reset();
      return -1;
    }
    // Any reset cause makes the current quad the new anchor, so a quad that has moved becomes the
    // reference instead of being compared against the old one.
    boolean resetWindow =
      anchor == null || lastFrame < 0 || now - lastFrame > 600 || now < lastFrame;
    if (!resetWindow) {
      for (int i = 0; i < 8; i += 2) {
        // Stability means the corners stay still, not that the anchor lingers forever.
        if (Math.hypot(quad[i] - anchor[i], quad[i + 1] - anchor[i + 1]) > 0.02) {
          resetWindow = true;
          break;
        }
      }
    }
    if (resetWindow) {
      anchor = quad.clone();
      started = now;
    }
    lastFrame = now;
    // Example: with started at 1000 and now at 2500, 1500/1000 rounds down to 1, so 2 is returned;
    // the count drops only at whole seconds and clamps to 0 from 3000ms on.
    return Math.max(0, 3 - (int) ((now - started) / 1000));
  }
}
