/*
 * Holds the chat templates for death-cam, on-demand clip and replay-browser messages, fixed once
 * at construction and never changed afterwards. fromSource reads dotted keys under messages from a
 * Source and falls back to the shipped default for each key on its own, then passes every value by
 * position to the constructor. The constructor applies the same defaults a second time, so a
 * direct caller passing null also gets a usable value. Accessors build a fresh placeholder map on
 * every call, turning null values into empty strings. Styled lines come back as ChatFormat.parse
 * runs, and plain lines are flattened to a String through render and ChatFormat.legacy.
 */
package uk.co.pridenia.replaycore.recorder.core.message;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Player-facing chat and replay-link copy.
 *
 * <p>Built from the recorder config ({@code messages:} section) and read-only afterwards. Every
 * value is a legacy {@code &}-colour-code string; {@code {name}} placeholders are substituted at
 * access time.
 */
public final class RecorderMessages {

    /** Config section holding every message key. */
    public static final String SECTION = "messages";

    /**
     * Used both when no source is given and when the prefix key is missing or empty; the
     * constructor also turns a null prefix into "", so the string concatenations below never
     * insert the text "null".
     */
    static final String DEFAULT_PREFIX = "";
    static final String DEFAULT_DEATHCAM_VICTIM = "&6Watch your last 30 seconds";
    /**
     * Appended directly after the victim line, so it needs its own leading space; the killer line
     * gets no such label.
     */
    static final String DEFAULT_DEATHCAM_VICTIM_CLICK_LABEL = "&e (click)";
    static final String DEFAULT_DEATHCAM_KILLER = "&6Rewatch your kill cam &e(click here)";
    static final boolean DEFAULT_DEATHCAM_KILLER_ENABLED = true;
    static final String DEFAULT_DEATHCAM_FALLBACK_LINK = "&6{message} &e{url}";
    static final String DEFAULT_CLIP_SAVED = "&6Clip of {target} saved - click to watch";
    static final String DEFAULT_CLIP_PENDING = "&7Your clip of {target} is saved; the watch link is on its way.";
    static final String DEFAULT_CLIP_FAILED = "&cReplayCore could not create a watch link for your clip of {target}. Please try again.";
    static final String DEFAULT_CLIP_UNAVAILABLE = "&eOn-demand clips are not available on this server.";
    static final String DEFAULT_REPLAYS_ONLY_PLAYERS = "Only players can browse replays.";
    static final String DEFAULT_REPLAYS_NO_PERMISSION = "&cYou do not have permission to use this command.";
    static final String DEFAULT_REPLAYS_LOOKUP = "&7Looking up replays for {name}...";
    static final String DEFAULT_REPLAYS_ERROR = "{reason}";
    static final String DEFAULT_REPLAYS_LINK_PREFIX = "&7Replay: ";
    static final String DEFAULT_REPLAYS_LINK_HOVER = "&7Click to open in your browser";
    static final String DEFAULT_REPLAYS_REPLAY_ID = "&7Replay ID: &f{id}";

    /**
     * A read-only view of an external message source that may omit any key.
     * {@link #getStringList(String)} defaults to {@code null}.
     */
    public interface Source {
        /**
         * Returns the value at a full dotted path such as messages.clip.saved, or null when the
         * key is absent; fromSource treats null and empty results alike as absent for every key
         * except the victim click label.
         */
        String getString(String path);

        /**
         * The fallback is returned when the key is absent, so the default enablement is decided by
         * the caller, not the source.
         */
        boolean getBoolean(String path, boolean fallback);

        /**
         * Defaulting to null means an implementation only has to supply the two methods above.
         */
        default List<String> getStringList(String path) {
            return null;
        }
    }

