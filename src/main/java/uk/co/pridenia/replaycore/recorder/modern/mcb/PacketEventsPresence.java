/*
 * Decides at startup whether the PacketEvents plugin is usable for modern recording and reports a
 * Result with a Status, installed and required version strings and a message. When recording is
 * required, probe runs its checks in order and the first that fails sets the status: plugin found
 * and enabled (else MISSING), version accepted by bm.a against the Bukkit-derived version (else
 * TOO_OLD), bl.a true (else UNHEALTHY), otherwise READY. The helpers catch every Throwable and
 * return null or "". A broken server or plugin object therefore shows up as a missing plugin or an
 * empty version instead of an exception.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class PacketEventsPresence {

    /**
     * NOT_REQUIRED comes only from the disabled-recording branch; READY only after all three
     * checks pass.
     */
    public enum Status {
        MISSING,

        TOO_OLD,

        UNHEALTHY,

        READY,

        NOT_REQUIRED
    }

    /**
     * The constructor turns null strings into "", so no getter ever returns null; it is
     * package-private, so only this package creates results.
     */
    public static final class Result {

        private final Status status;
        private final String installedVersion;
        private final String requiredVersion;
        private final String detail;

        Result(Status status, String installed, String required, String detail) {
            this.status = status;
            this.installedVersion = installed == null ? "" : installed;
            this.requiredVersion = required == null ? "" : required;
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

    public static Result probe(JavaPlugin host, boolean modernRecordingRequired) {
        // The flag is tested before host, so a null host is accepted when modern recording is off.
        if (!modernRecordingRequired) {
            return new Result(Status.NOT_REQUIRED, "", "",
                    "PacketEvents is not required on the legacy lane.");
        }
        if (host == null) {
            throw new IllegalArgumentException("host must not be null");
        }
        // readBukkitVersion yields "" on any failure, and that "" still goes through bm.a; the
        // result is reported as the required version.
        String hostVersion = bm.a(readBukkitVersion(host));
        Plugin packetEvents = findPacketEventsPlugin(host);
        // A null or disabled plugin gives MISSING with an empty installed version.
        if (packetEvents == null || !packetEvents.isEnabled()) {
            return new Result(Status.MISSING, "", hostVersion,
                    "ReplayCore: PacketEvents plugin is not installed; modern recording is waiting. "
                            + "Install PacketEvents 2.13.0 or newer. [RC-PACKETEVENTS-001]");
        }
        String installedVersion = readPluginVersion(packetEvents);
        // An installed version of "" from readPluginVersion is also judged here rather than
        // treated as missing.
        if (!bm.a(installedVersion, hostVersion)) {
            return new Result(Status.TOO_OLD, installedVersion, hostVersion,
                    "ReplayCore: PacketEvents " + installedVersion + " is too old for this Minecraft version "
                            + "(need " + hostVersion + " or newer; recommended " + "2.13.0" + "+). "
                            + "[RC-PACKETEVENTS-003]");
        }
        boolean ready;
        // A throw from bl.a counts the same as false and leads to UNHEALTHY.
        try {
            ready = bl.a();
        } catch (Throwable ignored) {
            ready = false;
        }
        if (!ready) {
            return new Result(Status.UNHEALTHY, installedVersion, hostVersion,
                    "ReplayCore: PacketEvents " + installedVersion + " is present but not ready "
                            + "(API not initialised or mapping warm failed). [RC-PACKETEVENTS-002]");
        }
        return new Result(Status.READY, installedVersion, hostVersion, "");
    }

    private static String readBukkitVersion(JavaPlugin host) {
        try {
            Server server = host.getServer();
            if (server == null) {
                return "";
            }
            String v = server.getBukkitVersion();
            return v == null ? "" : v;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Lookup order: the exact name "PacketEvents", then "packetevents", then a case-insensitive
     * scan, so a plugin registered as "PACKETEVENTS" is found only by the scan. Any exception or
     * null along the way returns null, which probe reports as MISSING.
     */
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
        PluginManager manager;
        try {
            manager = server.getPluginManager();
        } catch (Throwable ignored) {
            return null;
        }
        if (manager == null) {
            return null;
        }
        Plugin capital = pluginIfEnabled(manager, "PacketEvents");
        if (capital != null) {
            return capital;
        }
        Plugin lower = pluginIfEnabled(manager, "packetevents");
        if (lower != null) {
            return lower;
        }
        Plugin[] plugins;
        try {
            plugins = manager.getPlugins();
        } catch (Throwable ignored) {
            return null;
        }
        if (plugins == null) {
            return null;
        }
        // Null entries and disabled plugins are skipped; the first match in array order wins.
        for (int i = 0; i < plugins.length; i++) {
            Plugin p = plugins[i];
            if (p != null && p.isEnabled() && "packetevents".equalsIgnoreCase(p.getName())) {
                return p;
            }
        }
        return null;
    }

    /**
     * A plugin that is registered but disabled yields null here, which sends the lookup on to the
     * next name.
     */
    private static Plugin pluginIfEnabled(PluginManager manager, String name) {
        try {
            if (!manager.isPluginEnabled(name)) {
                return null;
            }
            return manager.getPlugin(name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String readPluginVersion(Plugin plugin) {
        try {
            PluginDescriptionFile description = plugin.getDescription();
            if (description == null) {
                return "";
            }
            String v = description.getVersion();
            // Surrounding spaces are trimmed, so " 2.13.0 " becomes "2.13.0" before comparison and
            // use in messages.
            return v == null ? "" : v.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }
}
