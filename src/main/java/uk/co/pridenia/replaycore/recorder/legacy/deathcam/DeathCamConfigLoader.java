package uk.co.pridenia.replaycore.recorder.legacy.deathcam;

import java.net.URI;
import java.time.Duration;
import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import uk.co.pridenia.replaycore.internal.legacy.DeathCamSettings;

/**
 * Reads the {@code deathcam} section of the plugin configuration into {@link DeathCamSettings}.
 * Keys that are missing, blank or unparsable take the values of {@link DeathCamSettings#defaults()}.
 */
public final class DeathCamConfigLoader {

    private DeathCamConfigLoader() {
    }

    /**
     * Loads the settings. A malformed or insecure replay-host URL makes the settings constructor
     * throw, so loading fails instead of falling back.
     */
    public static DeathCamSettings load(JavaPlugin plugin) {
        final FileConfiguration config = plugin.getConfig();
        final DeathCamSettings defaults = DeathCamSettings.defaults();
        // The environment variable takes precedence over the config value.
        final String secret = firstNonBlank(
                System.getenv("REPLAYCORE_DEATHCAM_SECRET"),
                config.getString("deathcam.shared-secret", ""));
        // Origin server precedence: deathcam.origin-server, then cloud.server-fingerprint, then the
        // default. The tenant prefers deathcam.tenant-id, then cloud.tenant-id.
        final String originServer = firstNonBlank(
                config.getString("deathcam.origin-server", ""),
                config.getString("cloud.server-fingerprint", ""),
                defaults.getPreviousRoute());
        final String tenantId = firstNonBlank(
                config.getString("deathcam.tenant-id", ""),
                config.getString("cloud.tenant-id", ""),
                defaults.getDefaultRoute());
        final DeathCamSettings base = new DeathCamSettings(
                config.getBoolean("deathcam.enabled", defaults.isEnabled()),
                parseDuration(config.getString("deathcam.duration-before-death"), defaults.getDurationBeforeDeath()),
                parseDuration(config.getString("deathcam.duration-after-death"), defaults.getDurationAfterDeath()),
                firstNonBlank(config.getString("deathcam.camera-default"), defaults.getCameraStyle()),
                config.getBoolean("deathcam.bookmark-auto", defaults.isBookmarkEnabled()),
                config.getBoolean("deathcam.show-killer-hud", defaults.isAutoRecord()),
                config.getBoolean("deathcam.show-victim-hud", defaults.isIncludeSpectator()),
                firstNonBlank(config.getString("deathcam.chat-replay-mode"), defaults.getChatMode()),
                parseDuration(config.getString("deathcam.cooldown-per-player"), defaults.getCooldownPerPlayer()),
                firstNonBlank(config.getString("deathcam.return-server", ""), defaults.getReplayMode()),
                URI.create(firstNonBlank(config.getString("deathcam.replay-host-api-base-url", ""),
                        defaults.getReplayHostUri().toString())),
                secret,
                tenantId,
                originServer,
                firstNonBlank(config.getString("deathcam.watch-command", ""), defaults.getCommandName()));
        // The viewer URL prefers deathcam.web-viewer-url, then replays.web-viewer-url.
        return base.withOverrides(
                firstNonBlank(config.getString("deathcam.web-viewer-url", ""),
                        config.getString("replays.web-viewer-url", "")),
                DeathCamSettings.CameraMode.parse(config.getString("deathcam.web-link-mode", "auto")),
                config.getBoolean("deathcam.proxy-handoff", false));
    }

    /**
     * Accepts whole seconds ({@code 30}), a unit suffix ({@code 30s}, {@code 2m}) or an ISO-8601
     * duration ({@code PT30S}); anything else, or a negative value, gives {@code fallback}.
     */
    static Duration parseDuration(String value, Duration fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        final String raw = value.trim().toLowerCase(Locale.ROOT);
        try {
            final Duration parsed;
            if (raw.startsWith("p")) {
                parsed = Duration.parse(raw.toUpperCase(Locale.ROOT));
            } else if (raw.endsWith("s")) {
                parsed = Duration.ofSeconds(Long.parseLong(raw.substring(0, raw.length() - 1)));
            } else if (raw.endsWith("m")) {
                parsed = Duration.ofMinutes(Long.parseLong(raw.substring(0, raw.length() - 1)));
            } else {
                parsed = Duration.ofSeconds(Long.parseLong(raw));
            }
            return parsed.isNegative() ? fallback : parsed;
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    /** The first value that is not null or blank, trimmed; empty when there is none. */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }
}