    /**
     * Prepended to every styled line and to every rendered String except deathFallbackLink, which
     * passes includePrefix false.
     */
    private final String prefix;
    private final String deathcamVictim;
    /**
     * May be empty, which removes the click label from the victim line entirely.
     */
    private final String deathcamVictimClickLabel;
    private final String deathcamKiller;
    /**
     * deathKiller never reads this flag, so callers check killerEnabled() before sending the
     * killer line.
     */
    private final boolean deathcamKillerEnabled;
    private final String deathcamFallbackLink;
    private final String clipSaved;
    private final String clipPending;
    private final String clipFailed;
    private final String clipUnavailable;
    private final String replaysOnlyPlayers;
    private final String replaysNoPermission;
    private final String replaysLookup;
    private final String replaysError;
    private final String replaysLinkPrefix;
    private final String replaysLinkHover;
    private final String replaysReplayId;

    /**
     * Parameter order must stay in step with the positional arguments in defaults() and
     * fromSource, because many neighbouring parameters share the String type and a swap would
     * compile silently.
     */
    RecorderMessages(String prefix, String deathcamVictim, String deathcamVictimClickLabel,
                     String deathcamKiller, boolean deathcamKillerEnabled, String deathcamFallbackLink,
                     String clipSaved, String clipPending, String clipFailed, String clipUnavailable,
                     String replaysOnlyPlayers, String replaysNoPermission, String replaysLookup,
                     String replaysError, String replaysLinkPrefix, String replaysLinkHover,
                     String replaysReplayId) {
        // Null becomes an empty string here rather than DEFAULT_PREFIX, and an empty prefix passed
        // in is kept as it is.
        this.prefix = prefix == null ? "" : prefix;
        this.deathcamVictim = orDefault(deathcamVictim, DEFAULT_DEATHCAM_VICTIM);
        // Uses a null check only, not orDefault, so an explicitly empty label survives
        // construction instead of being replaced by the default.
        this.deathcamVictimClickLabel =
                deathcamVictimClickLabel == null ? "" : deathcamVictimClickLabel;
        this.deathcamKiller = orDefault(deathcamKiller, DEFAULT_DEATHCAM_KILLER);
        // A primitive value needs no fallback; fromSource resolves its default through
        // Source.getBoolean.
        this.deathcamKillerEnabled = deathcamKillerEnabled;
        this.deathcamFallbackLink = orDefault(deathcamFallbackLink, DEFAULT_DEATHCAM_FALLBACK_LINK);
        this.clipSaved = orDefault(clipSaved, DEFAULT_CLIP_SAVED);
        this.clipPending = orDefault(clipPending, DEFAULT_CLIP_PENDING);
        this.clipFailed = orDefault(clipFailed, DEFAULT_CLIP_FAILED);
        this.clipUnavailable = orDefault(clipUnavailable, DEFAULT_CLIP_UNAVAILABLE);
        this.replaysOnlyPlayers = orDefault(replaysOnlyPlayers, DEFAULT_REPLAYS_ONLY_PLAYERS);
        this.replaysNoPermission = orDefault(replaysNoPermission, DEFAULT_REPLAYS_NO_PERMISSION);
        this.replaysLookup = orDefault(replaysLookup, DEFAULT_REPLAYS_LOOKUP);
        this.replaysError = orDefault(replaysError, DEFAULT_REPLAYS_ERROR);
        this.replaysLinkPrefix = orDefault(replaysLinkPrefix, DEFAULT_REPLAYS_LINK_PREFIX);
        this.replaysLinkHover = orDefault(replaysLinkHover, DEFAULT_REPLAYS_LINK_HOVER);
        this.replaysReplayId = orDefault(replaysReplayId, DEFAULT_REPLAYS_REPLAY_ID);
    }

    /** The shipped defaults; also used when no source is given. */
    public static RecorderMessages defaults() {
        return new RecorderMessages(
                DEFAULT_PREFIX,
                DEFAULT_DEATHCAM_VICTIM, DEFAULT_DEATHCAM_VICTIM_CLICK_LABEL, DEFAULT_DEATHCAM_KILLER,
                DEFAULT_DEATHCAM_KILLER_ENABLED, DEFAULT_DEATHCAM_FALLBACK_LINK, DEFAULT_CLIP_SAVED,
                DEFAULT_CLIP_PENDING, DEFAULT_CLIP_FAILED, DEFAULT_CLIP_UNAVAILABLE,
                DEFAULT_REPLAYS_ONLY_PLAYERS, DEFAULT_REPLAYS_NO_PERMISSION, DEFAULT_REPLAYS_LOOKUP,
                DEFAULT_REPLAYS_ERROR, DEFAULT_REPLAYS_LINK_PREFIX, DEFAULT_REPLAYS_LINK_HOVER,
                DEFAULT_REPLAYS_REPLAY_ID);
    }

