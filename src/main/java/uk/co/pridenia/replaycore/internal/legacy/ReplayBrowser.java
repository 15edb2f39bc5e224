package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Browses a player's replays directly through the cloud listing, one numbered page at a time. The
 * cloud pages by cursor, so the cursor that leads to each numbered page is remembered; an unknown
 * page is reached by following the cursors from the nearest known one.
 */
public final class ReplayBrowser {

    /** Fetches one raw listing page (the cloud's JSON body); a null or blank token asks for the first. */
    public interface PageFetcher {
        String fetch(String player, String pageToken, int pageSize) throws IOException, InterruptedException;
    }

    /** Remembered cursors are dropped wholesale past this many, so memory stays bounded. */
    private static final int MAX_CURSORS = 4096;

    private final PageFetcher fetcher;
    private final Executor executor;
    private final int pageSize;
    /** "player#page" to the cursor that fetches that page; page 1 needs none. */
    private final Map<String, String> cursors = new ConcurrentHashMap<String, String>();

    /**
     * @param pageSize rows per page, held to 1..100 as the listing allows
     */
    public ReplayBrowser(final PageFetcher fetcher, final Executor executor, final int pageSize) {
        this.fetcher = Objects.requireNonNull(fetcher, "fetcher");
        this.executor = Objects.requireNonNull(executor, "executor");
        this.pageSize = Math.max(1, Math.min(100, pageSize));
    }

    /**
     * Loads the 1-based page of the player's replays on the executor. A page past the end gives an
     * empty last page; a failed fetch or unreadable body completes the future exceptionally.
     */
    public CompletableFuture<ReplayBrowseResult> browse(final String username, final int page) {
        final CompletableFuture<ReplayBrowseResult> future = new CompletableFuture<ReplayBrowseResult>();
        executor.execute(() -> {
            try {
                future.complete(load(username, Math.max(1, page)));
            } catch (final InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                future.completeExceptionally(interrupted);
            } catch (final Exception failure) {
                future.completeExceptionally(failure);
            }
        });
        return future;
    }

    private ReplayBrowseResult load(final String username, final int page) throws IOException, InterruptedException {
        final String player = username.toLowerCase(Locale.ROOT);
        // Start from the highest page at or below the wanted one whose cursor is known.
        int current = page;
        String token = cursors.get(player + "#" + current);
        while (current > 1 && token == null) {
            current--;
            token = cursors.get(player + "#" + current);
        }
        while (true) {
            final ReplayBrowseResult result = parse(fetcher.fetch(username, token, pageSize));
            if (current == page) {
                remember(player, current + 1, result.nextPageToken());
                return result;
            }
            if (result.isLastPage()) {
                return new ReplayBrowseResult(new ArrayList<ReplaySummary>(), null, result.pageSize());
            }
            token = result.nextPageToken();
            remember(player, ++current, token);
        }
    }

    private void remember(final String player, final int page, final String token) {
        if (token == null || token.trim().isEmpty()) {
            return;
        }
        if (cursors.size() >= MAX_CURSORS) {
            cursors.clear();
        }
        cursors.put(player + "#" + page, token);
    }

    /**
     * Reads a listing body: {@code {"results":[...],"next_page_token":...,"page_size":n}}. Rows that
     * are not objects are skipped; missing fields become null.
     */
    static ReplayBrowseResult parse(final String body) throws IOException {
        final Object root = JsonCodec.parse(body);
        if (!(root instanceof Map)) {
            throw new IOException("ReplayCore replay listing is not an object");
        }
        final Map<?, ?> listing = (Map<?, ?>) root;
        final List<ReplaySummary> replays = new ArrayList<ReplaySummary>();
        if (listing.get("results") instanceof List) {
            for (final Object row : (List<?>) listing.get("results")) {
                if (row instanceof Map) {
                    replays.add(summary((Map<?, ?>) row));
                }
            }
        }
        final Object size = listing.get("page_size");
        return new ReplayBrowseResult(replays, text(listing.get("next_page_token")),
                size instanceof Long ? ((Long) size).intValue() : replays.size());
    }

    private static ReplaySummary summary(final Map<?, ?> row) {
        final List<ListedParticipant> participants = new ArrayList<ListedParticipant>();
        if (row.get("participants") instanceof List) {
            for (final Object entry : (List<?>) row.get("participants")) {
                if (entry instanceof Map) {
                    final Map<?, ?> participant = (Map<?, ?>) entry;
                    participants.add(new ListedParticipant(text(participant.get("uuid")),
                            text(participant.get("name")), text(participant.get("role"))));
                }
            }
        }
        final Object duration = row.get("duration_ms");
        return new ReplaySummary(text(row.get("id")), text(row.get("display_name")),
                text(row.get("server_name")), text(row.get("integration")), text(row.get("started_at")),
                duration instanceof Long ? (Long) duration : null, text(row.get("quality")), participants,
                text(row.get("visibility")), text(row.get("storage_tier")));
    }

    private static String text(final Object value) {
        return value instanceof String ? (String) value : null;
    }
}
