/*
 * Holds immutable death-cam configuration, where every instance passes through the private
 * constructor, which validates and normalises each value. fromPlugin reads config keys with
 * fallbacks taken from defaults(), then calls withWebLink to produce a copy that also carries the
 * viewer-link fields. Durations must be non-null and non-negative, the replay host must be an
 * absolute URI with a scheme and a host, and strings are trimmed and given fallbacks. As a result,
 * no getter returns null. isViewerLinkUsable combines the secret, link mode, viewer URL and proxy
 * handoff, and getRetentionWindow sizes the recorder's RetentionWindow.
 */
package uk.co.pridenia.replaycore.recorder.modern.deathcam;

import java.net.URI;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import uk.co.pridenia.replaycore.internal.modern.TransportSecurity;
import uk.co.pridenia.replaycore.internal.modern.WebLinkSettings;

/**
 * Death-cam configuration.
 */
public final class DeathCamSettings {
    private final boolean enabled;
    private final Duration durationBeforeDeath;
    private final Duration durationAfterDeath;
    private final String cameraDefault;
    private final boolean bookmarkAuto;
    private final boolean showKillerHud;
    private final boolean showVictimHud;
    private final String chatReplayMode;
    private final Duration cooldownPerPlayer;
    private final String returnServer;
    private final URI replayHostApiBaseUri;
    private final String sharedSecret;
    private final String tenantId;
    private final String originServer;
    private final String watchCommand;
    private final String webViewerUrl;
    private final WebLinkSettings.WebLinkMode webLinkMode;
    private final boolean proxyHandoff;

    /**
     * Leaves the viewer URL empty, the link mode AUTO and proxy handoff off; withWebLink sets
     * these three.
     */
    public DeathCamSettings(
        boolean enabled,
        Duration durationBeforeDeath,
        Duration durationAfterDeath,
        String cameraDefault,
        boolean bookmarkAuto,
        boolean showKillerHud,
        boolean showVictimHud,
        String chatReplayMode,
        Duration cooldownPerPlayer,
        String returnServer,
        URI replayHostApiBaseUri,
        String sharedSecret,
        String tenantId,
        String originServer,
        String watchCommand
    ) {
        this(enabled, durationBeforeDeath, durationAfterDeath, cameraDefault, bookmarkAuto, showKillerHud,
            showVictimHud, chatReplayMode, cooldownPerPlayer, returnServer, replayHostApiBaseUri, sharedSecret,
            tenantId, originServer, watchCommand, "", WebLinkSettings.WebLinkMode.AUTO, false);
    }

    private DeathCamSettings(
        boolean enabled,
        Duration durationBeforeDeath,
        Duration durationAfterDeath,
        String cameraDefault,
        boolean bookmarkAuto,
        boolean showKillerHud,
        boolean showVictimHud,
        String chatReplayMode,
        Duration cooldownPerPlayer,
        String returnServer,
        URI replayHostApiBaseUri,
        String sharedSecret,
        String tenantId,
        String originServer,
        String watchCommand,
        String webViewerUrl,
        WebLinkSettings.WebLinkMode webLinkMode,
        boolean proxyHandoff
    ) {
        this.enabled = enabled;
        // A null duration throws NullPointerException, and a negative one throws
        // IllegalArgumentException; zero is accepted.
        this.durationBeforeDeath = requireNonNegative(durationBeforeDeath, "durationBeforeDeath");
        this.durationAfterDeath = requireNonNegative(durationAfterDeath, "durationAfterDeath");
        // The camera mode is lower-cased, a blank value becomes "killer-first-person", and
        // "overhead" becomes "orbit".
        this.cameraDefault = normalizeCameraMode(cameraDefault);
        this.bookmarkAuto = bookmarkAuto;
        this.showKillerHud = showKillerHud;
        this.showVictimHud = showVictimHud;
        // Trimmed and lower-cased, with "kills-only" used when blank.
        this.chatReplayMode = firstNonBlankLower(chatReplayMode, "kills-only");
        this.cooldownPerPlayer = requireNonNegative(cooldownPerPlayer, "cooldownPerPlayer");
        this.returnServer = firstNonBlank(returnServer, "previous");
        URI replayHost = Objects.requireNonNull(replayHostApiBaseUri, "replayHostApiBaseUri");
        // A relative reference such as "/api" has no scheme and no host, so it is rejected here
        // before the transport check runs.
        if (replayHost.getScheme() == null || replayHost.getHost() == null) {
            throw new IllegalArgumentException("deathcam.replay-host-api-base-url must be an absolute HTTP(S) URI");
        }
        TransportSecurity.enforceSecureScheme(replayHost, "deathcam.replay-host-api-base-url");
        this.replayHostApiBaseUri = replayHost;
        // Only null is replaced with an empty string; any other value is stored as given, without
        // trimming.
        this.sharedSecret = sharedSecret == null ? "" : sharedSecret;
        this.tenantId = firstNonBlank(tenantId, "default");
        this.originServer = firstNonBlank(originServer, "previous");
        this.watchCommand = firstNonBlank(watchCommand, "watch deathcam");
        this.webViewerUrl = webViewerUrl == null ? "" : webViewerUrl.trim();
        this.webLinkMode = webLinkMode == null ? WebLinkSettings.WebLinkMode.AUTO : webLinkMode;
        this.proxyHandoff = proxyHandoff;
    }

