/*
 * Delivers a batch of queued scope events to the cloud by splitting it into marker entries, sent
 * as timeline events, and all other entries, sent as asset records, with one client call per
 * non-empty family. Each call gets a key derived from the client event ids of the whole batch.
 * Each entry's outcome is then read back from its own family's result by its position in that
 * family's list. The batch throws only when no family delivered, so a partly failed batch still
 * reports per-entry outcomes.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;

/** Adapts local scope-event queue entries to batch cloud delivery. */
public final class ScopeEventBatchUploader implements BatchEvaluator {
    private final ReplayCloudClient client;

    public ScopeEventBatchUploader(ReplayCloudClient client) { this.client = Objects.requireNonNull(client, "client must not be null"); }

    @Override
    public BatchResult evaluate(List<ScopeEventEntry> entries) throws Exception {
        Objects.requireNonNull(entries, "batch must not be null");
        // An empty batch returns an empty result without contacting the cloud.
        if (entries.isEmpty()) return new BatchResult(new ArrayList<>());

        List<ReplayCloudClient.TimelineEntry> markerEntries = new ArrayList<>();
        List<ReplayCloudClient.AssetEntry> assetEntries = new ArrayList<>();
        // Entry -> (isMarker, position within its endpoint batch).
        List<Boolean> isMarker = new ArrayList<>(entries.size());
        List<Integer> positions = new ArrayList<>(entries.size());
        for (ScopeEventEntry entry : entries) {
            if (entry.getKind() == ScopeEventEntry.EntryKind.MARKER) {
                // Example: entries marker, asset, marker give isMarker true, false, true and
                // positions 0, 0, 1.
                isMarker.add(true); positions.add(markerEntries.size());
                markerEntries.add(toMarkerRecord(entry));
            } else {
                isMarker.add(false); positions.add(assetEntries.size());
                assetEntries.add(toScopeRecord(entry));
            }
        }

        // The two families' keys differ by count and suffix, and the same entries always produce
        // the same keys.
        ReplayCloudClient.BatchResult markerResult = markerEntries.isEmpty() ? null
                : client.sendTimelineEvents(markerEntries, batchKey(markerEntries.size(), entries) + "-timeline");
        ReplayCloudClient.BatchResult assetResult = assetEntries.isEmpty() ? null
                : client.sendAssetBatch(assetEntries, batchKey(assetEntries.size(), entries) + "-clip");

        // The whole batch fails only when neither family delivered; otherwise each entry
        // takes the verdict of its own family.
        if (isBatchFailed(markerResult) && isBatchFailed(assetResult)) {
            // When both families failed, the marker result's error is the one reported.
            ReplayCloudClient.BatchResult failed = markerResult != null ? markerResult : assetResult;
            throw new IOException("ReplayCore scope event batch delivery failed ("
                    + failed.getErrorCode() + "): " + failed.getErrorMessage());
        }

        // Map each entry to its result by position in its endpoint batch, so a per-entry
        // ACCEPTED / RETRYABLE / REJECTED_PERMANENT status is honoured.
        List<BatchEvaluator.Outcome> outcomes = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            outcomes.add(resultFor(isMarker.get(i) ? markerResult : assetResult, positions.get(i)));
        }
        return new BatchResult(outcomes);
    }

    private static boolean isBatchFailed(ReplayCloudClient.BatchResult result) {
        return result == null || !result.isSuccess();
    }

    private static BatchEvaluator.Outcome resultFor(ReplayCloudClient.BatchResult result, int index) {
        // Only an empty family has a null result, and evaluate never reads it for an entry of that
        // family.
        if (result == null) return BatchEvaluator.Outcome.RETRYABLE;
        // A failed family gives every one of its entries one verdict from the retryable flag.
        // Example: markers succeed and assets fail non-retryably, so each asset entry is
        // REJECTED_PERMANENT while the markers take their own statuses.
        if (!result.isSuccess()) {
            return result.isRetryable()
                ? BatchEvaluator.Outcome.RETRYABLE : BatchEvaluator.Outcome.REJECTED_PERMANENT;
        }
        // Statuses are read by the entry's position, so the result must list one status per sent
        // entry in sending order.
        ReplayCloudClient.BatchEntryStatus status = result.getStatuses().get(index);
        return switch (status) {
            case ACCEPTED -> BatchEvaluator.Outcome.ACCEPTED;
            case RETRYABLE -> BatchEvaluator.Outcome.RETRYABLE;
            // Any status other than ACCEPTED or RETRYABLE counts as a permanent rejection.
            default -> BatchEvaluator.Outcome.REJECTED_PERMANENT;
        };
    }

    /** Builds a deterministic key from the client event ids of the whole batch. */
    private static String batchKey(int count, List<ScopeEventEntry> entries) {
        StringBuilder builder = new StringBuilder(64);
        for (ScopeEventEntry entry : entries) builder.append(entry.getClientEventId()).append('|');
        // Example: ids a and b join to "a|b|" of length 4, so a batch with one marker gets
        // scope-events-1-, the hex hash, then -4, before the -timeline suffix.
        return "scope-events-" + count + "-" + Integer.toHexString(builder.toString().hashCode())
            + "-" + Integer.toHexString(builder.length());
    }

    private static ReplayCloudClient.TimelineEntry toMarkerRecord(ScopeEventEntry entry) {
        IntegrationBookmark bookmark = entry.getBookmark();
        // A missing message falls back to the bookmark type as the title.
        String title = bookmark.message() != null ? bookmark.message() : bookmark.type();
        return new ReplayCloudClient.TimelineEntry(
            entry.getCollectionId(), entry.getArchiveId(), entry.getSequence(), entry.getClientEventId(),
            entry.getTick(), title, bookmark.type(), bookmark.playerName(), normalizeSource(bookmark.source()));
    }

    private static ReplayCloudClient.AssetEntry toScopeRecord(ScopeEventEntry entry) {
        return new ReplayCloudClient.AssetEntry(
            entry.getCollectionId(), entry.getArchiveId(), entry.getSequence(), entry.getClientEventId(),
            entry.getEventKind().name(), entry.getWindowStart(), entry.getWindowEnd(),
            entry.getAssetRelationships());
    }

    private static String normalizeSource(String source) {
        if (source == null) return null;
        // Example: " My Plugin! " becomes "my-plugin-"; only leading dashes are stripped, so
        // trailing ones stay.
        String normalized = source.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "-");
        while (normalized.startsWith("-")) normalized = normalized.substring(1);
        // A source made only of other characters, such as "!!!", ends up empty and becomes null.
        if (normalized.isEmpty()) return null;
        // Results are capped at 64 characters.
        return normalized.length() <= 64 ? normalized : normalized.substring(0, 64);
    }
}
