package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An immutable capture definition: a named category with start and optional
 * end patterns, chat scope, match mode, cooldown and whether an end needs an open start.
 */
public final class CaptureCategory {
    /**
     * The constructor enforces these limits: names over 48 chars are truncated; patterns beyond
     * 10, or over 128 chars, are skipped; cooldown is clamped to 0-3600.
     */
    public static final int MAX_NAME_LENGTH = 48;
    public static final int MAX_PATTERNS = 10;
    public static final int MAX_PATTERN_LENGTH = 128;
    public static final int MAX_COOLDOWN_SECONDS = 3600;
    /** Max number of excluded names per category. */
    public static final int MAX_EXCLUDED_NAMES = 10;

    /** Which chat stream(s) a category matches against (scope guard). */
    public enum ChatScope {
        PLAYER, SYSTEM, BOTH;

        /**
         * Any other value, including null, yields BOTH.
         */
        public static ChatScope parse(String value) {
            if ("system".equalsIgnoreCase(value)) return SYSTEM;
            if ("player".equalsIgnoreCase(value)) return PLAYER;
            return BOTH;
        }
    }

    private final String id;
    private final String name;
    private final List<Patterns.CompiledPattern> startPatterns;
    private final List<Patterns.CompiledPattern> endPatterns;
    /** Server ids the category applies to, lower-cased. {@code null} = every server. */
    private final List<String> serverIds;
    /** Excluded sender names, lower-cased. */
    private final List<String> excludedNames;
    private final ChatScope scope;
    private final Patterns.MatchMode matchMode;
    private final int cooldownSeconds;
    private final boolean requireStartBeforeEnd;

    /**
     * Defaults: BOTH scope, WILDCARD matching, no cooldown, start required before end, no excluded
     * names.
     */
    public CaptureCategory(String id, String name, List<String> startPatterns,
                           List<String> endPatterns, List<String> serverIds) {
        this(id, name, startPatterns, endPatterns, serverIds,
                ChatScope.BOTH, Patterns.MatchMode.WILDCARD, 0, true, null);
    }