    /**
     * Returns a new instance that keeps every other field, and the three new values go through the
     * same normalisation as in the constructor.
     */
    public DeathCamSettings withWebLink(String webViewerUrl, WebLinkSettings.WebLinkMode webLinkMode,
                                        boolean proxyHandoff) {
        return new DeathCamSettings(enabled, durationBeforeDeath, durationAfterDeath, cameraDefault, bookmarkAuto,
            showKillerHud, showVictimHud, chatReplayMode, cooldownPerPlayer, returnServer, replayHostApiBaseUri,
            sharedSecret, tenantId, originServer, watchCommand, webViewerUrl, webLinkMode, proxyHandoff);
    }

    public String getWebViewerUrl() {
        return webViewerUrl;
    }

    public WebLinkSettings.WebLinkMode getWebLinkMode() {
        return webLinkMode;
    }

    public boolean isProxyHandoff() {
        return proxyHandoff;
    }

    /**
     * True when the viewer link can be offered: always without a shared secret, otherwise depending on the
     * web link mode, the viewer URL's {id} placeholder and proxy handoff.
     */
    public boolean isViewerLinkUsable() {
        if (sharedSecret.trim().isEmpty()) {
            return true;
        }
        // Example with a secret set and a viewer URL containing {id}: WEB returns true, AUTO
        // returns true only while proxy handoff is off, and RELAY always returns false. Without
        // {id}, WEB and AUTO both return false.
        boolean hasIdPlaceholder = !webViewerUrl.isEmpty() && webViewerUrl.contains("{id}");
        switch (webLinkMode) {
            case RELAY:
                return false;
            case WEB:
                return hasIdPlaceholder;
            case AUTO:
            default:
                return hasIdPlaceholder && !proxyHandoff;
        }
    }

    /**
     * Every fallback in fromPlugin comes from this instance; its retention window works out to 30
     * + 5 + 10 = 45 seconds.
     */
    public static DeathCamSettings defaults() {
        return new DeathCamSettings(
            true,
            Duration.ofSeconds(30),
            Duration.ofSeconds(5),
            "killer-first-person",
            true,
            true,
            true,
            "kills-only",
            Duration.ofSeconds(30),
            "previous",
            URI.create("http://127.0.0.1:8080"),
            "",
            "default",
            "previous",
            "watch deathcam"
        );
    }

