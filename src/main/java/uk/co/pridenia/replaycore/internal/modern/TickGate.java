package uk.co.pridenia.replaycore.internal.modern;

/**
 * Active-window gate.
 *
 * <p>In event-triggered mode the gate is closed until {@link #trigger(long)}
 * is called; it then stays open up to {@code windowTicks} ticks after the
 * most recent trigger.</p>
 *
 * <p>In unconditional mode the gate is always open and {@link #trigger} is a
 * no-op, so callers can use these hooks unconditionally and branch on
 * {@link #isEventTriggered()} only where behaviour genuinely differs.</p>
 *
 * <p>The window end is volatile so a trigger recorded on one thread is
 * visible to another thread reading the gate.</p>
 */
public final class TickGate {

    /**
     * The field holds the end tick of the window, not the trigger tick. Long.MIN_VALUE marks that
     * no trigger has happened yet.
     */
    private static final long UNSET = Long.MIN_VALUE;

    private final boolean eventTriggered;
    private final int windowTicks;
    private volatile long lastTriggerTick = UNSET;

    /**
     * @param eventTriggered true for event-triggered mode (closed until
     *                       {@link #trigger(long)})
     * @param windowTicks    active window length in ticks; must be >= 1 when
     *                       event-triggered, ignored otherwise
     */
    public TickGate(boolean eventTriggered, int windowTicks) {
        if (eventTriggered && windowTicks <= 0) {
            throw new IllegalArgumentException("windowTicks must be > 0 in event-triggered mode");
        }
        this.eventTriggered = eventTriggered;
        this.windowTicks = windowTicks;
    }

    /** An unconditional gate: always open, trigger is a no-op. */
    public static TickGate unconditional() {
        // Any positive window would pass the constructor check; unconditional mode ignores the
        // value.
        return new TickGate(false, 1);
    }

    /** True in event-triggered mode, false in unconditional mode. */
    public boolean isEventTriggered() {
        return eventTriggered;
    }

    /** Window length in ticks (only meaningful when event-triggered). */
    public int getWindowTicks() {
        return windowTicks;
    }

    /**
     * Records a trigger at {@code tick}; opens (or extends) the active window
     * to cover {@code [tick, tick + windowTicks]}. No-op in unconditional
     * mode, and a trigger older than the current window is ignored so a
     * late-arriving event can never shorten the window.
     */
    public void trigger(long tick) {
        if (!eventTriggered) {
            return;
        }
        // Example: windowTicks 20 and trigger(100) keep the gate open through tick 120 inclusive.
        long until = tick + windowTicks;
        // Keeps the later end. With trigger(100) then trigger(90), the end stays at 120.
        if (until > lastTriggerTick || lastTriggerTick == UNSET) {
            lastTriggerTick = until;
        }
    }

    /**
     * True while the window is open at {@code tick}. Unconditional mode is
     * always open; event-triggered mode is open for
     * {@code tick <= lastTriggerTick} - before the first trigger, and once a
     * full window has elapsed since the last trigger, this is false.
     */
    public boolean isOpen(long tick) {
        if (!eventTriggered) {
            return true;
        }
        // The volatile field is read once, so the UNSET test and the comparison see the same
        // value.
        long last = lastTriggerTick;
        return last != UNSET && tick <= last;
    }

    /** Clears any trigger state (re-arms the gate). */
    public void reset() {
        // In unconditional mode this has no visible effect, because isOpen ignores the field.
        lastTriggerTick = UNSET;
    }
}
