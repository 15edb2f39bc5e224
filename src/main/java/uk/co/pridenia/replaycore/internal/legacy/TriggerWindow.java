package uk.co.pridenia.replaycore.internal.legacy;

/**
 * In event-triggered mode, a tick is inside the window only if the latest recorded window end is
 * at or after it. With the mode off, every tick is inside.
 */
public final class TriggerWindow {

    private final boolean eventTriggered;
    private final int windowTicks;

    /** Last tick of the current window; {@link Long#MIN_VALUE} means no trigger yet. */
    private volatile long lastTrigger = Long.MIN_VALUE;
    private static final long UNSET = Long.MIN_VALUE;


    /**
     * Creates a new trigger window.
     *
     * @param eventTriggered {@code true} to enable event-triggered mode;
     *                       {@code false} treats every tick as within the window
     * @param windowTicks    how many ticks to keep after the most recent trigger;
     *                       must be {@code > 0} when {@code eventTriggered} is {@code true}
     */
    public TriggerWindow(boolean eventTriggered, int windowTicks) {
        if (eventTriggered && windowTicks <= 0) {
            throw new IllegalArgumentException("windowTicks must be > 0 in event-triggered mode");
        }
        this.eventTriggered = eventTriggered;
        this.windowTicks = windowTicks;
    }


    /**
     * windowTicks is never consulted when the mode is off.
     */
    public static TriggerWindow createDisabled() {
        return new TriggerWindow(false, 1);
    }


    public boolean getEventTriggered() {
        return eventTriggered;
    }


    public int getWindowTicks() {
        return windowTicks;
    }


    public void recordTrigger(long tick) {
        if (!eventTriggered) {
            return;
        }
        // Widened to long before adding. Example: a trigger at tick 100 with windowTicks 20 ends
        // at 120, and tick 120 is still inside.
        long newEnd = tick + (long) windowTicks;
        // The end only moves later, so an older trigger cannot shorten the window.
        if (newEnd > lastTrigger || lastTrigger == UNSET) {
            lastTrigger = newEnd;
        }
    }


    public boolean isWithinWindow(long tick) {
        if (!eventTriggered) {
            return true;
        }
        // Read once so the unset check and the comparison use the same value.
        long trigger = lastTrigger;
        return trigger != UNSET && tick <= trigger;
    }


    public void reset() {
        lastTrigger = UNSET;
    }
}
