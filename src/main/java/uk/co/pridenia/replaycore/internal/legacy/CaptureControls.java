package uk.co.pridenia.replaycore.internal.legacy;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Thread-safe publication boundary for capture configuration and recorder lifecycle state.
 *
 * <p>All mutations are serialized under one lock and published through one atomic snapshot. Once a
 * configuration has been overridden or consumed locally, the state is locked and further remote
 * updates are rejected.</p>
 */
public final class CaptureControls {
    /**
     * Immutable snapshot, so lock-free readers always see a config, flags and version that belong
     * together.
     */
    private final AtomicReference<ControlState> state;
    private final Object lock;
    /**
     * Set by any applied, overridden or consumed config and never cleared. Pause, resume and stop
     * do not touch it.
     */
    private final AtomicBoolean dirty;

    public CaptureControls() {
        // Starts with the default config: unlocked, not paused, not stopped, version 0.
        this.state = new AtomicReference<>(new ControlState(CaptureConfig.getDefault(), false, false, false, 0L));
        this.lock = new Object();
        this.dirty = new AtomicBoolean(false);
    }

    public CaptureConfig getConfig() {
        return this.state.get().config;
    }

    /** Applies a configuration unless the state has been locked; does not clear user pause/stop. */
    public void setConfig(CaptureConfig config) {
        updateConfig(config, null);
    }

    /**
     * Publishes a configuration unless the state is locked. The optional callback runs under the same
     * lock just before publication.
     */
    boolean updateConfig(CaptureConfig config, Consumer<CaptureConfig> beforePublish) {
        // A null config is ignored without error and reports false.
        if (config == null) {
            return false;
        }
        synchronized (this.lock) {
            ControlState current = this.state.get();
            if (current.locked) {
                return false;
            }
            // An exception from the callback propagates before state.set, so neither the state nor
            // dirty changes.
            if (beforePublish != null) {
                beforePublish.accept(config);
            }
            // Reached only while unlocked, so locked stays false.
            this.state.set(current.withConfig(config, false));
            this.dirty.set(true);
            return true;
        }
    }

    /** Local override that locks out further remote configuration updates. */
    public void overrideConfig(CaptureConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("config must not be null");
        }
        synchronized (this.lock) {
            // Applies even when already locked, and leaves the state locked.
            this.state.set(this.state.get().withConfig(config, true));
            this.dirty.set(true);
        }
    }

    /** Locks the current configuration against remote updates and returns it. */
    public CaptureConfig consumeConfig() {
        synchronized (this.lock) {
            ControlState current = this.state.get();
            CaptureConfig config = current.config;
            // Republishes the same config, now locked. Activity does not change, so the version
            // does not either.
            this.state.set(current.withConfig(config, true));
            this.dirty.set(true);
            return config;
        }
    }

    public boolean isLocked() {
        return this.state.get().locked;
    }

    public boolean isRecording() {
        return this.state.get().config.isRecordingEnabled();
    }

    public boolean isCapturing() {
        return this.state.get().isActive();
    }

    /**
     * Lifecycle version: its magnitude changes whenever the active state flips, and its sign is
     * positive while capturing and negative otherwise.
     */
    public long getVersion() {
        ControlState current = this.state.get();
        // The +1 keeps the result non-zero, so its sign always means something. Active at version
        // 0 gives 1. Pausing then bumps the version to 1, giving -2.
        long version = current.version + 1L;
        return current.isActive() ? version : -version;
    }

    public boolean isPaused() {
        return this.state.get().paused;
    }

    public boolean isStopped() {
        return this.state.get().stopped;
    }

    /** Idempotently pauses capture while preserving config state. */
    public boolean pause() {
        synchronized (this.lock) {
            ControlState current = this.state.get();
            // A repeated pause returns false and leaves the state unchanged.
            if (current.paused) {
                return false;
            }
            this.state.set(current.withPaused(true));
            return true;
        }
    }

    /** Idempotently resumes a paused recorder without changing a recording-disabled config. */
    public boolean resume() {
        synchronized (this.lock) {
            ControlState current = this.state.get();
            if (!current.paused) {
                return false;
            }
            // Clears only the pause. When stopped or recording-disabled, capture stays inactive
            // and the version does not move.
            this.state.set(current.withPaused(false));
            return true;
        }
    }

    /** Idempotently disables capture. Stop is not reversible. */
    public boolean stop() {
        synchronized (this.lock) {
            ControlState current = this.state.get();
            if (current.stopped) {
                return false;
            }
            // No method clears stopped, so capture stays inactive for this instance from here on.
            this.state.set(current.withStopped());
            return true;
        }
    }

    /** Combat-HD flag of the current configuration. */
    public boolean isCombatHd() {
        return this.state.get().config.isCombatHdEnabled();
    }

    /**
     * Returns the current configuration's combat-HD flag once any configuration has been applied,
     * overridden or consumed; before that, returns the given fallback.
     */
    public boolean resolveCombatHd(boolean serverDecision) {
        // Until a config has been applied, overridden or consumed, the caller's decision wins.
        if (!this.dirty.get()) {
            return serverDecision;
        }
        return this.state.get().config.isCombatHdEnabled();
    }

    /** Whether the current configuration's capture mode is event-triggered. */
    public boolean isEventTriggered() {
        return this.state.get().config.isEventTriggered();
    }

    /** Event-trigger window (seconds) of the current configuration. */
    public int getWindowSeconds() {
        return this.state.get().config.getEventTriggerWindowSeconds();
    }

    /** Kills-only exemption flag of the current configuration. */
    public boolean isExemptEnabled() {
        return this.state.get().config.isExemptEnabled();
    }

    private static final class ControlState {
        private final CaptureConfig config;
        private final boolean locked;
        private final boolean paused;
        private final boolean stopped;
        private final long version;

        private ControlState(CaptureConfig config, boolean locked, boolean paused, boolean stopped, long version) {
            this.config = config;
            this.locked = locked;
            this.paused = paused;
            this.stopped = stopped;
            this.version = version;
        }

        private boolean isActive() {
            return !this.paused && !this.stopped && this.config.isRecordingEnabled();
        }

        private ControlState withConfig(CaptureConfig newConfig, boolean newLocked) {
            // The version moves only when the active state flips. For example, applying a
            // recording-disabled config while paused keeps it unchanged.
            long newVersion = isProjectedActive(newConfig, this.paused, this.stopped) == isActive()
                    ? this.version
                    : this.version + 1L;
            return new ControlState(newConfig, newLocked, this.paused, this.stopped, newVersion);
        }

        private ControlState withPaused(boolean newPaused) {
            long newVersion = isProjectedActive(this.config, newPaused, this.stopped) == isActive()
                    ? this.version
                    : this.version + 1L;
            return new ControlState(this.config, this.locked, newPaused, this.stopped, newVersion);
        }

        private ControlState withStopped() {
            long newVersion = isProjectedActive(this.config, this.paused, true) == isActive()
                    ? this.version
                    : this.version + 1L;
            return new ControlState(this.config, this.locked, this.paused, true, newVersion);
        }

        private static boolean isProjectedActive(CaptureConfig config, boolean paused, boolean stopped) {
            return !paused && !stopped && config.isRecordingEnabled();
        }
    }
}
