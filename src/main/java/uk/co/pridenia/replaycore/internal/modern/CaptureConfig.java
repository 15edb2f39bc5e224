package uk.co.pridenia.replaycore.internal.modern;

/**
 * Immutable capture feature flags, from the {@code capture-config} service response or from the
 * managed {@code recording.*} settings: {@code recordingEnabled}, {@code combatHdEnabled},
 * {@code captureMode} ({@code "always"} or {@code "event-triggered"}; any other value becomes
 * {@code "always"}), {@code eventTriggerWindowSeconds} (clamped to
 * {@value #MIN_WINDOW_SECONDS}-{@value #MAX_WINDOW_SECONDS} seconds) and {@code exemptEnabled}.
 */
public final class CaptureConfig {
    public static final String MODE_ALWAYS = "always";
    public static final String MODE_EVENT_TRIGGERED = "event-triggered";
    public static final int MIN_WINDOW_SECONDS = 1;
    public static final int MAX_WINDOW_SECONDS = 300;
    /** Fallback window when none is configured. */
    public static final int DEFAULT_WINDOW_SECONDS = 8;

    /** Recording on, combat HD off, always, 8 s window, exemption off. */
    private static final CaptureConfig DEFAULT =
            new CaptureConfig(true, false, MODE_ALWAYS, DEFAULT_WINDOW_SECONDS, false);

    private final boolean recordingEnabled;
    private final boolean combatHdEnabled;
    private final String captureMode;
    private final int eventTriggerWindowSeconds;
    private final boolean exemptEnabled;

    public CaptureConfig(boolean recordingEnabled, boolean combatHdEnabled, String captureMode,
                         int eventTriggerWindowSeconds, boolean exemptEnabled) {
        this.recordingEnabled = recordingEnabled;
        this.combatHdEnabled = combatHdEnabled;
        // Case-sensitive match: "Event-Triggered" or null become "always", so captureMode is never
        // null.
        this.captureMode = MODE_EVENT_TRIGGERED.equals(captureMode) ? MODE_EVENT_TRIGGERED : MODE_ALWAYS;
        // Out-of-range windows are clamped, e.g. 0 becomes 1 and 600 becomes 300.
        this.eventTriggerWindowSeconds =
                Math.min(Math.max(eventTriggerWindowSeconds, MIN_WINDOW_SECONDS), MAX_WINDOW_SECONDS);
        this.exemptEnabled = exemptEnabled;
    }

    public static CaptureConfig getDefault() {
        return DEFAULT;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    public boolean isCombatHdEnabled() {
        return combatHdEnabled;
    }

    /** {@code "always"} or {@code "event-triggered"}. */
    public String getCaptureMode() {
        return captureMode;
    }

    /** True only when the capture mode is {@code "event-triggered"}. */
    public boolean isEventTriggered() {
        return MODE_EVENT_TRIGGERED.equals(captureMode);
    }

    /** Event-trigger window in seconds. */
    public int getEventTriggerWindowSeconds() {
        return eventTriggerWindowSeconds;
    }

    /** Whether the replay-exempt permission is honoured. */
    public boolean isExemptEnabled() {
        return exemptEnabled;
    }

    @Override
    public String toString() {
        return "CaptureConfig{recordingEnabled=" + recordingEnabled
                + ", combatHdEnabled=" + combatHdEnabled
                + ", captureMode=" + captureMode
                + ", eventTriggerWindowSeconds=" + eventTriggerWindowSeconds
                + ", exemptEnabled=" + exemptEnabled
                + "}";
    }
}
