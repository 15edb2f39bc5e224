/*
 * Holds one immutable set of death-cam options, checked and tidied once in the public constructor,
 * where blank strings fall back to defaults, durations must be non-negative and the replay host
 * must be an absolute URI. The URL template, camera mode and skip-web flag always start at their
 * defaults there and can only be changed through withOverrides, which copies every other field
 * unchanged. hasValidTemplate reads the replay path together with those three override fields, and
 * getRetention adds up the two death durations. Equality and hashing cover every field, so two
 * copies match only when all eighteen values are equal.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.net.URI;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;

import uk.co.pridenia.replaycore.internal.modern.TransportSecurity;

public final class DeathCamSettings {

    /**
     * How the camera is sourced; hasValidTemplate gives each value a different rule.
     */
    public enum CameraMode {
        AUTO,
        WEB,
        RELAY;

        /**
         * Trims and lower-cases the input before comparing it, so " Web " gives WEB; null, blank
         * or any unrecognised text gives AUTO and never throws.
         */
        public static CameraMode parse(String raw) {
            if (raw == null) {
                return AUTO;
            }
            String key = raw.trim().toLowerCase(Locale.ROOT);
            if (key.equals("web")) {
                return WEB;
            }
            if (key.equals("relay")) {
                return RELAY;
            }
            return AUTO;
        }
    }

    private final boolean enabled;
    private final Duration durationBeforeDeath;
    private final Duration durationAfterDeath;
    private final String cameraStyle;
    private final boolean bookmarkEnabled;
    private final boolean autoRecord;
    private final boolean includeSpectator;
    private final String chatMode;
    private final Duration cooldownPerPlayer;
    private final String replayMode;
    private final URI replayHostUri;
    /**
     * Stored exactly as given, with only null turned into ""; a blank value makes hasValidTemplate
     * return true whatever the template is.
     */
    private final String replayPath;
    private final String defaultRoute;
    private final String previousRoute;
    private final String commandName;
    /**
     * This field and the two after it are fixed to defaults by the public constructor and set only
     * through the private copy constructor.
     */
    private final String urlTemplate;
    private final CameraMode cameraMode;
    private final boolean skipWeb;

    /**
     * Only the four durations and the replay host URI are required; any string left null or blank
     * falls back to its default rather than failing.
     */
    public DeathCamSettings(
            boolean enabled,
            Duration durationBeforeDeath,
            Duration durationAfterDeath,
            String cameraStyle,
            boolean bookmarkEnabled,
            boolean autoRecord,
            boolean includeSpectator,
            String chatMode,
            Duration cooldownPerPlayer,
            String replayMode,
            URI replayHostUri,
            String replayPath,
            String defaultRoute,
            String previousRoute,
            String commandName
    ) {
        this.enabled = enabled;
        // A null duration throws NullPointerException and a negative one IllegalArgumentException;
        // zero is accepted.
        this.durationBeforeDeath = requireNonNegative(durationBeforeDeath, "durationBeforeDeath");
        this.durationAfterDeath = requireNonNegative(durationAfterDeath, "durationAfterDeath");
        this.bookmarkEnabled = bookmarkEnabled;
        this.autoRecord = autoRecord;
        this.includeSpectator = includeSpectator;
        this.cooldownPerPlayer = requireNonNegative(cooldownPerPlayer, "cooldownPerPlayer");
        // The camera style is trimmed and lower-cased, with "overhead" stored as "orbit", so "
        // Overhead " is saved as "orbit".
        this.cameraStyle = normaliseCameraStyle(cameraStyle);
        // Only the chat mode is lower-cased here; the replay mode, routes and command name are
        // trimmed but keep their case.
        this.chatMode = normaliseOrDefault(chatMode, "kills-only");
        this.replayMode = orDefault(replayMode, "previous");
        this.replayHostUri = Objects.requireNonNull(replayHostUri, "replayHostApiBaseUri");
        // A URI with no scheme or host, such as the relative "/api", is rejected here before any
        // transport check runs on it.
        if (replayHostUri.getScheme() == null || replayHostUri.getHost() == null) {
            throw new IllegalArgumentException("deathcam.replay-host-api-base-url must be an absolute HTTP(S) URI");
        }
        TransportSecurity.enforceSecureScheme(replayHostUri, "deathcam.replay-host-api-base-url");
        // The replay path is not trimmed, unlike the other strings, so surrounding whitespace is
        // kept.
        this.replayPath = replayPath == null ? "" : replayPath;
        this.defaultRoute = orDefault(defaultRoute, "default");
        this.previousRoute = orDefault(previousRoute, "previous");
        this.commandName = orDefault(commandName, "watch deathcam");
        // Empty template, AUTO and false mean a settings object built here fails hasValidTemplate
        // whenever its replay path is non-blank.
        this.urlTemplate = "";
        this.cameraMode = CameraMode.AUTO;
        this.skipWeb = false;
    }

    /**
     * Copies every validated field from base, so none of the constructor's checks run again; only
     * the three override values are normalised here.
     */
    private DeathCamSettings(DeathCamSettings base, String urlTemplate, CameraMode cameraMode, boolean skipWeb) {
        this.enabled = base.enabled;
        this.durationBeforeDeath = base.durationBeforeDeath;
        this.durationAfterDeath = base.durationAfterDeath;
        this.cameraStyle = base.cameraStyle;
        this.bookmarkEnabled = base.bookmarkEnabled;
        this.autoRecord = base.autoRecord;
        this.includeSpectator = base.includeSpectator;
        this.chatMode = base.chatMode;
        this.cooldownPerPlayer = base.cooldownPerPlayer;
        this.replayMode = base.replayMode;
        this.replayHostUri = base.replayHostUri;
        this.replayPath = base.replayPath;
        this.defaultRoute = base.defaultRoute;
        this.previousRoute = base.previousRoute;
        this.commandName = base.commandName;
        // The template is trimmed and null becomes "", so hasValidTemplate never sees a null
        // value.
        this.urlTemplate = urlTemplate == null ? "" : urlTemplate.trim();
        this.cameraMode = cameraMode == null ? CameraMode.AUTO : cameraMode;
        this.skipWeb = skipWeb;
    }

    /**
     * Returns a copy with the given URL template, camera mode and skip-web flag.
     */
    public DeathCamSettings withOverrides(String urlTemplate, CameraMode cameraMode, boolean skipWeb) {
        return new DeathCamSettings(this, urlTemplate, cameraMode, skipWeb);
    }

    /**
     * Every default goes through the public constructor, so it passes the same validation as
     * user-supplied values.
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

    public boolean isEnabled() {
        return enabled;
    }

    public Duration getDurationBeforeDeath() {
        return durationBeforeDeath;
    }

    public Duration getDurationAfterDeath() {
        return durationAfterDeath;
    }

    public String getCameraStyle() {
        return cameraStyle;
    }

    public boolean isBookmarkEnabled() {
        return bookmarkEnabled;
    }

    public boolean isAutoRecord() {
        return autoRecord;
    }

    public boolean isIncludeSpectator() {
        return includeSpectator;
    }

    public String getChatMode() {
        return chatMode;
    }

    public Duration getCooldownPerPlayer() {
        return cooldownPerPlayer;
    }

    public String getReplayMode() {
        return replayMode;
    }

    public URI getReplayHostUri() {
        return replayHostUri;
    }

    public String getReplayPath() {
        return replayPath;
    }

    /**
     * The shared secret of a self-hosted replay host, held as the replay path; blank when death
     * links are served from the cloud recording.
     */
    public String getSharedSecret() {
        return replayPath;
    }

    /** Whole seconds recorded before a death. */
    public long getBeforeSeconds() {
        // Duration.getSeconds drops any fraction, so 1,500 ms reports 1 second.
        return durationBeforeDeath.getSeconds();
    }

    /** Whole seconds recorded after a death. */
    public long getAfterSeconds() {
        return durationAfterDeath.getSeconds();
    }

    public String getDefaultRoute() {
        return defaultRoute;
    }

    public String getPreviousRoute() {
        return previousRoute;
    }

    public String getCommandName() {
        return commandName;
    }

    public String getUrlTemplate() {
        return urlTemplate;
    }

    public CameraMode getCameraMode() {
        return cameraMode;
    }

    public boolean isSkipWeb() {
        return skipWeb;
    }

    /**
     * Returns true when the replay path is blank; otherwise the result depends on the camera mode
     * and on whether the template contains the {id} placeholder.
     */
    public boolean hasValidTemplate() {
        // Without a configured replay path no URL template is required.
        if (replayPath.trim().isEmpty()) {
            return true;
        }
        // A template such as "view/{id}" qualifies, while "view/" does not.
        boolean hasTemplate = !urlTemplate.isEmpty() && urlTemplate.contains("{id}");
        switch (cameraMode) {
            case WEB:
                return hasTemplate;
            case RELAY:
                // RELAY always fails once a replay path is set, whatever the template holds.
                return false;
            case AUTO:
            default:
                // AUTO also needs skipWeb to be false, so "view/{id}" with skipWeb true fails,
                // while WEB ignores skipWeb entirely.
                return hasTemplate && !skipWeb;
        }
    }

    public Duration getRetention() {
        // Adds both death durations plus 10 seconds, so the defaults give 30 + 5 + 10 = 45
        // seconds; the result is never below 10 seconds.
        return durationBeforeDeath.plus(durationAfterDeath).plusSeconds(10L);
    }

    /**
     * Checks null first so that the error names the field, then rejects negative values; zero
     * passes.
     */
    private static Duration requireNonNegative(Duration value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isNegative()) {
            throw new IllegalArgumentException(name + " must be non-negative");
        }
        return value;
    }

    private static String normaliseOrDefault(String value, String fallback) {
        return orDefault(value, fallback).trim().toLowerCase(Locale.ROOT);
    }

    private static String normaliseCameraStyle(String raw) {
        // Blank input becomes "killer-first-person" before the overhead-to-orbit mapping is
        // applied.
        String style = normaliseOrDefault(raw, "killer-first-person");
        return "overhead".equals(style) ? "orbit" : style;
    }

    private static String orDefault(String value, String fallback) {
        // Treats null and whitespace-only input alike, so "   " gives the fallback and " x " gives
        // "x".
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        return value.trim();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeathCamSettings)) {
            return false;
        }
        DeathCamSettings value = (DeathCamSettings) other;
        // Compares all eighteen fields; the strings and durations are never null after
        // construction, so calling equals on them directly cannot throw.
        return enabled == value.enabled
                && bookmarkEnabled == value.bookmarkEnabled
                && autoRecord == value.autoRecord
                && includeSpectator == value.includeSpectator
                && durationBeforeDeath.equals(value.durationBeforeDeath)
                && durationAfterDeath.equals(value.durationAfterDeath)
                && cameraStyle.equals(value.cameraStyle)
                && chatMode.equals(value.chatMode)
                && cooldownPerPlayer.equals(value.cooldownPerPlayer)
                && replayMode.equals(value.replayMode)
                && replayHostUri.equals(value.replayHostUri)
                && replayPath.equals(value.replayPath)
                && defaultRoute.equals(value.defaultRoute)
                && previousRoute.equals(value.previousRoute)
                && commandName.equals(value.commandName)
                && skipWeb == value.skipWeb
                && urlTemplate.equals(value.urlTemplate)
                && cameraMode == value.cameraMode;
    }

    @Override
    public int hashCode() {
        // Hashes the same eighteen fields that equals compares, so equal settings always have
        // equal hashes.
        return Objects.hash(
                enabled,
                durationBeforeDeath,
                durationAfterDeath,
                cameraStyle,
                bookmarkEnabled,
                autoRecord,
                includeSpectator,
                chatMode,
                cooldownPerPlayer,
                replayMode,
                replayHostUri,
                replayPath,
                defaultRoute,
                previousRoute,
                commandName,
                urlTemplate,
                cameraMode,
                skipWeb
        );
    }
}
