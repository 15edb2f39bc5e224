package uk.co.pridenia.replaycore.api.plugin;

import java.util.UUID;
import java.util.concurrent.CompletionStage;

/**
 * Optional replay catalogue runtime capability for the ReplayCore capture runtime.
 */
public interface ReplayCatalogApi {

    /**
     * Completes asynchronously; the returned page's hasMore() says whether further pages exist.
     */
    CompletionStage<ReplayCatalogPage> listForPlayer(final UUID playerId, final ReplayCatalogQuery query);

    /**
     * Create a watch ticket for a replay.
     *
     * @param request The player and replay selector to authorise.
     * @return The ticket result.
     */
    CompletionStage<WatchTicketResult> createWatchTicket(final WatchTicketRequest request);
}
