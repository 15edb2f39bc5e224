package uk.co.pridenia.replaycore.api.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * One page of player replay catalogue entries.
 */
public final class ReplayCatalogPage {
    private final List<ReplayCatalogEntry> entries;
    private final String nextCursor;

    /**
     * Creates an immutable replay catalogue page.
     *
     * @param entries matching catalogue entries in the page, non-null
     * @param nextCursor provider continuation cursor; blank cursors are treated as absent
     */
    public ReplayCatalogPage(final List<ReplayCatalogEntry> entries, final String nextCursor) {
        Objects.requireNonNull(entries, "entries must not be null");
        // The list is copied before wrapping, so later changes to the caller's list do not show
        // here; null elements are kept.
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        // A blank cursor such as "  " becomes null, so hasMore() is false; a non-blank cursor is
        // kept untrimmed.
        this.nextCursor = nextCursor == null || nextCursor.trim().isEmpty() ? null : nextCursor;
    }

    /** @return immutable catalogue entries in provider order */
    public List<ReplayCatalogEntry> entries() {
        return entries;
    }

    /** @return optional opaque continuation cursor for the next page */
    public Optional<String> nextCursor() {
        return Optional.ofNullable(nextCursor);
    }

    /** @return true when a provider continuation cursor has been supplied */
    public boolean hasMore() {
        return nextCursor != null;
    }
}