    /** Builds messages from a source (null = full defaults), keeping the default for any absent/blank field. */
    public static RecorderMessages fromSource(Source source) {
        if (source == null) {
            return defaults();
        }
        // Each orDefault call replaces null or empty config values with the matching default
        // before the constructor's own check runs.
        return new RecorderMessages(
                orDefault(source.getString("messages.prefix"), DEFAULT_PREFIX),
                orDefault(source.getString("messages.deathcam.victim"), DEFAULT_DEATHCAM_VICTIM),
                source.getString("messages.deathcam.victim-click-label") == null
                        ? DEFAULT_DEATHCAM_VICTIM_CLICK_LABEL
                        : source.getString("messages.deathcam.victim-click-label"),
                orDefault(source.getString("messages.deathcam.killer"), DEFAULT_DEATHCAM_KILLER),
                source.getBoolean("messages.deathcam.killer-enabled", DEFAULT_DEATHCAM_KILLER_ENABLED),
                orDefault(source.getString("messages.deathcam.fallback-link"),
                        DEFAULT_DEATHCAM_FALLBACK_LINK),
                orDefault(source.getString("messages.clip.saved"), DEFAULT_CLIP_SAVED),
                orDefault(source.getString("messages.clip.pending"), DEFAULT_CLIP_PENDING),
                orDefault(source.getString("messages.clip.failed"), DEFAULT_CLIP_FAILED),
                orDefault(source.getString("messages.clip.unavailable"), DEFAULT_CLIP_UNAVAILABLE),
                orDefault(source.getString("messages.replays.only-players"),
                        DEFAULT_REPLAYS_ONLY_PLAYERS),
                orDefault(source.getString("messages.replays.no-permission"),
                        DEFAULT_REPLAYS_NO_PERMISSION),
                orDefault(source.getString("messages.replays.lookup"), DEFAULT_REPLAYS_LOOKUP),
                orDefault(source.getString("messages.replays.error"), DEFAULT_REPLAYS_ERROR),
                orDefault(source.getString("messages.replays.link-prefix"),
                        DEFAULT_REPLAYS_LINK_PREFIX),
                orDefault(source.getString("messages.replays.link-hover"),
                        DEFAULT_REPLAYS_LINK_HOVER),
                orDefault(source.getString("messages.replays.replay-id"),
                        DEFAULT_REPLAYS_REPLAY_ID));
    }

    /** Whether the killer chat line should be sent at all. */
    public boolean killerEnabled() {
        return deathcamKillerEnabled;
    }

    /** The victim chat line as styled runs ({@code {victim}}/{@code {killer}}/{@code {seconds}} substituted). */
    public List<ChatFormat.Run> deathVictim(String victimName, String killerName, long seconds) {
        // Concatenation happens before parsing, so colour codes from the prefix carry into the
        // message unless the message resets them. Example: prefix "&8[R] " gives "&8[R] &6Watch
        // your last 30 seconds&e (click)".
        return ChatFormat.parse(prefix + deathcamVictim + deathcamVictimClickLabel,
                deathPlaceholders(victimName, killerName, seconds));
    }

    /** The killer chat line as styled runs ({@code {victim}}/{@code {killer}}/{@code {seconds}} substituted). */
    public List<ChatFormat.Run> deathKiller(String victimName, String killerName, long seconds) {
        // The same placeholder map as the victim line, so a killer template can mention {victim}
        // or {seconds} as well.
        return ChatFormat.parse(prefix + deathcamKiller, deathPlaceholders(victimName, killerName, seconds));
    }

