package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Orderings for a list of {@link ReplaySummary}, labelled "All", "Recent" and "Gamemode".
 * <p>
 * Recency reads {@link ReplaySummary#startedAt()} and the category grouping reads
 * {@link ReplaySummary#integration()}.
 * <ul>
 *   <li>{@link #ALL} - the received order, unchanged.</li>
 *   <li>{@link #RECENCY} - by {@code startedAt} descending.</li>
 *   <li>{@link #GAMEMODE} - rows grouped by {@code integration} ascending, then by {@code startedAt}
 *       descending within each category. Replays with no integration sort together after the
 *       named categories.</li>
 * </ul>
 * {@link #next()} cycles them for the GUI's sort button, so the player advances through every mode.
 */
public enum ReplaySort {
    /** Received order, unchanged. */
    ALL("All", "Show all replays"),
    /** By startedAt descending. */
    RECENCY("Recent", "Sorted by most recent"),
    /** Grouped by category ascending, then by startedAt descending within each category. */
    GAMEMODE("Gamemode", "Grouped by game mode");

    private final String label;
    private final String description;

    ReplaySort(final String label, final String description) {
        this.label = label;
        this.description = description;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    /** Resolves a case-insensitive name, defaulting to {@link #ALL}. */
    public static ReplaySort fromName(final String name) {
        // This matches constant names, not labels. "recency" gives RECENCY, but "Recent" and any
        // unknown name give ALL.
        if (name == null || name.trim().isEmpty()) {
            return ALL;
        }
        String normalized = name.trim().toUpperCase(Locale.ROOT);
        for (ReplaySort candidate : values()) {
            if (candidate.name().equals(normalized)) {
                return candidate;
            }
        }
        return ALL;
    }

    /**
     * Returns {@code replays} reordered for this mode as a new list (the input is never mutated).
     * {@link #ALL} returns the rows in their received order.
     */
    public List<ReplaySummary> sortReplays(final List<ReplaySummary> replays) {
        // Null or empty input returns an immutable empty list; any other input gets a new mutable
        // copy.
        if (replays == null || replays.isEmpty()) {
            return Collections.emptyList();
        }
        List<ReplaySummary> ordered = new ArrayList<>(replays);
        switch (this) {
            case RECENCY:
                Collections.sort(ordered, BY_RECENCY);
                break;
            case GAMEMODE:
                Collections.sort(ordered, BY_GAMEMODE);
                break;
            case ALL:
            default:
                break;
        }
        return ordered;
    }

    /** Cycles to the next mode, wrapping after the last; used by the GUI sort button. */
    public ReplaySort next() {
        ReplaySort[] values = values();
        // The order follows declaration: ALL, RECENCY, GAMEMODE, then back to ALL.
        return values[(ordinal() + 1) % values.length];
    }

    /** startedAt descending as a string compare, replays without startedAt last; ties by id. */
    private static final Comparator<ReplaySummary> BY_RECENCY =
        new Comparator<ReplaySummary>() {
            @Override
            public int compare(final ReplaySummary left, final ReplaySummary right) {
                // Descending order with a missing startedAt after dated replays. Timestamps compare
                // as plain strings, so this matches time order only when they share one fixed-width
                // format.
                int byStartedAtDescending = compareNewestFirst(left.startedAt(), right.startedAt());
                if (byStartedAtDescending != 0) {
                    return byStartedAtDescending;
                }
                // Ties on startedAt fall back to id, so the order does not depend on input order.
                return compareNullsLast(left.id(), right.id());
            }
        };

    /** Category ascending (case-insensitive, blanks together after named categories via {@link #MISSING_SORT_KEY}), then as {@link #BY_RECENCY}. */
    private static final Comparator<ReplaySummary> BY_GAMEMODE =
        new Comparator<ReplaySummary>() {
            @Override
            public int compare(final ReplaySummary left, final ReplaySummary right) {
                // Keys are trimmed and compared case-insensitively, so " PvP" and "pvp" form one
                // group.
                int byCategory = categoryKey(left).compareToIgnoreCase(categoryKey(right));
                if (byCategory != 0) {
                    return byCategory;
                }
                int byStartedAtDescending = compareNewestFirst(left.startedAt(), right.startedAt());
                if (byStartedAtDescending != 0) {
                    return byStartedAtDescending;
                }
                return compareNullsLast(left.id(), right.id());
            }
        };

    /** Sentinel that sorts after every real category name so blank/missing categories group last. */
    private static final String MISSING_SORT_KEY = "\uffff";

    private static String categoryKey(final ReplaySummary replay) {
        String integration = replay.integration();
        if (integration == null || integration.trim().isEmpty()) {
            return MISSING_SORT_KEY;
        }
        return integration.trim();
    }

    /**
     * Null sorts after any non-null string.
     */
    private static int compareNullsLast(final String left, final String right) {
        if (left == null && right == null) {
            return 0;
        }
        if (left == null) {
            return 1;
        }
        if (right == null) {
            return -1;
        }
        return left.compareTo(right);
    }

    /** Larger string first; null still sorts after any non-null string. */
    private static int compareNewestFirst(final String left, final String right) {
        if (left == null || right == null) {
            return compareNullsLast(left, right);
        }
        return right.compareTo(left);
    }
}
