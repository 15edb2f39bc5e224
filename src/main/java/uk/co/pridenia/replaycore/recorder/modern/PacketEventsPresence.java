package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Immutable probe of PacketEvents availability on the modern recording
 * lane. An absent or too-old PacketEvents is reported as a status, not an
 * error, so the probe can simply be run again later.
 *
 * <p>The required version is derived from the server's Bukkit version via
 * {@code bm}, and the installed version is compared with {@code bm} too.
 * READY additionally requires {@code bl.a()} to report a healthy API.
 *
 * <p>The probe only asks the plugin manager whether a PacketEvents plugin is
 * enabled and reads its declared version. Every plugin touch is guarded by
 * {@code Throwable} and degrades to MISSING.
 */
public final class PacketEventsPresence {

    /**
     * PacketEvents state.
     * <ul>
     *   <li>{@link #MISSING} — no enabled PacketEvents plugin on the server
     *       (RC-PACKETEVENTS-001).</li>
     *   <li>{@link #TOO_OLD} — installed but below the required version for
     *       this Minecraft version (RC-PACKETEVENTS-003).</li>
     *   <li>{@link #UNHEALTHY} — installed and in range, but the API is not
     *       initialised or the mapping warm failed (RC-PACKETEVENTS-002).</li>
     *   <li>{@link #READY} — installed, in range, and healthy.</li>
     *   <li>{@link #NOT_REQUIRED} — legacy lane; PacketEvents is irrelevant.</li>
     * </ul>
     */
    public enum Status {
        MISSING,
        TOO_OLD,
        UNHEALTHY,
        READY,
        NOT_REQUIRED
    }

    /**
     * Immutable probe result. {@link #detail()} is a one-line operator
     * message carrying the RC-PACKETEVENTS-* code.
     */
    public static final class Result {

        private final Status status;
        private final String installedVersion;
        private final String requiredVersion;
        private final String detail;

        /**
         * Null strings are stored as "", so the accessors never return null.
         */
        Result(Status status, String installedVersion, String requiredVersion,
                String detail) {
            this.status = status;
            this.installedVersion = installedVersion == null ? "" : installedVersion;
            this.requiredVersion = requiredVersion == null ? "" : requiredVersion;
            this.detail = detail == null ? "" : detail;
        }

        public Status status() {
            return status;
        }

        /** Installed PacketEvents version string, or empty if unreadable/absent. */
        public String installedVersion() {
            return installedVersion;
        }

        /** Required PacketEvents version, or empty. */
        public String requiredVersion() {
            return requiredVersion;
        }

        /** Operator message (empty when READY). */
        public String detail() {
            return detail;
        }
    }

    private PacketEventsPresence() {
    }

    /**
     * Probes PacketEvents once.
     *
     * @param host the plugin whose server is probed; must not be null when
     *     {@code needsModern} is true
     * @param needsModern {@code true} on the modern lane; when false the
     *     probe short-circuits to {@link Status#NOT_REQUIRED}
     * @return an immutable, never-null result
     */
    public static Result probe(JavaPlugin host, boolean needsModern) {
        // The legacy lane returns before the host null check, so a null host is accepted when
        // needsModern is false.
        if (!needsModern) {
            return new Result(Status.NOT_REQUIRED, "", "",
                    "PacketEvents is not required on the legacy lane.");
        }
        if (host == null) {
            throw new IllegalArgumentException("host must not be null");
        }
        // The baseline is taken before the plugin lookup so that even a MISSING result carries it
        // as requiredVersion. An unreadable Bukkit version is passed here as "".
        String baseline = bm.a(readBukkitVersion(host));
        Plugin packetEvents = findPacketEventsPlugin(host);
        // A plugin that is absent or disabled gives MISSING. A disabled plugin is never reported
        // as TOO_OLD, UNHEALTHY or READY.
        if (packetEvents == null || !packetEvents.isEnabled()) {
            return new Result(Status.MISSING, "", baseline,
                    "ReplayCore: PacketEvents plugin is not installed; modern recording is "
                            + "waiting. Install PacketEvents 2.13.0 or newer. [RC-PACKETEVENTS-001]");
        }
        // This is "" when the descriptor or its version cannot be read, and "" still goes through
        // the comparison below.
        String installed = readPluginVersion(packetEvents);
        if (!bm.a(installed, baseline)) {
            return new Result(Status.TOO_OLD, installed, baseline,
                    "ReplayCore: PacketEvents " + installed + " is too old for this Minecraft "
                            + "version (need " + baseline + " or newer; recommended " + "2.13.0" + "+). "
                            + "[RC-PACKETEVENTS-003]");
        }
        // The health check runs only after the version check passes. Any Throwable from it counts
        // as unhealthy, so probe throws only for a null host.
        boolean healthy;
        try {
            healthy = bl.a();
        } catch (Throwable t) {
            healthy = false;
        }
        if (!healthy) {
            return new Result(Status.UNHEALTHY, installed, baseline,
                    "ReplayCore: PacketEvents " + installed + " is present but not ready "
                            + "(API not initialised or mapping warm failed). [RC-PACKETEVENTS-002]");
        }
        return new Result(Status.READY, installed, baseline, "");
    }

    /**
     * Returns "" for a null server, a null version or any Throwable.
     */
    private static String readBukkitVersion(JavaPlugin host) {
        try {
            Server server = host.getServer();
            if (server == null) {
                return "";
            }
            String version = server.getBukkitVersion();
            return version == null ? "" : version;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Lookup order is exact "PacketEvents", then "packetevents", then a case-insensitive scan of
     * all loaded plugins. The first enabled match wins. Any failure or null along the way returns
     * null, which probe reports as MISSING.
     */
    private static Plugin findPacketEventsPlugin(JavaPlugin host) {
        Server server;
        try {
            server = host.getServer();
        } catch (Throwable t) {
            return null;
        }
        if (server == null) {
            return null;
        }
        PluginManager pluginManager;
        try {
            pluginManager = server.getPluginManager();
        } catch (Throwable t) {
            return null;
        }
        if (pluginManager == null) {
            return null;
        }
        Plugin byName = pluginIfEnabled(pluginManager, "PacketEvents");
        if (byName != null) {
            return byName;
        }
        byName = pluginIfEnabled(pluginManager, "packetevents");
        if (byName != null) {
            return byName;
        }
        Plugin[] loaded;
        try {
            loaded = pluginManager.getPlugins();
        } catch (Throwable t) {
            return null;
        }
        if (loaded == null) {
            return null;
        }
        for (int i = 0; i < loaded.length; i++) {
            Plugin candidate = loaded[i];
            if (candidate != null && candidate.isEnabled()
                    && "packetevents".equalsIgnoreCase(candidate.getName())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * isPluginEnabled is asked first, so a plugin that is loaded but disabled yields null.
     * getPlugin can still return null here.
     */
    private static Plugin pluginIfEnabled(PluginManager pluginManager, String name) {
        try {
            if (!pluginManager.isPluginEnabled(name)) {
                return null;
            }
            return pluginManager.getPlugin(name);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The version is trimmed, so " 2.13.0 " compares as "2.13.0". A missing descriptor, a null
     * version or any failure gives "".
     */
    private static String readPluginVersion(Plugin plugin) {
        try {
            PluginDescriptionFile description = plugin.getDescription();
            if (description == null) {
                return "";
            }
            String version = description.getVersion();
            return version == null ? "" : version.trim();
        } catch (Throwable t) {
            return "";
        }
    }
}
