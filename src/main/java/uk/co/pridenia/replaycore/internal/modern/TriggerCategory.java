package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An immutable chat-trigger category: a named category with start and optional end patterns,
 * the servers it applies to, sender scope, match mode, cooldown and whether an end needs a
 * matching start.
 */
public final class TriggerCategory {
    /**
     * The constructor enforces these limits: names over 48 chars are truncated; patterns beyond
     * 10, or over 128 chars, are skipped; cooldown is clamped to 0-3600; at most 10 excluded
     * senders are kept.
     */
    public static final int MAX_NAME_LENGTH = 48;
    public static final int MAX_PATTERNS = 10;
    public static final int MAX_PATTERN_LENGTH = 128;
    public static final int MAX_COOLDOWN_SECONDS = 3600;
    public static final int MAX_EXCLUDED_SENDERS = 10;

    /** Which chat stream(s) a category matches against. */
    public enum SenderScope {
        PLAYER, SYSTEM, BOTH;

        /**
         * Any other value, including null, yields BOTH.
         */
        public static SenderScope parseSender(String value) {
            if ("system".equalsIgnoreCase(value)) {
                return SYSTEM;
            }
            if ("player".equalsIgnoreCase(value)) {
                return PLAYER;
            }
            return BOTH;
        }
    }

    private final String id;
    private final String name;
    private final List<TextPatterns.CompiledPattern> startPatterns;
    private final List<TextPatterns.CompiledPattern> endPatterns;
    /** Server ids the category applies to, lower-cased. {@code null} = every server. */
    private final List<String> serverIds;
    /** Excluded sender names, lower-cased. */
    private final List<String> excludedSenders;
    private final SenderScope scope;
    private final int cooldownSeconds;
    private final boolean requireStartBeforeEnd;

    public TriggerCategory(String id, String name, List<String> startPatterns,
                           List<String> endPatterns, List<String> serverIds,
                           SenderScope scope, TextPatterns.MatchMode matchMode, int cooldownSeconds,
                           boolean requireStartBeforeEnd, List<String> excludedSenders) {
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
        TextPatterns.MatchMode mode = matchMode == null ? TextPatterns.MatchMode.WILDCARD : matchMode;
        this.startPatterns = buildPatterns(startPatterns, mode);
        this.endPatterns = buildPatterns(endPatterns, mode);
        // Checked after filtering, so a list of only null, blank or over-long entries also fails.
        if (this.startPatterns.isEmpty()) {
            throw new IllegalArgumentException("category must have at least one start pattern");
        }
        // null means every server. An empty list, or one with only blank entries, matches none.
        this.serverIds = serverIds == null ? null : lowerCased(serverIds, Integer.MAX_VALUE);
        this.scope = scope == null ? SenderScope.BOTH : scope;
        // Clamps the cooldown, e.g. -5 becomes 0 and 7200 becomes 3600.
        this.cooldownSeconds = Math.min(Math.max(cooldownSeconds, 0), MAX_COOLDOWN_SECONDS);
        this.requireStartBeforeEnd = requireStartBeforeEnd;
        this.excludedSenders = excludedSenders == null
                ? Collections.<String>emptyList() : lowerCased(excludedSenders, MAX_EXCLUDED_SENDERS);
    }

    /** Trims and lower-cases the non-blank entries; the cap counts kept entries only. */
    private static List<String> lowerCased(List<String> values, int cap) {
        List<String> normalized = new ArrayList<String>();
        for (String candidate : values) {
            if (normalized.size() >= cap) {
                break;
            }
            if (candidate != null && !candidate.trim().isEmpty()) {
                normalized.add(candidate.trim().toLowerCase(Locale.ROOT));
            }
        }
        return Collections.unmodifiableList(normalized);
    }

    private static List<TextPatterns.CompiledPattern> buildPatterns(List<String> sources,
                                                                    TextPatterns.MatchMode matchMode) {
        if (sources == null) {
            return Collections.emptyList();
        }
        List<TextPatterns.CompiledPattern> compiled = new ArrayList<TextPatterns.CompiledPattern>();
        for (String source : sources) {
            // Only compiled patterns count toward the cap; skipped entries do not.
            if (compiled.size() >= MAX_PATTERNS) {
                break;
            }
            // Length is measured before trimming, so surrounding spaces count toward the limit.
            if (source == null || source.trim().isEmpty() || source.length() > MAX_PATTERN_LENGTH) {
                continue;
            }
            compiled.add(TextPatterns.compile(source.trim(), matchMode));
        }
        return Collections.unmodifiableList(compiled);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public SenderScope getScope() {
        return scope;
    }

    public int getCooldownSeconds() {
        return cooldownSeconds;
    }

    /** When false, an end pattern fires on its own even with no open start. */
    public boolean isRequireStartBeforeEnd() {
        return requireStartBeforeEnd;
    }

    /**
     * Whether the category applies to the given server id. With a server list, a null or empty
     * id is rejected; matching ignores case.
     */
    public boolean appliesToServer(String serverId) {
        if (serverIds == null) {
            return true;
        }
        if (serverId == null || serverId.isEmpty()) {
            return false;
        }
        return serverIds.contains(serverId.toLowerCase(Locale.ROOT));
    }

    /** Whether the lower-cased sender name is excluded; null is never excluded. */
    public boolean isExcluded(String senderLower) {
        return senderLower != null && excludedSenders.contains(senderLower);
    }

    /**
     * Returns the captured groups from the first start pattern that matches, or {@code null}
     * when none does. The message must be lower case.
     */
    public List<String> captureStart(String message) {
        return firstCapture(startPatterns, message);
    }

    public List<String> captureEnd(String message) {
        return firstCapture(endPatterns, message);
    }

    /** Patterns are tried in configured order, so an earlier pattern's groups win. */
    private static List<String> firstCapture(List<TextPatterns.CompiledPattern> patterns, String message) {
        for (TextPatterns.CompiledPattern pattern : patterns) {
            List<String> groups = pattern.captureGroups(message);
            if (groups != null) {
                return groups;
            }
        }
        return null;
    }
}
