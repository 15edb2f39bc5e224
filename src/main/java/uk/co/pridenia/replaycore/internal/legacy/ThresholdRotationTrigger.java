/*
 * Rotation limiter that fires on fixed thresholds and ignores release, suspend and resume.
 */
package uk.co.pridenia.replaycore.internal.legacy;

public final class ThresholdRotationTrigger implements RotationLimiter {
  private final long tickLimit;
  private final long sizeLimit;

  public ThresholdRotationTrigger(long tickLimit, long sizeLimit) {
    this.tickLimit = tickLimit;
    this.sizeLimit = sizeLimit;
  }

  @Override
  public boolean tryAcquire(long firstTick, long lastTick) {
    // A limit of zero or less turns its check off. Example: with tickLimit 0 and sizeLimit 100,
    // lastTick 100 returns true whatever firstTick is.
    if (tickLimit > 0L && firstTick >= tickLimit) return true;
    if (sizeLimit > 0L && lastTick >= sizeLimit) return true;
    return false;
  }

  @Override
  public void release() {}

  @Override
  public void suspend() {}

  @Override
  public void resume() {}

  long getTickLimit() {
    return tickLimit;
  }

  long getSizeLimit() {
    return sizeLimit;
  }
}
