/*
 * Holds the chat text for the clip and admin commands, keyed by dotted paths, as two kinds of
 * entry: single-line templates and multi-line lists. A static block builds insertion-ordered,
 * unmodifiable default maps. An instance either shares those maps (defaults) or holds a per-key
 * merge of a message source over them (fromSource). line and lines look a key up, throw on an
 * unknown key, and pass each template through ChatFormat.parse and then ChatFormat.legacy. The
 * static accessors expose the default key sets and values without needing an instance.
 */
package uk.co.pridenia.replaycore.recorder.core.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Chat text for the recorder's clip and admin commands.
 *
 * <p>The values below are built-in defaults; a message source can override any
 * of them per key.</p>
 */
public final class CommandMessages {
    /**
     * Every key constant below begins with this prefix, followed by ".clip." or ".admin.".
     */
    public static final String SECTION = "messages.commands";

    // --- server clip command ---
    public static final String CLIP_NO_RECORDING_SAVE = "messages.commands.clip.no-recording-save";
    public static final String CLIP_USAGE_SAVE = "messages.commands.clip.usage-save";
    public static final String CLIP_INVALID_DURATION = "messages.commands.clip.invalid-duration";
    public static final String CLIP_NOT_ENOUGH_GAMEPLAY = "messages.commands.clip.not-enough-gameplay";
    public static final String CLIP_SAVING_ONLINE = "messages.commands.clip.saving-online";
    public static final String CLIP_SAVING_CAPPED = "messages.commands.clip.saving-capped";
    public static final String CLIP_SAVING_EXACT = "messages.commands.clip.saving-exact";
    public static final String CLIP_SAVING_BOUNDARY = "messages.commands.clip.saving-boundary";
    public static final String CLIP_COOLDOWN = "messages.commands.clip.cooldown";
    public static final String CLIP_SELF_ONLY = "messages.commands.clip.self-only";
    public static final String CLIP_OTHERS_NO_PERMISSION = "messages.commands.clip.others-no-permission";
    public static final String CLIP_UNKNOWN_TARGET = "messages.commands.clip.unknown-target";
    public static final String CLIP_NO_RECORDING_START = "messages.commands.clip.no-recording-start";
    public static final String CLIP_ALREADY_OPEN = "messages.commands.clip.already-open";
    public static final String CLIP_STARTED = "messages.commands.clip.started";
    public static final String CLIP_NO_MARKER = "messages.commands.clip.no-marker";
    public static final String CLIP_NO_RECORDING_STOP = "messages.commands.clip.no-recording-stop";
    public static final String CLIP_TOO_SHORT = "messages.commands.clip.too-short";
    public static final String CLIP_QUEUE_FULL = "messages.commands.clip.queue-full";
    public static final String CLIP_PER_REQUESTER_CAP = "messages.commands.clip.per-requester-cap";
    public static final String CLIP_SHUT_DOWN = "messages.commands.clip.shut-down";
    public static final String CLIP_OFFER_FAILED = "messages.commands.clip.offer-failed";

    // --- server admin command ---
    public static final String ADMIN_VERSION = "messages.commands.admin.version";
    public static final String ADMIN_FORCESTOP_NO_PERMISSION = "messages.commands.admin.forcestop-no-permission";
    public static final String ADMIN_FORCESTART_NO_PERMISSION = "messages.commands.admin.forcestart-no-permission";
    public static final String ADMIN_STOPPED = "messages.commands.admin.stopped";
    public static final String ADMIN_STOPPED_FINALISING = "messages.commands.admin.stopped-finalising";
    public static final String ADMIN_ALREADY_STOPPED = "messages.commands.admin.already-stopped";
    public static final String ADMIN_STOP_SCOPE = "messages.commands.admin.stop-scope";
    public static final String ADMIN_STOP_RESUME_HINT = "messages.commands.admin.stop-resume-hint";
    public static final String ADMIN_RESUMED = "messages.commands.admin.resumed";
    public static final String ADMIN_NOT_STOPPED = "messages.commands.admin.not-stopped";
    public static final String ADMIN_NOT_STOPPED_HINT = "messages.commands.admin.not-stopped-hint";
    public static final String ADMIN_RELOAD_SUCCESS = "messages.commands.admin.reload-success";
    public static final String ADMIN_RELOAD_FAILED = "messages.commands.admin.reload-failed";
    public static final String ADMIN_USAGE = "messages.commands.admin.usage";
    public static final String ADMIN_PLAYER_USAGE = "messages.commands.admin.player-usage";

