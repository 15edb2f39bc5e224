/*
 * Reads a section of named policies into two parallel, read-only maps keyed by policy name: one
 * holds release and visibility snapshots, the other capture limits. load walks each child section
 * once, parses both values from the same entry, and then adds the post-match default if the
 * configuration did not define it. Lookups never return null: policyFor falls back to a
 * locked-down snapshot and captureFor to the default limits. Bad values are reported through the
 * supplied warnings consumer and replaced with conservative defaults, so the load does not fail.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;

import uk.co.pridenia.replaycore.api.plugin.ReplayVisibility;
import uk.co.pridenia.replaycore.internal.modern.CapturePolicyLimits;
import uk.co.pridenia.replaycore.internal.modern.PolicySnapshot;

/**
 * Named replay policies and their per-policy capture limits, parsed from configuration. Parsing
 * is lenient: unknown enum values fall back to defaults with a warning. A policy that is not
 * configured resolves to explicit release and private visibility.
 */
final class ReplayPolicies {

    /** Auto-provisioned policy: collection end → release, public, no staff bypass. */
    static final String DEFAULT_POLICY_KEY = "post-match";

    /**
     * Iteration order follows the configuration, since load builds this as a LinkedHashMap before
     * wrapping it read-only.
     */
    private final Map<String, PolicySnapshot> policies;

    /**
     * Has the same keys as policies, because load always writes to both maps together.
     */
    private final Map<String, CapturePolicyLimits> captureSettings;

    private ReplayPolicies(Map<String, PolicySnapshot> policies, Map<String, CapturePolicyLimits> captureSettings) {
        this.policies = policies;
        this.captureSettings = captureSettings;
    }

    /**
     * A null section is allowed and yields a registry that holds only the post-match default.
     */
    static ReplayPolicies load(ConfigurationSection policiesSection, Consumer<String> warnings) {
        Map<String, PolicySnapshot> parsedPolicies = new LinkedHashMap<String, PolicySnapshot>();
        Map<String, CapturePolicyLimits> parsedCapture = new LinkedHashMap<String, CapturePolicyLimits>();
        if (policiesSection != null) {
            for (String key : policiesSection.getKeys(false)) {
                ConfigurationSection entry = policiesSection.getConfigurationSection(key);
                // Keys whose value is a scalar rather than a section are skipped silently, with no
                // warning.
                if (entry == null) {
                    continue;
                }
                parsedPolicies.put(key, parsePolicy(key, entry, warnings));
                parsedCapture.put(key, parseCapture(key, entry, warnings));
            }
        }
        // A configured post-match entry entirely replaces the built-in one, including its capture
        // limits; the default is only filled in when the key is absent.
        if (!parsedPolicies.containsKey(DEFAULT_POLICY_KEY)) {
            parsedPolicies.put(DEFAULT_POLICY_KEY, defaultPolicy());
            parsedCapture.put(DEFAULT_POLICY_KEY, CapturePolicyLimits.defaults());
        }
        return new ReplayPolicies(
            Collections.unmodifiableMap(parsedPolicies),
            Collections.unmodifiableMap(parsedCapture));
    }

    /**
     * Unknown or null ids resolve to the fallback snapshot, so a mistyped policy id gives explicit
     * release and private visibility instead of an error.
     */
    PolicySnapshot policyFor(String policyId) {
        PolicySnapshot found = policies.get(policyId);
        return found != null ? found : fallbackPolicy();
    }

    CapturePolicyLimits captureFor(String policyId) {
        CapturePolicyLimits found = captureSettings.get(policyId);
        return found != null ? found : CapturePolicyLimits.defaults();
    }

    /**
     * Used only when the post-match key is absent; unlike the fallback, it releases on collection
     * end and is public.
     */
    private static PolicySnapshot defaultPolicy() {
        return new PolicySnapshot(
            PolicySnapshot.ReleaseTrigger.COLLECTION_END,
            PolicySnapshot.ReleaseTrigger.COLLECTION_END,
            ReplayVisibility.PUBLIC,
            false);
    }

