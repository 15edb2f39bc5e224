/*
 * Sends a batch of scope events to the cloud as two sub-batches, markers as timeline events and
 * everything else as clip events. It records each entry's kind and its position within its
 * sub-batch, so the per-item results can be mapped back to the original order. An empty batch
 * returns an empty result without any network call. The batch throws only when no sub-batch
 * succeeded.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;

public final class ReplayCoreScopeEventSender implements EventBatchProcessor {
   private final RecorderCloudClient client;

   public ReplayCoreScopeEventSender(RecorderCloudClient client) {
      this.client = Objects.requireNonNull(client, "client must not be null");
   }

   @Override
   public BatchResult process(List<ScopeEventEntry> batch) throws Exception {
      Objects.requireNonNull(batch, "batch must not be null");
      if (batch.isEmpty()) {
         return new BatchResult(new ArrayList<>());
      }

      List<RecorderCloudClient.TimelineEventEntry> markers = new ArrayList<>();
      List<RecorderCloudClient.ClipEventEntry> scopeEvents = new ArrayList<>();
      List<Boolean> isMarker = new ArrayList<>(batch.size());
      List<Integer> localIndex = new ArrayList<>(batch.size());

      // localIndex holds each entry's position inside its own sub-batch. For example, kinds
      // [marker, clip, marker] give local indexes [0, 0, 1].
      for (ScopeEventEntry entry : batch) {
         if (entry.getKind() == ScopeEventEntry.ScopeEventType.MARKER) {
            isMarker.add(true);
            localIndex.add(markers.size());
            markers.add(toMarkerPayload(entry));
         } else {
            isMarker.add(false);
            localIndex.add(scopeEvents.size());
            scopeEvents.add(toScopeEventPayload(entry));
         }
      }

      // The key hashes every client event id in the whole batch, so resending the same batch
      // yields the same key. The sub-batch suffix keeps the two sub-batches apart. Example:
      // "scope-events-3-<hash>-<length>-timeline".
      RecorderCloudClient.BatchResult markerResult = markers.isEmpty()
         ? null
         : this.client.postTimelineEvents(markers, batchKey(markers.size(), batch) + "-timeline");
      RecorderCloudClient.BatchResult scopeEventResult = scopeEvents.isEmpty()
         ? null
         : this.client.postClipEvents(scopeEvents, batchKey(scopeEvents.size(), batch) + "-clip");

      // The whole batch only fails when neither sub-batch succeeded; otherwise
      // the events of a failed or missing sub-batch get per-item outcomes below.
      if (isFailed(markerResult) && isFailed(scopeEventResult)) {
         RecorderCloudClient.BatchResult failed = markerResult != null ? markerResult : scopeEventResult;
         throw new IOException("ReplayCore scope event batch delivery failed (" + failed.errorCode() + "): " + failed.message());
      }

      List<ProcessingOutcome> outcomes = new ArrayList<>(batch.size());
      for (int i = 0; i < batch.size(); i++) {
         outcomes.add(
            toOutcome(isMarker.get(i) ? markerResult : scopeEventResult, localIndex.get(i))
         );
      }
      return new BatchResult(outcomes);
   }

   private static boolean isFailed(RecorderCloudClient.BatchResult result) {
      return result == null || !result.isSuccess();
   }

   /**
    * A failed sub-batch gives every entry in it the same outcome, based on its retryable flag. A
    * successful one is read per item, on the assumption that item order matches the order the
    * entries were sent in.
    */
   private static ProcessingOutcome toOutcome(RecorderCloudClient.BatchResult result, int index) {
      if (result == null) {
         return ProcessingOutcome.RETRYABLE;
      }
      if (!result.isSuccess()) {
         return result.retryable() ? ProcessingOutcome.RETRYABLE : ProcessingOutcome.REJECTED_PERMANENT;
      }
      switch (result.items().get(index)) {
         case ACCEPTED:
            return ProcessingOutcome.ACCEPTED;
         case RETRYABLE:
            return ProcessingOutcome.RETRYABLE;
         default:
            return ProcessingOutcome.REJECTED_PERMANENT;
      }
   }

   /**
    * The size is the sub-batch size, while the hash and the length cover the joined client event
    * ids of the whole batch.
    */
   private static String batchKey(int size, List<ScopeEventEntry> batch) {
      StringBuilder builder = new StringBuilder(64);
      for (ScopeEventEntry entry : batch) {
         builder.append(entry.getClientEventId()).append('|');
      }
      return "scope-events-" + size + "-" + Integer.toHexString(builder.toString().hashCode()) + "-" + Integer.toHexString(builder.length());
   }

   private static RecorderCloudClient.TimelineEventEntry toMarkerPayload(ScopeEventEntry entry) {
      IntegrationBookmark bookmark = entry.getBookmark();
      // Falls back to the bookmark type when there is no message.
      String label = bookmark.message() != null ? bookmark.message() : bookmark.type();
      return new RecorderCloudClient.TimelineEventEntry(
         entry.getCollectionId(),
         entry.getArchiveId(),
         entry.getSeq(),
         entry.getClientEventId(),
         entry.getTick(),
         label,
         bookmark.type(),
         bookmark.playerName(),
         sanitizeSource(bookmark.source())
      );
   }

   private static RecorderCloudClient.ClipEventEntry toScopeEventPayload(ScopeEventEntry entry) {
      return new RecorderCloudClient.ClipEventEntry(
         entry.getCollectionId(),
         entry.getArchiveId(),
         entry.getSeq(),
         entry.getClientEventId(),
         entry.getEventKind().name(),
         entry.getWindowStart(),
         entry.getWindowEnd(),
         entry.getAssets()
      );
   }

   /**
    * Lowercases, turns every character outside a-z, 0-9, underscore and hyphen into "-", strips
    * leading hyphens only, and cuts the result to 64 characters. Example: " Discord Bot!" becomes
    * "discord-bot-", and "---" becomes null.
    */
   private static String sanitizeSource(String source) {
      if (source == null) {
         return null;
      }
      String cleaned = source.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "-");
      while (cleaned.startsWith("-")) {
         cleaned = cleaned.substring(1);
      }
      if (cleaned.isEmpty()) {
         return null;
      }
      return cleaned.length() <= 64 ? cleaned : cleaned.substring(0, 64);
   }
}
