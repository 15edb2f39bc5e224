/*
 * Receives the outcome of a replay-list lookup for a player: one result page or an error message.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.UUID;

public interface ReplayCallback {
  void onResult(
      UUID playerUuid,
      String username,
      int page,
      ReplayListResult result
  );

  void onError(
      UUID playerUuid,
      String username,
      String errorMessage
  );
}
