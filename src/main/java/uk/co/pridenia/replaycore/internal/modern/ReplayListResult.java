package uk.co.pridenia.replaycore.internal.modern;

import java.util.Collections;
import java.util.List;

/**
 * One page of a player's replay listing. A null or blank next-page token means this is the last
 * page.
 */
public final class ReplayListResult {
  private final List<ReplaySummary> replays;
  private final String nextPageToken;
  private final int pageSize;

  public ReplayListResult(List<ReplaySummary> replays, String nextPageToken, int pageSize) {
    this.replays = replays == null
        ? Collections.<ReplaySummary>emptyList()
        : Collections.unmodifiableList(replays);
    this.nextPageToken = nextPageToken;
    this.pageSize = pageSize;
  }

  public List<ReplaySummary> getReplays() {
    return replays;
  }

  /** The same replays as {@link #getReplays()}, under the name of the wire field. */
  public List<ReplaySummary> getResults() {
    return replays;
  }

  public String getNextPageToken() {
    return nextPageToken;
  }

  public int getPageSize() {
    return pageSize;
  }

  public boolean isLastPage() {
    return nextPageToken == null || nextPageToken.trim().isEmpty();
  }
}
