/*
 * Resolves plugin settings read through a ConfigSource. It maps flat cloud.* keys to their
 * cloud-advanced.* grouped keys, reads a primary key with a compatibility fallback, puts
 * environment variables ahead of config values through EnvSettings, cleans server names and builds
 * the arena capture region. The only shared state is the fixed alias table; each method is given
 * its source.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.ArenaConfig;

/**
 * Config resolution helpers: ENV &gt; config &gt; default semantics,
 * grouped-key aliases, and arena-bounds normalization.
 */
final class ConfigResolver {

    /**
     * Maps each flat key to its grouped key. Insertion order is kept, so aliasedKeys lists the
     * grouped keys in the order they were put.
     */
    private static final Map<String, String> ALIASES = buildAliases();

    private ConfigResolver() {
    }

    private static Map<String, String> buildAliases() {
        Map<String, String> aliases = new LinkedHashMap<>();
        aliases.put("cloud.quality", "cloud-advanced.quality");
        aliases.put("cloud.part-bytes", "cloud-advanced.part-bytes");
        aliases.put("cloud.max-attempts", "cloud-advanced.max-attempts");
        aliases.put("cloud.request-timeout-ms", "cloud-advanced.request-timeout-ms");
        aliases.put("cloud.complete-request-timeout-ms", "cloud-advanced.complete-request-timeout-ms");
        aliases.put("cloud.queue-capacity", "cloud-advanced.queue-capacity");
        aliases.put("cloud.upload-bandwidth-bytes-per-second", "cloud-advanced.upload-bandwidth-bytes-per-second");
        return Collections.unmodifiableMap(aliases);
    }

    /**
     * Reads the grouped key only when the source has it, otherwise the flat key; keys outside the
     * table come back unchanged. For example, "cloud.max-attempts" becomes
     * "cloud-advanced.max-attempts" only if that key exists.
     */
    static String resolveAlias(ConfigSource source, String key) {
        String grouped = ALIASES.get(key);
        if (grouped == null) {
            return key;
        }
        // For cloud.quality the test is stricter: a grouped value that is null or whitespace still
        // falls back to the flat key.
        if ("cloud.quality".equals(key)) {
            String value = source.getString(grouped);
            return value != null && !value.trim().isEmpty() ? grouped : key;
        }
        return source.hasKey(grouped) ? grouped : key;
    }

    /**
     * Unlike resolveAlias, this always gives the grouped key, whatever the source holds.
     */
    static String canonicalKey(String key) {
        String grouped = ALIASES.get(key);
        return grouped != null ? grouped : key;
    }

    static Set<String> aliasedKeys() {
        LinkedHashSet<String> grouped = new LinkedHashSet<>(ALIASES.values());
        return Collections.unmodifiableSet(grouped);
    }

    static String firstNonBlank(ConfigSource source, String primary, String compatibility) {
        String value = source.getString(primary);
        // A null or blank primary value defers to the compatibility value, which is returned as is
        // and may be null.
        return value != null && !value.trim().isEmpty() ? value : source.getString(compatibility);
    }

    static int getIntWithFallback(ConfigSource source, String primary, String compatibility, int fallback) {
        // Whether the primary key is present decides which key is read, not whether its value
        // parses.
        return source.hasKey(primary) ? source.getInt(primary, fallback) : source.getInt(compatibility, fallback);
    }

    static long getLongWithFallback(ConfigSource source, String primary, String compatibility, long fallback) {
        return source.hasKey(primary) ? source.getLong(primary, fallback) : source.getLong(compatibility, fallback);
    }

    /**
     * Each of these hands EnvSettings the environment variable name, the config value and an
     * empty default, following the ENV > config > default order.
     */
    static String licenseKey(EnvSettings lookup, ConfigSource source) {
        return lookup.resolve("REPLAYCORE_LICENSE_KEY", source.getString("license-key"), "");
    }