    /** Gate for missing policies: explicit release + private closes both doors. */
    private static PolicySnapshot fallbackPolicy() {
        return new PolicySnapshot(
            PolicySnapshot.ReleaseTrigger.EXPLICIT,
            PolicySnapshot.ReleaseTrigger.EXPLICIT,
            ReplayVisibility.PRIVATE,
            false);
    }

    /**
     * Each release trigger is read from its own subsection, for example
     * full-replay.release-trigger; staff-bypass is false when absent.
     */
    private static PolicySnapshot parsePolicy(String key, ConfigurationSection entry, Consumer<String> warnings) {
        PolicySnapshot.ReleaseTrigger fullReplayRelease = parseReleaseTrigger(key, "full-replay",
            entry.getConfigurationSection("full-replay"), warnings);
        PolicySnapshot.ReleaseTrigger eventClipsRelease = parseReleaseTrigger(key, "event-clips",
            entry.getConfigurationSection("event-clips"), warnings);
        ReplayVisibility visibility = parseVisibility(key, entry.getString("visibility"), warnings);
        boolean staffBypass = entry.getBoolean("staff-bypass", false);
        return new PolicySnapshot(fullReplayRelease, eventClipsRelease, visibility, staffBypass);
    }

    private static PolicySnapshot.ReleaseTrigger parseReleaseTrigger(String policyKey, String section,
                                                                ConfigurationSection parent, Consumer<String> warnings) {
        // A missing subsection or a blank value quietly means explicit; only a non-blank value
        // that is not recognised produces a warning.
        String raw = parent == null ? null : parent.getString("release-trigger");
        if (raw == null || raw.trim().isEmpty()) {
            return PolicySnapshot.ReleaseTrigger.EXPLICIT;
        }
        try {
            // Config values are normalised to enum names. For example, ' asset-ready ' is trimmed,
            // upper-cased with the root locale and has its hyphens turned into underscores, giving
            // ASSET_READY.
            return PolicySnapshot.ReleaseTrigger.valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException exception) {
            // The warning quotes the raw, untrimmed value together with its full path, such as
            // post-match.event-clips.release-trigger.
            warnings.accept("ReplayCore policy '" + policyKey + "." + section + ".release-trigger' ('" + raw
                + "') is not recognised (expected collection_end, asset_ready or explicit); defaulting to explicit.");
            return PolicySnapshot.ReleaseTrigger.EXPLICIT;
        }
    }

    private static ReplayVisibility parseVisibility(String policyKey, String raw, Consumer<String> warnings) {
        // Blank or missing visibility means private without a warning. A value such as ' Public '
        // maps to PUBLIC after trimming and upper-casing; hyphens are not converted here.
        if (raw == null || raw.trim().isEmpty()) {
            return ReplayVisibility.PRIVATE;
        }
        try {
            return ReplayVisibility.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            warnings.accept("ReplayCore policy '" + policyKey + ".visibility' ('" + raw
                + "') is not recognised; defaulting to private.");
            return ReplayVisibility.PRIVATE;
        }
    }

    /**
     * Without a capture subsection, the limits come from CapturePolicyLimits.defaults(). Otherwise
     * each missing key takes the literal default beside it. Messages from createWithReporter are
     * prefixed with the policy name before they reach warnings.
     */
    private static CapturePolicyLimits parseCapture(String policyKey, ConfigurationSection entry,
            Consumer<String> warnings) {
        ConfigurationSection capture = entry.getConfigurationSection("capture");
        if (capture == null) {
            return CapturePolicyLimits.defaults();
        }
        return CapturePolicyLimits.createWithReporter(
            capture.getInt("terrain-byte-budget-mb", 96),
            capture.getInt("terrain-chunk-safety-net", 16384),
            capture.getLong("disk-bandwidth-bytes-per-second", 0L),
            capture.getInt("memory-buffer-mb", 64),
            capture.getInt("queue-capacity", 16),
            capture.getInt("max-recording-size-mb", 10240),
            capture.getInt("local-spool-retention-days", 30),
            capture.getInt("upload-concurrency", 2),
            message -> warnings.accept("ReplayCore policy '" + policyKey + "': " + message));
    }

}