    /**
     * These defaults fix the complete key set: fromSource walks only their entries, so a key
     * missing here can be neither configured nor rendered.
     */
    private static final Map<String, String> DEFAULT_LINES;
    private static final Map<String, List<String>> DEFAULT_LISTS;
    static {
        // Insertion order is kept, so stringKeys() and any resolved map list the keys in the order
        // written here.
        Map<String, String> lines = new LinkedHashMap<>();
        lines.put(CLIP_NO_RECORDING_SAVE, "Recording is currently stopped on this server, so there is nothing to save.");
        lines.put(CLIP_USAGE_SAVE, "Usage: /replaycore save <duration> [player] - e.g. /replaycore save 30s");
        // Braced names such as {reason}, {target}, {span} or {seconds} are placeholders; callers
        // of line(key, placeholders) supply values under those names.
        lines.put(CLIP_INVALID_DURATION, "Invalid duration: {reason}");
        lines.put(CLIP_NOT_ENOUGH_GAMEPLAY, "Not enough recent gameplay is recorded for {target} yet - try again in a moment.");
        lines.put(CLIP_SAVING_ONLINE, "Saving the {span} of gameplay available for {target}. Your link is on its way.");
        lines.put(CLIP_SAVING_CAPPED, "Clips are capped at {max} - saving the last {span}. Your link is on its way.");
        lines.put(CLIP_SAVING_EXACT, "Saving {possessive} last {span}. Your link is on its way.");
        lines.put(CLIP_SAVING_BOUNDARY, "A recording boundary shortened this clip to {span}. Saving that available gameplay now; your link is on its way.");
        lines.put(CLIP_COOLDOWN, "Please wait {seconds}s before using that clip command again.");
        lines.put(CLIP_SELF_ONLY, "Only a player can save their own clip; name a player to save someone else's.");
        lines.put(CLIP_OTHERS_NO_PERMISSION, "You do not have permission to save another player's gameplay.");
        lines.put(CLIP_UNKNOWN_TARGET, "No recent gameplay is recorded for '{name}'.");
        lines.put(CLIP_NO_RECORDING_START, "Recording is currently stopped on this server, so a clip cannot be started.");
        lines.put(CLIP_ALREADY_OPEN, "A clip is already in progress for {target}; use /replaycore stop to finish it.");
        lines.put(CLIP_STARTED, "Clip started for {target}; run /replaycore stop to save it.");
        lines.put(CLIP_NO_MARKER, "No clip is in progress for {target}; use /replaycore start first.");
        lines.put(CLIP_NO_RECORDING_STOP, "Recording is currently stopped on this server, so the clip cannot be saved.");
        lines.put(CLIP_TOO_SHORT, "That clip is too short to save - start it a little earlier next time.");
        lines.put(CLIP_QUEUE_FULL, "Too many clips are being processed right now - try again in a moment.");
        lines.put(CLIP_PER_REQUESTER_CAP, "You already have a clip being processed - wait for it to finish, then try again.");
        lines.put(CLIP_SHUT_DOWN, "Clips are unavailable right now.");
        lines.put(CLIP_OFFER_FAILED, "Could not save the clip - try again in a moment.");
        lines.put(ADMIN_VERSION, "ReplayCore recorder v{version}");
        lines.put(ADMIN_FORCESTOP_NO_PERMISSION, "You do not have permission to stop recording (needs {node}).");
        lines.put(ADMIN_FORCESTART_NO_PERMISSION, "You do not have permission to resume recording (needs {node}).");
        lines.put(ADMIN_STOPPED, "ReplayCore recording STOPPED on this server.");
        lines.put(ADMIN_STOPPED_FINALISING, "Any in-progress recording is being finalised safely; nothing is lost or corrupted.");
        lines.put(ADMIN_ALREADY_STOPPED, "ReplayCore recording is already stopped on this server.");
        lines.put(ADMIN_STOP_SCOPE, "This affects THIS server only - other servers and the ReplayCore service are unchanged.");
        lines.put(ADMIN_STOP_RESUME_HINT, "Run /replaycore forcestart to resume recording on this server.");
        lines.put(ADMIN_RESUMED, "ReplayCore recording RESUMED on this server (subject to your cloud settings).");
        lines.put(ADMIN_NOT_STOPPED, "ReplayCore recording was not locally stopped; nothing to resume.");
        lines.put(ADMIN_NOT_STOPPED_HINT, "If nothing is recording, check /replaycore status (the cloud kill-switch may be off).");
        lines.put(ADMIN_RELOAD_SUCCESS, "ReplayCore config reloaded.");
        lines.put(ADMIN_RELOAD_FAILED, "ReplayCore config reload failed: {reason}");
        // The map is wrapped unmodifiable because defaults() hands this same map to every default
        // instance, so no instance can alter it for the others.
        DEFAULT_LINES = Collections.unmodifiableMap(lines);

        Map<String, List<String>> lists = new LinkedHashMap<>();
        // Each list is copied and then wrapped, so no entry can be replaced through the list,
        // which a bare Arrays.asList would allow via set().
        lists.put(ADMIN_USAGE, Collections.unmodifiableList(new ArrayList<>(Arrays.asList(
                "ReplayCore commands:",
                "/replaycore replays [player] [page] - browse replays (alias: /replaycore list)",
                "/replaycore save <duration> [player] - save the last <duration> as a clip (e.g. 30s)",
                "/replaycore start [player] - start a clip marker now",
                "/replaycore stop [player]  - finish the clip and get a watch link",
                "/replaycore status     - recording, licence and upload state",
                "/replaycore forcestop  - emergency-stop recording on THIS server",
                "/replaycore forcestart - resume recording on THIS server",
                "/replaycore version    - the installed recorder version",
                "/replaycore reload     - reload config.yml"))));
        // The player variant omits the [player] arguments and the admin-only commands.
        lists.put(ADMIN_PLAYER_USAGE, Collections.unmodifiableList(new ArrayList<>(Arrays.asList(
                "ReplayCore commands:",
                "/replaycore replays [player] [page] - browse replays (alias: /replaycore list)",
                "/replaycore save <duration> - save your last <duration> as a clip (e.g. 30s)",
                "/replaycore start - start a clip marker now",
                "/replaycore stop  - finish the clip and get a watch link"))));
        DEFAULT_LISTS = Collections.unmodifiableMap(lists);
    }