    public CaptureCategory(String id, String name, List<String> startPatterns,
                           List<String> endPatterns, List<String> serverIds,
                           ChatScope scope, Patterns.MatchMode matchMode, int cooldownSeconds,
                           boolean requireStartBeforeEnd, List<String> excludedNames) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("category id must not be blank");
        }
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("category name must not be blank");
        }

        this.id = id.trim();
        String trimmedName = name.trim();
        // Truncation happens after trimming, so a 60-char name keeps its first 48 chars.
        this.name = trimmedName.length() > MAX_NAME_LENGTH
                ? trimmedName.substring(0, MAX_NAME_LENGTH) : trimmedName;
        // Resolved before the patterns are built, because both pattern lists are compiled with
        // this mode.
        this.matchMode = matchMode == null ? Patterns.MatchMode.WILDCARD : matchMode;
        this.startPatterns = buildPatterns(startPatterns, this.matchMode);
        this.endPatterns = buildPatterns(endPatterns, this.matchMode);

        // Checked after filtering, so a list of only null, blank or over-long entries also fails
        // here.
        if (this.startPatterns.isEmpty()) {
            // Without a start there is nothing meaningful to capture.
            throw new IllegalArgumentException("category must have at least one start pattern");
        }

        // null means every server. An empty list, or one with only blank entries, matches no
        // server at all.
        if (serverIds == null) {
            this.serverIds = null;
        } else {
            List<String> normalized = new ArrayList<>(serverIds.size());
            for (String candidate : serverIds) {
                if (candidate != null && !candidate.trim().isEmpty()) {
                    normalized.add(candidate.trim().toLowerCase(Locale.ROOT));
                }
            }
            this.serverIds = Collections.unmodifiableList(normalized);
        }

        this.scope = scope == null ? ChatScope.BOTH : scope;
        // Clamps the cooldown, e.g. -5 becomes 0 and 7200 becomes 3600.
        this.cooldownSeconds = Math.min(Math.max(cooldownSeconds, 0), MAX_COOLDOWN_SECONDS);
        this.requireStartBeforeEnd = requireStartBeforeEnd;

        if (excludedNames == null || excludedNames.isEmpty()) {
            this.excludedNames = Collections.emptyList();
        } else {
            List<String> normalizedExcluded = new ArrayList<>(Math.min(excludedNames.size(), MAX_EXCLUDED_NAMES));
            for (String candidate : excludedNames) {
                // The cap counts kept names only; blank entries do not use up a slot.
                if (normalizedExcluded.size() >= MAX_EXCLUDED_NAMES) {
                    break;
                }
                if (candidate != null && !candidate.trim().isEmpty()) {
                    normalizedExcluded.add(candidate.trim().toLowerCase(Locale.ROOT));
                }
            }
            this.excludedNames = Collections.unmodifiableList(normalizedExcluded);
        }
    }

    private static List<Patterns.CompiledPattern> buildPatterns(List<String> sources, Patterns.MatchMode matchMode) {
        if (sources == null) {
            return Collections.emptyList();
        }
        List<Patterns.CompiledPattern> compiled = new ArrayList<>(Math.min(sources.size(), MAX_PATTERNS));
        for (String source : sources) {
            // Only compiled patterns count toward the cap; skipped entries do not.
            if (compiled.size() >= MAX_PATTERNS) {
                break;
            }
            if (source == null || source.trim().isEmpty()) {
                continue;
            }
            // Length is measured before trimming, so surrounding spaces count toward the limit.
            if (source.length() > MAX_PATTERN_LENGTH) {
                continue;
            }
            compiled.add(Patterns.compile(source.trim(), matchMode));
        }
        return Collections.unmodifiableList(compiled);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ChatScope getScope() {
        return scope;
    }

    public Patterns.MatchMode getMatchMode() {
        return matchMode;
    }

    public int getCooldownSeconds() {
        return cooldownSeconds;
    }

    public boolean isRequireStartBeforeEnd() {
        return requireStartBeforeEnd;
    }

    /**
     * With a server list, a null or empty id is rejected. Matching is case-insensitive because
     * stored ids are lower-cased and the needle is too. The needle is not trimmed.
     */
    public boolean appliesToServer(String serverId) {
        if (serverIds == null) {
            return true;
        }
        if (serverId == null || serverId.isEmpty()) {
            return false;
        }
        String needle = serverId.toLowerCase(Locale.ROOT);
        for (int i = 0; i < serverIds.size(); i++) {
            if (serverIds.get(i).equals(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when {@code sender} equals one of this category's
     * excluded names, ignoring case.
     */
    public boolean isExcluded(String sender) {
        // Stored names are trimmed and lower-cased; sender is lower-cased but not trimmed.
        if (sender == null || excludedNames.isEmpty()) {
            return false;
        }
        for (int i = 0; i < excludedNames.size(); i++) {
            if (excludedNames.get(i).equals(sender.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    public boolean matchesStart(String message) {
        return anyMatch(startPatterns, message);
    }

    public boolean matchesEnd(String message) {
        return anyMatch(endPatterns, message);
    }

    /**
     * Returns the captured groups from the first start pattern that yields
     * any, or {@code null} when none do.
     */
    public List<String> captureStart(String message) {
        return firstCapture(startPatterns, message);
    }

    public List<String> captureEnd(String message) {
        return firstCapture(endPatterns, message);
    }

    private static boolean anyMatch(List<Patterns.CompiledPattern> patterns, String message) {
        for (int i = 0; i < patterns.size(); i++) {
            if (patterns.get(i).matches(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Patterns are tried in configured order, so an earlier pattern's groups win.
     */
    private static List<String> firstCapture(List<Patterns.CompiledPattern> patterns, String message) {
        for (int i = 0; i < patterns.size(); i++) {
            List<String> group = patterns.get(i).captureGroups(message);
            if (group != null) {
                return group;
            }
        }
        return null;
    }
}
