package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.Bukkit;

/**
 * Small stateless helper for Bukkit's server-version format.
 *
 * <p>Returns the base before the first {@code -} suffix, e.g. {@code 1.21.8}
 * for {@code 1.21.8-R0.1-SNAPSHOT}.
 */
final class BukkitVersions {
    private BukkitVersions() {}

    /** Returns {@code null} rather than throwing when the version cannot be read. */
    static String currentVersion() {
        try {
            return parseBaseVersion(Bukkit.getBukkitVersion());
        } catch (Throwable ignored) {
            return null;
        }
    }

    static String parseBaseVersion(String bukkitVersion) {
        if (bukkitVersion == null) return null;
        // Whitespace is trimmed first, so "  1.20.4 " gives "1.20.4" and a blank string gives
        // null.
        String trimmed = bukkitVersion.trim();
        if (trimmed.isEmpty()) return null;
        int suffix = trimmed.indexOf('-');
        // A dash at index 0 is not treated as a suffix, so "-x" comes back unchanged.
        String base = suffix > 0 ? trimmed.substring(0, suffix) : trimmed;
        return base.isEmpty() ? null : base;
    }
}
