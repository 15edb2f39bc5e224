package uk.co.pridenia.replaycore.internal.legacy;

/**
 * Immutable capture feature flags parsed from the {@code capture-config}
 * service response: {@code recordingEnabled}, {@code combatHdEnabled},
 * {@code captureMode} ({@code "always"} or {@code "event-triggered"}; any
 * other value becomes {@code "always"}), {@code eventTriggerWindowSeconds}
 * (clamped to {@value #MIN_WINDOW_SECONDS}-{@value #MAX_WINDOW_SECONDS}
 * seconds) and {@code exemptEnabled}.
 */
public final class CaptureConfig {
    public static final String MODE_ALWAYS = "always";
    public static final String MODE_EVENT_TRIGGERED = "event-triggered";
    public static final int MIN_WINDOW_SECONDS = 1;
    public static final int MAX_WINDOW_SECONDS = 300;
    /** Fallback window when none is configured. */
    public static final int DEFAULT_WINDOW_SECONDS = 8;

    /**
     * Same values as the parser's per-field fallbacks: recording on, combat HD off, always, 8 s
     * window, exemption off.
     */
    private static final CaptureConfig DEFAULT = new CaptureConfig(true, false, MODE_ALWAYS, DEFAULT_WINDOW_SECONDS, false);

    private final boolean recordingEnabled;
    private final boolean combatHdEnabled;
    private final String captureMode;
    private final int eventTriggerWindowSeconds;
    private final boolean exemptEnabled;

    public CaptureConfig(boolean recordingEnabled, boolean combatHdEnabled, String captureMode,
                         int eventTriggerWindowSeconds, boolean exemptEnabled) {
        this.recordingEnabled = recordingEnabled;
        this.combatHdEnabled = combatHdEnabled;
        // Case-sensitive match: "Event-Triggered" or null become "always". captureMode is
        // therefore never null, which equals, hashCode and isEventTriggered rely on.
        this.captureMode = MODE_EVENT_TRIGGERED.equals(captureMode) ? MODE_EVENT_TRIGGERED : MODE_ALWAYS;
        this.eventTriggerWindowSeconds = clampWindow(eventTriggerWindowSeconds);
        this.exemptEnabled = exemptEnabled;
    }

    /** Clamps the window to the allowed range. */
    private static int clampWindow(int seconds) {
        // Out-of-range windows are clamped, e.g. 0 becomes 1 and 600 becomes 300.
        if (seconds < MIN_WINDOW_SECONDS) {
            return MIN_WINDOW_SECONDS;
        }
        if (seconds > MAX_WINDOW_SECONDS) {
            return MAX_WINDOW_SECONDS;
        }
        return seconds;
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

    /** Whether kills-only exemption is enabled. */
    public boolean isExemptEnabled() {
        return exemptEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CaptureConfig)) {
            return false;
        }
        CaptureConfig other = (CaptureConfig) o;
        return recordingEnabled == other.recordingEnabled
                && combatHdEnabled == other.combatHdEnabled
                && eventTriggerWindowSeconds == other.eventTriggerWindowSeconds
                && exemptEnabled == other.exemptEnabled
                && captureMode.equals(other.captureMode);
    }

    @Override
    public int hashCode() {
        int result = recordingEnabled ? 1 : 0;
        result = 31 * result + (combatHdEnabled ? 1 : 0);
        // captureMode is never null (see the constructor), so hashCode cannot throw.
        result = 31 * result + captureMode.hashCode();
        result = 31 * result + eventTriggerWindowSeconds;
        return 31 * result + (exemptEnabled ? 1 : 0);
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