    /**
     * These are the shared defaults or this instance's own resolved copies; both paths here store
     * unmodifiable maps.
     */
    private final Map<String, String> lines;
    private final Map<String, List<String>> lists;

    /**
     * Private, so the only ways to get an instance are defaults() and fromSource().
     */
    private CommandMessages(Map<String, String> lines, Map<String, List<String>> lists) {
        this.lines = lines;
        this.lists = lists;
    }

    /** Built-in values, used when there is no message source. */
    public static CommandMessages defaults() {
        return new CommandMessages(DEFAULT_LINES, DEFAULT_LISTS);
    }

    /**
     * Resolves each key from the {@link RecorderMessages.Source overlay}, falling
     * back PER KEY to the built-in default: a blanked or missing key degrades to
     * its default and never to its key.
     */
    public static CommandMessages fromSource(RecorderMessages.Source source) {
        // A null source gives the same result as having no overrides at all.
        if (source == null) return defaults();
        Map<String, String> resolvedLines = new LinkedHashMap<>();
        // Walking the defaults rather than the source means unknown keys in the source are ignored
        // and the result always holds exactly the default key set.
        for (Map.Entry<String, String> entry : DEFAULT_LINES.entrySet()) {
            String configured = source.getString(entry.getKey());
            // A null or empty string counts as unset: if the source returns "" for CLIP_COOLDOWN,
            // the default "Please wait {seconds}s..." is kept; whitespace-only text is not empty
            // and is used as given.
            resolvedLines.put(entry.getKey(), configured == null || configured.isEmpty()
                    ? entry.getValue() : configured);
        }
        Map<String, List<String>> resolvedLists = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : DEFAULT_LISTS.entrySet()) {
            // The same rule applies to lists: null or empty falls back to the default, and a
            // configured list is copied, so later changes to the source's list do not reach this
            // instance.
            List<String> configured = source.getStringList(entry.getKey());
            resolvedLists.put(entry.getKey(), configured == null || configured.isEmpty()
                    ? entry.getValue() : Collections.unmodifiableList(new ArrayList<>(configured)));
        }
        return new CommandMessages(Collections.unmodifiableMap(resolvedLines), Collections.unmodifiableMap(resolvedLists));
    }

    /** Renders one line with its placeholders substituted. */
    public String line(String key, Map<String, String> placeholders) {
        // A missing key throws instead of echoing the key; single-line and list keys live in
        // separate maps, so line(ADMIN_USAGE) also throws.
        String template = lines.get(key);
        if (template == null) throw new IllegalArgumentException("unknown command message key: " + key);
        return ChatFormat.legacy(ChatFormat.parse(template, placeholders));
    }

    public String line(String key) {
        // Passes null placeholders through to ChatFormat.parse, for templates that have nothing to
        // substitute.
        return line(key, null);
    }

    public List<String> lines(String key) {
        List<String> template = lists.get(key);
        if (template == null) throw new IllegalArgumentException("unknown command message list key: " + key);
        // A new list is built on every call, so the caller may change it without touching the
        // stored templates.
        List<String> rendered = new ArrayList<>(template.size());
        // List entries are parsed with null placeholders, so list lines get no substitution
        // values.
        for (String entry : template) rendered.add(ChatFormat.legacy(ChatFormat.parse(entry, null)));
        return rendered;
    }

    /**
     * Returns the default key set in declaration order; it also matches every resolved instance,
     * because fromSource keeps the same keys.
     */
    public static Set<String> stringKeys() {
        return DEFAULT_LINES.keySet();
    }

    public static Set<String> listKeys() {
        return DEFAULT_LISTS.keySet();
    }

    /**
     * Unlike line(), an unknown key here yields null rather than an exception.
     */
    public static String defaultLine(String key) {
        return DEFAULT_LINES.get(key);
    }

    public static List<String> defaultList(String key) {
        return DEFAULT_LISTS.get(key);
    }
}
