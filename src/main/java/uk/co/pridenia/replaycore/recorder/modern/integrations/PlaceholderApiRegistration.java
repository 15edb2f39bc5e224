/*
 * Registers the ReplayCore placeholder expansion with PlaceholderAPI only when the plugin is
 * detected, enabled and at least version 2.11.0. The result pairs an IntegrationStatus with the
 * expansion, and the expansion is non-null only in the ACTIVE case.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

import org.slf4j.Logger;

public final class PlaceholderApiRegistration {
    private PlaceholderApiRegistration() {}
    public static final class Registration {
        private final IntegrationStatus status; private final ReplayCorePlaceholderExpansion expansion;
        Registration(IntegrationStatus status, ReplayCorePlaceholderExpansion expansion) { this.status = status; this.expansion = expansion; }
        public IntegrationStatus status() { return status; }
        public ReplayCorePlaceholderExpansion expansion() { return expansion; }
    }

    /** Registers real PAPI classes only after optional-plugin detection succeeds. */
    public static Registration registerIfPresent(PluginDetector detector, String identifier, PlaceholderValues values, Logger logger) {
        OptionalPlugin plugin = detector.find("PlaceholderAPI");
        // Covers both "not found" and "found but disabled" with one ABSENT status, and nothing is
        // constructed.
        if (plugin == null || !plugin.enabled())
            return new Registration(new IntegrationStatus("placeholderapi", IntegrationStatus.State.ABSENT, "PlaceholderAPI is not installed or disabled; placeholders skipped"), null);
        // Compares versions through SemanticVersion.atLeast. A lower version yields OLD_VERSION
        // and names the detected version in the message.
        if (!SemanticVersion.atLeast(plugin.version(), "2.11.0"))
            return new Registration(new IntegrationStatus("placeholderapi", IntegrationStatus.State.OLD_VERSION, "PlaceholderAPI " + plugin.version() + " is older than 2.11.0"), null);
        // The expansion is created only after both checks pass, so its PlaceholderAPI superclass
        // is linked only when the plugin is known to be usable.
        try {
            ReplayCorePlaceholderExpansion expansion = new ReplayCorePlaceholderExpansion(identifier, values);
            expansion.register();
            return new Registration(new IntegrationStatus("placeholderapi", IntegrationStatus.State.ACTIVE, "%replaycore_*% placeholders registered"), expansion);
        } catch (LinkageError error) {
            // A null logger is allowed; the failure is still reported through the returned ERROR
            // status.
            if (logger != null) logger.warn("ReplayCore PlaceholderAPI registration failed: {}", error.getMessage());
            return new Registration(new IntegrationStatus("placeholderapi", IntegrationStatus.State.ERROR, error.getMessage()), null);
        }
    }
}
