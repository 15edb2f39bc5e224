/*
 * Immutable record of an optional plugin found by detection: its name, version, enabled flag and
 * an optional class loader for its API classes.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

public final class OptionalPlugin {
    private final String name;
    private final String version;
    private final boolean enabled;
    private final ClassLoader classLoader;

    public OptionalPlugin(String name, String version, boolean enabled) {
        this(name, version, enabled, null);
    }

    public OptionalPlugin(String name, String version, boolean enabled, ClassLoader classLoader) {
        this.name = name;
        // A null version becomes an empty string, so version() never returns null to version
        // checks or status text.
        this.version = version == null ? "" : version;
        this.enabled = enabled;
        this.classLoader = classLoader;
    }
    public String name() { return name; }
    public String version() { return version; }
    public boolean enabled() { return enabled; }
    public ClassLoader classLoader() { return classLoader; }
}
