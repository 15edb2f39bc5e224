package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The order {@link ReplayMenu} lays replays out in, cycled with <em>All -&gt; Recent -&gt;
 * Gamemode</em>. {@code ALL} keeps the given order; {@code RECENCY} sorts newest first;
 * {@code GAMEMODE} groups by the integration/game mode the replay was captured on.
 */
public enum SortOrder {
  /** The given order, unchanged: no client-side re-sort. */
  ALL("All", "Show all replays"),
  /** Most recent first (by {@code startedAt}, falling back to id for a stable order). */
  RECENCY("Recent", "Sorted by most recent"),
  /** Grouped by the integration/game mode the replay was captured on. */
  GAMEMODE("Gamemode", "Grouped by game mode");
  private final String label;

  SortOrder(String label, String description) {
    this.label = label;
    this.description = description;
  }
  private final String description;

  public String getLabel() {
    return label;
  }

  public String getDescription() {
    return description;
  }

  /** Resolves a sort order by {@link Enum#name()}, defaulting to {@code ALL} for unknown/blank. */
  public static SortOrder fromName(String name) {
    if (name == null || name.trim().isEmpty()) {
      return ALL;
    }
    // Locale.ROOT keeps the upper-casing independent of the JVM's default locale. For example, "
    // recency " resolves to RECENCY.
    String normalised = name.trim().toUpperCase(Locale.ROOT);
    for (SortOrder order : values()) {
      if (order.name().equals(normalised)) {
        return order;
      }
    }
    return ALL;
  }

  /**
   * The replays laid out in this order, as a new list. {@code ALL} keeps their order; the others
   * sort the copy. A null/empty list yields an empty list.
   *
   * <ul>
   *   <li>RECENCY puts larger {@code startedAt} values first, a null started after a non-null
   *       one, with ties broken by id.
   *   <li>GAMEMODE groups by {@code integration} (case-insensitive, blank =&gt; last), newest
   *       first within each group, then by id.
   * </ul>
   */
  public List<ReplaySummary> sortReplays(List<ReplaySummary> replays) {
    if (replays == null || replays.isEmpty()) {
      return Collections.emptyList();
    }
    // A copy is always returned, even for ALL, so sorting never reorders the caller's list.
    ArrayList<ReplaySummary> out = new ArrayList<ReplaySummary>(replays);
    switch (this) {
      case RECENCY:
        Collections.sort(out, RECENCY_ORDER);
        return out;
      case GAMEMODE:
        Collections.sort(out, GAMEMODE_ORDER);
        return out;
      case ALL:
      default:
        return out;
    }
  }

  /** Compared larger-{@code startedAt}-first (recency), ties broken by ascending id. */
  private static final Comparator<ReplaySummary> RECENCY_ORDER = new Comparator<ReplaySummary>() {
    @Override
    public int compare(ReplaySummary a, ReplaySummary b) {
      // Larger values come first, nulls last. startedAt is compared as a plain
      // string, so newest-first holds only when every value uses the same fixed-width, lexically
      // ordered format.
      int byStarted = compareNewestFirst(a.getStartedAt(), b.getStartedAt());
      if (byStarted != 0) {
        return byStarted;
      }
      return compareNullsLast(a.getId(), b.getId());
    }
  };

  /** Grouped by integration (blank =&gt; last), newest first within a group, ties by id. */
  private static final Comparator<ReplaySummary> GAMEMODE_ORDER = new Comparator<ReplaySummary>() {
    @Override
    public int compare(ReplaySummary a, ReplaySummary b) {
      // Case is ignored, so "Bedwars" and "bedwars" land in one group. The key is trimmed, so
      // surrounding spaces do not split groups either.
      int byGroup = sortKey(a).compareToIgnoreCase(sortKey(b));
      if (byGroup != 0) {
        return byGroup;
      }
      int byStarted = compareNewestFirst(a.getStartedAt(), b.getStartedAt());
      if (byStarted != 0) {
        return byStarted;
      }
      return compareNullsLast(a.getId(), b.getId());
    }
  };

  /** Advances to the next sort order in the All -&gt; Recent -&gt; Gamemode cycle, wrapping. */
  public SortOrder next() {
    SortOrder[] values = values();
    // The cycle follows declaration order and wraps from GAMEMODE back to ALL. Reordering the
    // constants changes the cycle.
    return values[(ordinal() + 1) % values.length];
  }

  /** The grouping key: the trimmed integration, sorted after every non-blank integration. */
  private static String sortKey(ReplaySummary replay) {
    String integration = replay.getIntegration();
    if (integration == null || integration.trim().isEmpty()) {
      return SORT_SENTINEL;
    }
    return integration.trim();
  }

  /** {@code \uFFFF} sentinel: sorts after any realistic game-mode key so blanks land last. */
  private static final String SORT_SENTINEL = "\uFFFF";

  /** Compares two strings, treating null as sorting after any non-null value. */
  private static int compareNullsLast(String a, String b) {
    if (a == null && b == null) {
      return 0;
    }
    if (a == null) {
      return 1;
    }
    if (b == null) {
      return -1;
    }
    return a.compareTo(b);
  }

  /** Compares two strings larger-first, treating null as sorting after any non-null value. */
  private static int compareNewestFirst(String a, String b) {
    if (a == null || b == null) {
      return compareNullsLast(a, b);
    }
    return b.compareTo(a);
  }
}
