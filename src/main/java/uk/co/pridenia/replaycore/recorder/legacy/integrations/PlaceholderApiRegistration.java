/*
 * Turns a PlaceholderAPI detection into one IntegrationStatus: ABSENT when missing or disabled,
 * OLD_VERSION below 2.11.0, ACTIVE after registering the expansion, or ERROR if registration
 * throws a LinkageError.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

import java.util.function.Consumer;

/**
 * Registers the expansion only when PlaceholderAPI is present. Callers pass a
 * detector so this method never resolves the optional API when it is absent.
 */
public final class PlaceholderApiRegistration {
    private PlaceholderApiRegistration() {}

    public static IntegrationStatus registerIfPresent(PluginDetector detector, String pluginVersion, PlaceholderValues values, Consumer<String> diagnostics) {
        // Absence is decided from the detector's descriptor alone, before the expansion is
        // constructed.
        OptionalPlugin placeholders = detector.find("PlaceholderAPI");
        if (placeholders == null || !placeholders.enabled()) {
            return new IntegrationStatus("placeholderapi", IntegrationStatus.State.ABSENT, "PlaceholderAPI is not installed or disabled; placeholders skipped");
        }
        if (!SemanticVersion.atLeast(placeholders.version(), "2.11.0")) {
            return new IntegrationStatus("placeholderapi", IntegrationStatus.State.OLD_VERSION, "PlaceholderAPI " + placeholders.version() + " is older than 2.11.0");
        }
        try {
            new ReplayCorePlaceholderExpansion(pluginVersion, values).register();
            return new IntegrationStatus("placeholderapi", IntegrationStatus.State.ACTIVE, "%replaycore_*% placeholders registered");
        }
        catch (LinkageError error) {
            if (diagnostics != null) {
                diagnostics.accept("ReplayCore PlaceholderAPI registration failed: " + error.getMessage());
            }
            return new IntegrationStatus("placeholderapi", IntegrationStatus.State.ERROR, error.getMessage());
        }
    }
}
