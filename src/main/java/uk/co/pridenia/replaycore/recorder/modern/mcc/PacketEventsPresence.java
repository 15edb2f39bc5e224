/*
 * Decides whether PacketEvents can be used here and explains why not when it can't. probe runs a
 * fixed order of checks. A legacy server returns NOT_REQUIRED at once. Otherwise it derives a
 * required version from the server's Bukkit version with bm.a, finds an enabled plugin named
 * PacketEvents in any letter case, compares that plugin's declared version with the requirement
 * using the two-argument bm.a, and finally asks bl.a whether it is ready. The first check that
 * fails decides the status, and the helpers turn any Throwable into "" or null, so a broken server
 * or plugin reads as missing data rather than an exception.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class PacketEventsPresence {

    /**
     * probe returns exactly one of these per call. Only READY comes with an empty detail string.
     */
    public enum Status {
        MISSING,
        TOO_OLD,
        UNHEALTHY,
        READY,
        NOT_REQUIRED
    }

    /**
     * An immutable outcome whose null arguments become "", so callers can print or compare any
     * field without null checks.
     */
    public static final class Result {
        private final Status status;
        private final String installedVersion;
        private final String requiredVersion;
        private final String detail;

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

        public String installedVersion() {
            return installedVersion;
        }

        public String requiredVersion() {
            return requiredVersion;
        }

        public String detail() {
            return detail;
        }
    }

    private PacketEventsPresence() {
    }

    public static Result probe(JavaPlugin host, boolean modernServer) {
        // This test comes before the null check on host, so a null host is accepted when
        // modernServer is false.
        if (!modernServer) {
            return new Result(Status.NOT_REQUIRED, "", "",
                    "PacketEvents is not required on the legacy lane.");
        }
        if (host == null) {
            throw new IllegalArgumentException("host must not be null");
        }
        String bukkitVersion = readBukkitVersion(host);
        // If the Bukkit version can't be read, bm.a receives "" rather than null.
        String required = bm.a(bukkitVersion);

        Plugin packetEvents = findPacketEventsPlugin(host);
        if (packetEvents == null || !packetEvents.isEnabled()) {
            // The required version is still filled in for MISSING, so the caller can report what
            // to install.
            return new Result(Status.MISSING, "", required,
                    "ReplayCore: PacketEvents plugin is not installed; modern recording is "
                            + "waiting. Install PacketEvents 2.13.0"
                            + " or newer. [RC-PACKETEVENTS-001]");
        }

        String installedVersion = readPluginVersion(packetEvents);
        // installedVersion is "" when the plugin description can't be read, and the outcome then
        // rests on how bm.a treats an empty version.
        if (!bm.a(installedVersion, required)) {
            return new Result(Status.TOO_OLD, installedVersion, required,
                    "ReplayCore: PacketEvents " + installedVersion
                            + " is too old for this Minecraft version (need " + required
                            + " or newer; recommended " + "2.13.0"
                            + "+). [RC-PACKETEVENTS-003]");
        }

        // Readiness check; any failure while probing counts as not ready.
        boolean warmed;
        try {
            // Any Throwable from bl.a, Errors included, is treated the same as a false result and
            // leads to UNHEALTHY.
            warmed = bl.a();
        } catch (Throwable t) {
            warmed = false;
        }
        if (!warmed) {
            return new Result(Status.UNHEALTHY, installedVersion, required,
                    "ReplayCore: PacketEvents " + installedVersion
                            + " is present but not ready (API not initialised or mapping "
                            + "warm failed). [RC-PACKETEVENTS-002]");
        }

        return new Result(Status.READY, installedVersion, required, "");
    }

    private static String readBukkitVersion(JavaPlugin host) {
        try {
            Server server = host.getServer();
            // A missing server or a null version string yields "", the same as when an exception
            // is thrown.
            if (server == null) {
                return "";
            }
            String value = server.getBukkitVersion();
            return value == null ? "" : value;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static Plugin findPacketEventsPlugin(JavaPlugin host) {
        Server server;
        try {
            server = host.getServer();
        } catch (Throwable ignored) {
            return null;
        }
        if (server == null) {
            return null;
        }
        PluginManager pluginManager;
        try {
            pluginManager = server.getPluginManager();
        } catch (Throwable ignored) {
            return null;
        }
        if (pluginManager == null) {
            return null;
        }
        // Exact names are tried first through the manager's name lookup. Only if both fail is the
        // full plugin list scanned case-insensitively, so a name such as "PACKETEVENTS" is still
        // found.
        Plugin upper = pluginIfEnabled(pluginManager, "PacketEvents");
        if (upper != null) {
            return upper;
        }
        Plugin lower = pluginIfEnabled(pluginManager, "packetevents");
        if (lower != null) {
            return lower;
        }
        Plugin[] plugins;
        try {
            plugins = pluginManager.getPlugins();
        } catch (Throwable ignored) {
            return null;
        }
        if (plugins == null) {
            return null;
        }
        for (int i = 0; i < plugins.length; i++) {
            Plugin plugin = plugins[i];
            // Null entries and disabled plugins are skipped, and the first enabled match in list
            // order wins.
            if (plugin == null) {
                continue;
            }
            if (!plugin.isEnabled()) {
                continue;
            }
            String name = plugin.getName();
            if (name != null && "packetevents".equalsIgnoreCase(name)) {
                return plugin;
            }
        }
        return null;
    }

    private static Plugin pluginIfEnabled(PluginManager manager, String name) {
        try {
            // Enablement is tested before getPlugin, so a registered but disabled plugin gives
            // null here and the search moves on to the next lookup.
            if (!manager.isPluginEnabled(name)) {
                return null;
            }
            Plugin plugin = manager.getPlugin(name);
            return plugin;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String readPluginVersion(Plugin plugin) {
        try {
            PluginDescriptionFile desc = plugin.getDescription();
            if (desc == null) {
                return "";
            }
            String version = desc.getVersion();
            // Trimmed so that whitespace around the declared version affects neither the bm.a
            // comparison nor the messages built from it.
            return version == null ? "" : version.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }
}
