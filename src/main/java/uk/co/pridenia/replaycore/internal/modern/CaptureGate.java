package uk.co.pridenia.replaycore.internal.modern;

import java.util.function.Consumer;

/**
 * Thread-safe recorder switchboard: the capture configuration in force plus the operator pause
 * ({@code forcestop}/{@code forcestart}) and the terminal disable.
 *
 * <p>All changes are made under one lock; readers see volatile state. Once managed configuration
 * has claimed the recorder ({@link #activate()}) or applied its own settings ({@link #apply}),
 * the state is locked and polled cloud capture-config updates are rejected.</p>
 */
public final class CaptureGate {
    private final Object lock = new Object();
    private volatile CaptureConfig config = CaptureConfig.getDefault();
    private volatile boolean locked;
    private volatile boolean paused;
    private volatile boolean disabled;
    /** Set by any applied or locked configuration and never cleared. */
    private volatile boolean configured;

    /**
     * Publishes a polled configuration unless the state is locked. The optional callback runs
     * under the lock just before publication; if it throws, nothing is published.
     *
     * @return whether the configuration was published
     */
    boolean update(CaptureConfig next, Consumer<CaptureConfig> beforePublish) {
        if (next == null) {
            return false;
        }
        synchronized (lock) {
            if (locked) {
                return false;
            }
            if (beforePublish != null) {
                beforePublish.accept(next);
            }
            config = next;
            configured = true;
            return true;
        }
    }

    /** Applies locally managed settings and locks out further polled updates. */
    public void apply(CaptureConfig next) {
        if (next == null) {
            throw new IllegalArgumentException("config must not be null");
        }
        synchronized (lock) {
            config = next;
            locked = true;
            configured = true;
        }
    }

    /** Locks the current configuration against polled updates (managed authority claimed). */
    public void activate() {
        synchronized (lock) {
            locked = true;
            configured = true;
        }
    }

    /**
     * The combat-HD decision: the configuration's flag once any configuration has been applied
     * or locked; before that, the server's own decision.
     */
    public boolean evaluate(boolean serverDecision) {
        return configured ? config.isCombatHdEnabled() : serverDecision;
    }

    /**
     * Pauses capture (operator {@code forcestop}).
     *
     * @return true if this call changed state
     */
    public boolean forceStop() {
        synchronized (lock) {
            if (paused) {
                return false;
            }
            paused = true;
            return true;
        }
    }

    /**
     * Clears an operator pause. A disabled gate or a recording-off configuration stays
     * inactive.
     *
     * @return true if a pause was cleared
     */
    public boolean forceStart() {
        synchronized (lock) {
            if (!paused) {
                return false;
            }
            paused = false;
            return true;
        }
    }

    /** Disables capture for the rest of this run. Not reversible. */
    public void disable() {
        synchronized (lock) {
            disabled = true;
        }
    }

    /** Stops capture after an identity or connection failure; the same as {@link #disable()}. */
    public void reset() {
        disable();
    }

    public boolean isDisabled() {
        return disabled;
    }

    /** Whether capture is blocked for the rest of this run; the same as {@link #isDisabled()}. */
    public boolean isBlocked() {
        return disabled;
    }

    /** Whether capture runs: not disabled, not paused, and recording enabled by the configuration. */
    public boolean isRecording() {
        return !disabled && !paused && config.isRecordingEnabled();
    }

    public boolean isEnabled() {
        return isRecording();
    }
}