    static String serverId(EnvSettings lookup, ConfigSource source) {
        return lookup.resolve("REPLAYCORE_SERVER_ID", source.getString("server-id"), "");
    }

    static String tenantId(EnvSettings lookup, ConfigSource source) {
        return lookup.resolve("REPLAYCORE_TENANT_ID", source.getString("cloud.tenant-id"), "");
    }

    static String signingSecret(EnvSettings lookup, ConfigSource source) {
        return lookup.resolve("REPLAYCORE_SIGNING_SECRET", source.getString("cloud.signing-secret"), "");
    }

    static boolean hasCloudCredentials(EnvSettings lookup, ConfigSource source) {
        // Both values must be non-blank after trimming; either one alone gives false.
        return !tenantId(lookup, source).trim().isEmpty() && !signingSecret(lookup, source).trim().isEmpty();
    }

    static String serverName(EnvSettings lookup, ConfigSource source, String defaultName) {
        // The order is the env variable, then server-name, then arena.server-name when server-name
        // is blank. A non-blank result is cut to 128 characters before it is sanitized.
        String name = lookup.resolve("REPLAYCORE_SERVER_NAME",
                firstNonBlank(source, "server-name", "arena.server-name"), "");
        if (!name.trim().isEmpty()) {
            return sanitizeName(name.length() > 128 ? name.substring(0, 128) : name);
        }
        return sanitizeName(defaultName);
    }

    static String sanitizeName(String name) {
        if (name == null) {
            return "unknown";
        }
        // Strips § formatting codes in any case, then trims; for example "§aLobby " becomes
        // "Lobby". An empty result, or one over 128 characters, gives "unknown".
        String normalized = name.replaceAll("(?i)§[0-9A-FK-OR]", "").trim();
        return normalized.isEmpty() || normalized.length() > 128 ? "unknown" : normalized;
    }

    /**
     * A whole-world flag wins first, then a bounded box when both arena.min and arena.max have
     * values; otherwise the active-chunks region is used.
     */
    static Arena arenaConfig(
            ConfigSource source,
            String defaultWorld,
            Consumer<String> warn) {
        Objects.requireNonNull(warn, "warn");
        String world = trimmedOrFallback(stringOrDefault(source, "arena.world", ""), defaultWorld);
        try {
            if (source.getBoolean("arena.whole-world", false)) {
                return ArenaConfig.wholeWorldRegion(world, -64, 320);
            }
            if (source.hasValue("arena.min") && source.hasValue("arena.max")) {
                return ArenaConfig.bounded(
                        world,
                        source.getInt("arena.min.x", -100),
                        source.getInt("arena.min.y", -64),
                        source.getInt("arena.min.z", -100),
                        source.getInt("arena.max.x", 100),
                        source.getInt("arena.max.y", 320),
                        source.getInt("arena.max.z", 100));
            }
        } catch (IllegalArgumentException invalidConfiguredRegion) {
            // Only an IllegalArgumentException from a factory is turned into a warning and the
            // default region; other exceptions propagate.
            warn.accept("ReplayCore arena config invalid (" + invalidConfiguredRegion.getMessage()
                    + "); using the default capture region.");
        }
        return ArenaConfig.activeChunksRegion(world, -64, 320);
    }

    static String stringOrDefault(ConfigSource source, String path, String fallback) {
        // Only null falls back here; a blank value comes back as "", unlike trimmedOrFallback.
        String value = source.getString(path);
        return value == null ? fallback : value.trim();
    }

    static String trimmedOrFallback(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback == null ? "" : fallback.trim();
        }
        return value.trim();
    }

    /** Minimal config read surface. */
    interface ConfigSource {
        String getString(String path);

        int getInt(String path, int fallback);

        long getLong(String path, long fallback);

        boolean getBoolean(String path, boolean fallback);

        boolean hasKey(String path);

        boolean hasValue(String path);
    }
}
