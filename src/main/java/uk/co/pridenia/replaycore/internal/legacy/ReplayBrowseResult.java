package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One server-side page of a player's replay listing: the rows, the cursor of the next page (empty
 * or null on the last page) and the page size the cloud applied.
 */
public final class ReplayBrowseResult {
    private final List<ReplaySummary> results;
    private final String nextPageToken;
    private final int pageSize;

    public ReplayBrowseResult(final List<ReplaySummary> results, final String nextPageToken, final int pageSize) {
        this.results = results == null ? Collections.<ReplaySummary>emptyList()
                : Collections.unmodifiableList(new ArrayList<ReplaySummary>(results));
        this.nextPageToken = nextPageToken;
        this.pageSize = pageSize;
    }

    public List<ReplaySummary> results() {
        return results;
    }

    public List<ReplaySummary> getReplays() {
        return results;
    }

    public String nextPageToken() {
        return nextPageToken;
    }

    public int pageSize() {
        return pageSize;
    }

    /** True when no cursor for a further page was given. */
    public boolean isLastPage() {
        return nextPageToken == null || nextPageToken.trim().isEmpty();
    }
}