    /** Plain death-clip line carrying the message and link text, rendered without the prefix. */
    public String deathFallbackLink(String message, String url) {
        // Keys are message and url to match the {message} and {url} slots in the default template.
        Map<String, String> ph = new LinkedHashMap<>();
        ph.put("message", message == null ? "" : message);
        ph.put("url", url == null ? "" : url);
        // includePrefix is false, so this line is rendered without the prefix, unlike every other
        // rendered String.
        return render(deathcamFallbackLink, ph, false);
    }

    /** On-demand clip saved/open-link confirmation. */
    public List<ChatFormat.Run> clipSaved(String target) {
        // clipSaved, clipPending and clipFailed share clipPlaceholders, so each of them supports
        // only {target}.
        return ChatFormat.parse(prefix + clipSaved, clipPlaceholders(target));
    }

    /** On-demand clip saved while the watch link is still pending. */
    public List<ChatFormat.Run> clipPending(String target) {
        return ChatFormat.parse(prefix + clipPending, clipPlaceholders(target));
    }

    /** On-demand clip could not get a watch link. */
    public List<ChatFormat.Run> clipFailed(String target) {
        return ChatFormat.parse(prefix + clipFailed, clipPlaceholders(target));
    }

    /** Plain on-demand clip refusal. */
    public String clipUnavailable() {
        // A null placeholder map is passed for templates that take no placeholders.
        return render(clipUnavailable, null, true);
    }

    /** Replay-browser command source is not a player. */
    public String replaysOnlyPlayers() {
        return render(replaysOnlyPlayers, null, true);
    }

    /** Replay-browser command permission denial. */
    public String replaysNoPermission() {
        return render(replaysNoPermission, null, true);
    }

    /** Replay-browser lookup progress ({@code {name}} substituted). */
    public String replaysLookup(String name) {
        // one() wraps the single placeholder, with a null name replaced by an empty string.
        return render(replaysLookup, one("name", name), true);
    }

    /** Replay-browser lookup failure ({@code {reason}} substituted). */
    public String replaysError(String reason) {
        // The default template is just {reason}, so the line is the prefix followed by the
        // caller's reason text.
        return render(replaysError, one("reason", reason), true);
    }

    /** Prefix printed before each replay link. */
    public String replaysLinkPrefix() {
        return render(replaysLinkPrefix, null, true);
    }

    /** Hover text for each replay link. */
    public String replaysLinkHover() {
        return render(replaysLinkHover, null, true);
    }

    /** Replay-id line ({@code {id}} substituted). */
    public String replaysReplayId(String id) {
        return render(replaysReplayId, one("id", id), true);
    }

    private static Map<String, String> deathPlaceholders(String victimName, String killerName, long seconds) {
        Map<String, String> ph = new LinkedHashMap<>();
        ph.put("victim", victimName == null ? "" : victimName);
        ph.put("killer", killerName == null ? "" : killerName);
        // Negative durations are clamped before formatting. Example: seconds -5 yields "0", and 30
        // yields "30".
        ph.put("seconds", Long.toString(Math.max(0L, seconds)));
        return ph;
    }

    private static Map<String, String> clipPlaceholders(String target) {
        Map<String, String> ph = new LinkedHashMap<>();
        ph.put("target", target == null ? "" : target);
        return ph;
    }

    private static Map<String, String> one(String name, String value) {
        Map<String, String> ph = new LinkedHashMap<>();
        ph.put(name, value == null ? "" : value);
        return ph;
    }

    /**
     * Shared path for every String-returning accessor: it builds the template with or without the
     * prefix, parses it into runs, then flattens those runs with ChatFormat.legacy.
     */
    private String render(String template, Map<String, String> placeholders, boolean includePrefix) {
        return ChatFormat.legacy(ChatFormat.parse((includePrefix ? prefix : "") + template, placeholders));
    }

    private static String orDefault(String value, String fallback) {
        // Only null and the empty string fall back. A value made only of spaces is kept. Example:
        // orDefault("   ", DEFAULT_CLIP_SAVED) returns "   ".
        return value != null && !value.isEmpty() ? value : fallback;
    }
}
