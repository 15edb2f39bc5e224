/*
 * Carries a detected plugin's name, version and enabled flag as reported by a detector.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

/** Lightweight descriptor exposed to compatibility gates. */
public final class OptionalPlugin {
    private final String name;
    private final String version;
    private final boolean enabled;

    public OptionalPlugin(String name, String version, boolean enabled) {
        this.name = name;
        // A null version is stored as an empty string, so version() never returns null.
        this.version = version == null ? "" : version;
        this.enabled = enabled;
    }

    public String name() { return name; }
    public String version() { return version; }
    public boolean enabled() { return enabled; }
}