    /**
     * Reads the deathcam.* keys, and some cloud.* and replays.* keys, from the plugin's
     * configuration. A blank or missing value falls back to the matching default.
     */
    public static DeathCamSettings fromPlugin(JavaPlugin plugin) {
        Objects.requireNonNull(plugin, "plugin");
        FileConfiguration config = plugin.getConfig();
        DeathCamSettings defaults = defaults();
        // Origin server precedence is deathcam.origin-server, then cloud.server-fingerprint, then
        // the server's own name.
        String configuredOriginServer = firstNonBlank(
            config.getString("deathcam.origin-server", ""),
            config.getString("cloud.server-fingerprint", ""),
            plugin.getServer().getName()
        );
        // The environment variable takes precedence over the config value.
        String configuredSecret = firstNonBlank(
            System.getenv("REPLAYCORE_DEATHCAM_SECRET"),
            config.getString("deathcam.shared-secret", "")
        );
        // Tenant id precedence is deathcam.tenant-id, then cloud.tenant-id, then "default". An
        // unparseable duration silently becomes the default, but a negative one such as "-5s"
        // parses and then makes the constructor throw. A malformed host URL makes URI.create throw
        // IllegalArgumentException.
        DeathCamSettings base = new DeathCamSettings(
            config.getBoolean("deathcam.enabled", defaults.isEnabled()),
            parseDuration(config.getString("deathcam.duration-before-death"), defaults.getDurationBeforeDeath()),
            parseDuration(config.getString("deathcam.duration-after-death"), defaults.getDurationAfterDeath()),
            firstNonBlankLower(config.getString("deathcam.camera-default"), defaults.getCameraDefault()),
            config.getBoolean("deathcam.bookmark-auto", defaults.isBookmarkAuto()),
            config.getBoolean("deathcam.show-killer-hud", defaults.isShowKillerHud()),
            config.getBoolean("deathcam.show-victim-hud", defaults.isShowVictimHud()),
            firstNonBlankLower(config.getString("deathcam.chat-replay-mode"), defaults.getChatReplayMode()),
            parseDuration(config.getString("deathcam.cooldown-per-player"), defaults.getCooldownPerPlayer()),
            firstNonBlank(config.getString("deathcam.return-server", ""), defaults.getReturnServer()),
            URI.create(firstNonBlank(
                config.getString("deathcam.replay-host-api-base-url", ""),
                defaults.getReplayHostApiBaseUri().toString()
            )),
            configuredSecret,
            firstNonBlank(config.getString("deathcam.tenant-id", ""), config.getString("cloud.tenant-id", ""), defaults.getTenantId()),
            configuredOriginServer,
            firstNonBlank(config.getString("deathcam.watch-command", ""), defaults.getWatchCommand())
        );
        // Viewer URL precedence is deathcam.web-viewer-url, then replays.web-viewer-url, then a
        // built-in template containing {id}. The mode string defaults to "auto" before
        // WebLinkMode.parse reads it.
        return base.withWebLink(
            firstNonBlank(
                config.getString("deathcam.web-viewer-url", ""),
                config.getString("replays.web-viewer-url", ""),
                "https://viewer.example/en/replays/{id}"
            ),
            WebLinkSettings.WebLinkMode.parse(config.getString("deathcam.web-link-mode", "auto")),
            config.getBoolean("deathcam.proxy-handoff", false)
        );
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Duration getDurationBeforeDeath() {
        return durationBeforeDeath;
    }

    public Duration getDurationAfterDeath() {
        return durationAfterDeath;
    }

    public String getCameraDefault() {
        return cameraDefault;
    }

    public boolean isBookmarkAuto() {
        return bookmarkAuto;
    }

    public boolean isShowKillerHud() {
        return showKillerHud;
    }

    public boolean isShowVictimHud() {
        return showVictimHud;
    }

    public String getChatReplayMode() {
        return chatReplayMode;
    }

    public Duration getCooldownPerPlayer() {
        return cooldownPerPlayer;
    }

    public String getReturnServer() {
        return returnServer;
    }

    public URI getReplayHostApiBaseUri() {
        return replayHostApiBaseUri;
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getOriginServer() {
        return originServer;
    }

    public String getWatchCommand() {
        return watchCommand;
    }

    /**
     * Rolling history span: the pre-death and post-death durations plus ten seconds.
     */
    public Duration getRetentionWindow() {
        // With defaults this is 30 + 5 + 10 = 45 s. Since both durations are non-negative, the
        // result is always at least 10 s, which satisfies RetentionWindow's positive-span rule.
        return durationBeforeDeath.plus(durationAfterDeath).plusSeconds(10L);
    }

    private static Duration requireNonNegative(Duration value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isNegative()) {
            throw new IllegalArgumentException(name + " must be non-negative");
        }
        return value;
    }

    /**
     * Accepts "500ms", "30s", "2m" and ISO-8601 strings, and returns the fallback for null, blank
     * or unparseable input; the value is trimmed and lower-cased first.
     */
    private static Duration parseDuration(String value, Duration fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        String raw = value.trim().toLowerCase(Locale.ROOT);
        try {
            // Signed or unsigned ISO forms such as "pt30s" go straight to Duration.parse, which
            // accepts lower-case letters.
            if (raw.startsWith("p") || raw.startsWith("-p") || raw.startsWith("+p")) {
                return Duration.parse(raw);
            }
            // The "ms" suffix is checked before "s" because "500ms" also ends in "s".
            if (raw.endsWith("ms")) {
                return Duration.ofMillis(Long.parseLong(raw.substring(0, raw.length() - 2)));
            }
            if (raw.endsWith("s")) {
                return Duration.ofSeconds(Long.parseLong(raw.substring(0, raw.length() - 1)));
            }
            if (raw.endsWith("m")) {
                return Duration.ofMinutes(Long.parseLong(raw.substring(0, raw.length() - 1)));
            }
            // Any other form, such as a bare "30" or "1h", fails here and falls back.
            return Duration.parse(raw);
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    private static String firstNonBlankLower(String value, String fallback) {
        return firstNonBlank(value, fallback).trim().toLowerCase(Locale.ROOT);
    }

    private static String normalizeCameraMode(String value) {
        String mode = firstNonBlankLower(value, "killer-first-person");
        if ("overhead".equals(mode)) {
            return "orbit";
        }
        return mode;
    }

    /**
     * Returns the first argument that is not null or blank, trimmed, or an empty string if every
     * argument is blank.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Compares all eighteen fields, including the shared secret.
     */
    @Override
    public boolean equals(Object value) {
        if (this == value) {
            return true;
        }
        if (!(value instanceof DeathCamSettings)) {
            return false;
        }
        DeathCamSettings other = (DeathCamSettings) value;
        return enabled == other.enabled
            && bookmarkAuto == other.bookmarkAuto
            && showKillerHud == other.showKillerHud
            && showVictimHud == other.showVictimHud
            && Objects.equals(durationBeforeDeath, other.durationBeforeDeath)
            && Objects.equals(durationAfterDeath, other.durationAfterDeath)
            && Objects.equals(cameraDefault, other.cameraDefault)
            && Objects.equals(chatReplayMode, other.chatReplayMode)
            && Objects.equals(cooldownPerPlayer, other.cooldownPerPlayer)
            && Objects.equals(returnServer, other.returnServer)
            && Objects.equals(replayHostApiBaseUri, other.replayHostApiBaseUri)
            && Objects.equals(sharedSecret, other.sharedSecret)
            && Objects.equals(tenantId, other.tenantId)
            && Objects.equals(originServer, other.originServer)
            && Objects.equals(watchCommand, other.watchCommand)
            && proxyHandoff == other.proxyHandoff
            && Objects.equals(webViewerUrl, other.webViewerUrl)
            && webLinkMode == other.webLinkMode;
    }

    /**
     * Hashes the same eighteen fields as equals, which keeps the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(enabled, durationBeforeDeath, durationAfterDeath, cameraDefault, bookmarkAuto,
            showKillerHud, showVictimHud, chatReplayMode, cooldownPerPlayer, returnServer, replayHostApiBaseUri,
            sharedSecret, tenantId, originServer, watchCommand, webViewerUrl, webLinkMode, proxyHandoff);
    }

    /**
     * Prints whether a secret is set but never its value.
     */
    @Override
    public String toString() {
        return "DeathCamSettings{"
            + "enabled=" + enabled
            + ", durationBeforeDeath=" + durationBeforeDeath
            + ", durationAfterDeath=" + durationAfterDeath
            + ", cameraDefault=" + cameraDefault
            + ", bookmarkAuto=" + bookmarkAuto
            + ", showKillerHud=" + showKillerHud
            + ", showVictimHud=" + showVictimHud
            + ", chatReplayMode=" + chatReplayMode
            + ", cooldownPerPlayer=" + cooldownPerPlayer
            + ", returnServer=" + returnServer
            + ", replayHostApiBaseUri=" + replayHostApiBaseUri
            + ", sharedSecret=" + (sharedSecret.isEmpty() ? "<unset>" : "<redacted>")
            + ", tenantId=" + tenantId
            + ", originServer=" + originServer
            + ", watchCommand=" + watchCommand
            + ", webViewerUrl=" + webViewerUrl
            + ", webLinkMode=" + webLinkMode
            + ", proxyHandoff=" + proxyHandoff
            + '}';
    }
}
