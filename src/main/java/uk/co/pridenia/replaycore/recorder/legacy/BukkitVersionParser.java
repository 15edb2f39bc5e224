/*
 * Reduces the server's Bukkit version string to the part before its first dash. A fixed default is
 * used when the string is null or blank, or when reading it throws.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import org.bukkit.Bukkit;

final class BukkitVersionParser {
    private static final String FALLBACK_VERSION = "1.8.8";

    private BukkitVersionParser() {
    }

    static String getServerVersion() {
        try {
            return parseVersion(Bukkit.getBukkitVersion());
        } catch (Throwable ignored) {
            return FALLBACK_VERSION;
        }
    }

    static String parseVersion(String bukkitVersion) {
        if (bukkitVersion == null) {
            return FALLBACK_VERSION;
        }
        String trimmed = bukkitVersion.trim();
        if (trimmed.isEmpty()) {
            return FALLBACK_VERSION;
        }
        // For example, "1.8.8-R0.1-SNAPSHOT" gives "1.8.8". A dash at index 0 is ignored, so the
        // whole trimmed string is kept.
        int dash = trimmed.indexOf('-');
        String version = dash > 0 ? trimmed.substring(0, dash) : trimmed;
        return version.isEmpty() ? FALLBACK_VERSION : version;
    }
}
