package uk.co.pridenia.replaycore.recorder.modern.integrations;

/**
 * One compiled scope-rule entry. Immutable; the mutable per-player state it needs (cooldown expiry,
 * per-check ring buffers) lives in {@link AnticheatRuleEngine}.
 */
final class AnticheatRule {

    private final AnticheatGlob sourceGlob;
    private final AnticheatGlob checkGlob;
    private final int minViolationLevel;
    /** Flags required inside {@link #windowMillis} before the action fires; {@code 0} = every flag. */
    private final int thresholdCount;
    private final long windowMillis;
    private final AnticheatAction action;
    private final int clipLookbackSeconds;
    /** Cooldown in millis; {@code 0} = no cooldown suppression. */
    private final long cooldownMillis;
    /** Index into the per-player cooldown slot array, or {@code -1} when there is no cooldown. */
    private final int cooldownIndex;

    AnticheatRule(AnticheatGlob sourceGlob, AnticheatGlob checkGlob, int minViolationLevel,
                  int thresholdCount, long windowMillis, AnticheatAction action, int clipLookbackSeconds,
                  long cooldownMillis, int cooldownIndex) {
        this.sourceGlob = sourceGlob;
        this.checkGlob = checkGlob;
        // Negative inputs are floored at 0 and a null action becomes BOOKMARK. clipLookbackSeconds
        // is stored as given, so range-clamping is the caller's job.
        this.minViolationLevel = Math.max(0, minViolationLevel);
        this.thresholdCount = Math.max(0, thresholdCount);
        this.windowMillis = Math.max(0L, windowMillis);
        this.action = action == null ? AnticheatAction.BOOKMARK : action;
        this.clipLookbackSeconds = clipLookbackSeconds;
        this.cooldownMillis = Math.max(0L, cooldownMillis);
        this.cooldownIndex = cooldownIndex;
    }

    /** @return {@code true} when this rule's static predicates (sans threshold/cooldown) match */
    boolean matches(AnticheatFlag flag) {
        // Only level, source and check are tested here. World matching belongs to the scope;
        // threshold and cooldown belong to the engine.
        if (flag.violationLevel() < minViolationLevel) {
            return false;
        }
        return sourceGlob.matches(flag.src()) && checkGlob.matches(flag.chk());
    }

    boolean hasThreshold() {
        // A threshold of 0 or 1, or a zero window, leaves the rule stateless, firing on every
        // matching flag.
        return thresholdCount > 1 && windowMillis > 0L;
    }

    boolean hasCooldown() {
        return cooldownMillis > 0L;
    }

    int thresholdCount() {
        return thresholdCount;
    }

    long windowMillis() {
        return windowMillis;
    }

    AnticheatAction action() {
        return action;
    }

    int clipLookbackSeconds() {
        return clipLookbackSeconds;
    }

    long cooldownMillis() {
        return cooldownMillis;
    }

    int cooldownIndex() {
        return cooldownIndex;
    }
}
