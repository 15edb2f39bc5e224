package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

/**
 * Looks up a player's replays straight from the cloud, off the calling thread. The cloud pages
 * with opaque tokens, so page N is reached by following the next-page token from page 1.
 */
public final class ReplayQueryService {

  /** One cloud listing call, shaped like {@link ReplayCloudClient#listReplays}. */
  public interface ListFetcher {
    String listReplays(String player, String pageToken, int pageSize) throws IOException, InterruptedException;
  }

  private final ListFetcher fetcher;
  private final ExecutorService executor;
  private final int pageSize;

  public ReplayQueryService(ListFetcher fetcher, ExecutorService executor, int pageSize) {
    this.fetcher = Objects.requireNonNull(fetcher, "fetcher");
    this.executor = Objects.requireNonNull(executor, "executor");
    // The cloud client clamps the size to 1-100 when it sends it.
    this.pageSize = pageSize;
  }

  /**
   * Completes with the listing of {@code page} (1-based; lower values count as 1). A page past
   * the last one completes with an empty last page. Failures complete the future exceptionally.
   */
  public CompletableFuture<ReplayListResult> fetchReplays(final String username, final int page) {
    final int wanted = Math.max(1, page);
    return CompletableFuture.supplyAsync(() -> {
      try {
        ReplayListResult listing = fetchPage(username, null);
        for (int current = 1; current < wanted; current++) {
          if (listing.isLastPage()) {
            return new ReplayListResult(Collections.<ReplaySummary>emptyList(), null, pageSize);
          }
          listing = fetchPage(username, listing.getNextPageToken());
        }
        return listing;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new CompletionException(e);
      } catch (IOException e) {
        throw new CompletionException(e);
      }
    }, executor);
  }

  private ReplayListResult fetchPage(String username, String pageToken) throws IOException, InterruptedException {
    return ReplayResponses.parseResponse(fetcher.listReplays(username, pageToken, pageSize));
  }
}
