/*
 * Holds one answer to a player's replay-listing request and converts it to and from a CBOR map.
 * The two factories are the only way to build it: a success must carry a listing, and a failure
 * carries a reason, no listing and page 1. toCbor fills an insertion-ordered map and hands it to
 * CborCodec. fromCbor does the reverse, rejecting only a non-map body, a wrong type, a missing or
 * blank player_uuid, or a success without a listing; other missing or mistyped fields fall back to
 * defaults.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A {@code replays_result} message: one page of a player's replay listing, or a failure reason.
 *
 * <p>Encoded as a CBOR map. A failure result carries a {@code reason} and no listing.
 */
public final class ReplaysResult {

  /** Message-type discriminator this result serialises with. */
  private static final String REPLAYS_RESULT_TYPE = "replays_result";
  private final UUID playerUuid;
  private final String username;
  private final int page;
  private final boolean success;
  private final String reason;
  private final ReplayListResult listing;

  private ReplaysResult(UUID playerUuid, String username, int page, boolean success, String reason,
      ReplayListResult listing) {
    if (playerUuid == null) {
      throw new IllegalArgumentException("playerUuid is required");
    }
    this.playerUuid = playerUuid;
    this.username = username == null ? "" : username;
    // A page below 1 is raised to 1, so a requested page of 0 or -3 is stored as 1.
    this.page = Math.max(1, page);
    this.success = success;
    // A null reason becomes the empty string, so getReason never returns null.
    this.reason = reason == null ? "" : reason;
    this.listing = listing;
  }

  /** A successful result carrying the fetched listing for {@code page}. */
  public static ReplaysResult successResult(UUID playerUuid, String username, int page,
      ReplayListResult listing) {
    if (listing == null) {
      throw new IllegalArgumentException("a successful result must carry a listing");
    }
    return new ReplaysResult(playerUuid, username, page, true, "", listing);
  }

  /** A failure result with a short reason and no listing. */
  public static ReplaysResult failureResult(UUID playerUuid, String username, String reason) {
    // Failures always report page 1, so fromCbor drops any decoded page when success is false.
    return new ReplaysResult(playerUuid, username, 1, false, reason, null);
  }

  public UUID getPlayerUuid() {
    return playerUuid;
  }

  public String getUsername() {
    return username;
  }

  /** The page this result answers (at least 1). */
  public int getPage() {
    return page;
  }

  public boolean isSuccess() {
    return success;
  }

  /** Failure reason, or empty when {@link #isSuccess()}. */
  public String getReason() {
    return reason;
  }

  /** The listing, or {@code null} when the result did not succeed. */
  public ReplayListResult getListing() {
    return listing;
  }

  public byte[] toCbor() {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    map.put("type", REPLAYS_RESULT_TYPE);
    map.put("player_uuid", playerUuid.toString());
    map.put("username", username);
    // The page is boxed as a Long because longOr on the decoding side reads only Long values;
    // anything else decodes as page 1.
    map.put("page", Long.valueOf(page));
    map.put("success", Boolean.valueOf(success));
    map.put("reason", reason);
    // A failure writes no listing key, which matches fromCbor ignoring the listing when success is
    // false.
    if (success) {
      map.put("listing", listingToMap(listing));
    }
    return CborCodec.encode(map);
  }

  /** Decodes a result body. Throws {@link IllegalArgumentException} on a structurally bad body. */
  public static ReplaysResult fromCbor(byte[] cbor) {
    Object decoded = CborCodec.decode(cbor);
    if (!(decoded instanceof Map<?, ?>)) {
      throw new IllegalArgumentException("replays result is not a CBOR map");
    }
    Map<?, ?> map = (Map<?, ?>) decoded;
    // Calling equals on the constant means a missing or non-string type also fails this check.
    if (!REPLAYS_RESULT_TYPE.equals(map.get("type"))) {
      throw new IllegalArgumentException("CBOR message type is not replays_result");
    }
    // requireString rejects a missing, non-string or blank value, and UUID.fromString throws
    // IllegalArgumentException on malformed text, so every structural failure here surfaces as the
    // same exception type.
    UUID playerUuid = UUID.fromString(requireString(map, "player_uuid"));
    String username = stringOrEmpty(map.get("username"));
    int page = (int) longOr(map.get("page"), 1L);
    // Only a Boolean TRUE counts as success; a missing or non-boolean value decodes as a failure.
    boolean success = Boolean.TRUE.equals(map.get("success"));
    String reason = stringOrEmpty(map.get("reason"));
    // The failure path discards the decoded page and any listing, so a body with success false and
    // page 4 decodes as page 1.
    if (!success) {
      return failureResult(playerUuid, username, reason);
    }
    Object listingValue = map.get("listing");
    if (!(listingValue instanceof Map<?, ?>)) {
      throw new IllegalArgumentException("successful replays result is missing its listing");
    }
    return successResult(playerUuid, username, page, listingFromMap((Map<?, ?>) listingValue));
  }

  // --- ReplayListResult as a CBOR map ---

  private static Map<String, Object> listingToMap(ReplayListResult listing) {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    List<Object> results = new ArrayList<Object>();
    for (ReplaySummary replay : listing.getResults()) {
      results.add(replayToMap(replay));
    }
    map.put("results", results);
    // The token is written as returned; on decoding, any non-string value, null included, becomes
    // the empty string.
    map.put("next_page_token", listing.getNextPageToken());
    map.put("page_size", Long.valueOf(listing.getPageSize()));
    return map;
  }

  private static Map<String, Object> replayToMap(ReplaySummary replay) {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    map.put("id", replay.getId());
    map.put("display_name", replay.getDisplayName());
    map.put("server_name", replay.getServerName());
    map.put("integration", replay.getIntegration());
    map.put("started_at", replay.getStartedAt());
    // On decoding, only a Long value survives here; any other value gives a null duration.
    map.put("duration_ms", replay.getDurationMs());
    map.put("quality", replay.getQuality());
    map.put("visibility", replay.getVisibility());
    map.put("storage_tier", replay.getStorageTier());
    List<Object> participants = new ArrayList<Object>();
    for (ListedParticipant participant : replay.getParticipants()) {
      Map<String, Object> p = new LinkedHashMap<String, Object>();
      p.put("uuid", participant.getUuid());
      p.put("name", participant.getName());
      p.put("role", participant.getRole());
      participants.add(p);
    }
    map.put("participants", participants);
    return map;
  }

  private static ReplayListResult listingFromMap(Map<?, ?> map) {
    List<ReplaySummary> replays = new ArrayList<ReplaySummary>();
    Object results = map.get("results");
    // A missing or non-list results value yields an empty listing, and list elements that are not
    // maps are skipped without error.
    if (results instanceof List<?>) {
      for (Object element : (List<?>) results) {
        if (element instanceof Map<?, ?>) {
          replays.add(replayFromMap((Map<?, ?>) element));
        }
      }
    }
    String nextPageToken = stringOrEmpty(map.get("next_page_token"));
    // A missing or non-Long page_size decodes as 0.
    int pageSize = (int) longOr(map.get("page_size"), 0L);
    return new ReplayListResult(replays, nextPageToken, pageSize);
  }

  private static ReplaySummary replayFromMap(Map<?, ?> map) {
    List<ListedParticipant> participants = new ArrayList<ListedParticipant>();
    Object participantsValue = map.get("participants");
    if (participantsValue instanceof List<?>) {
      for (Object element : (List<?>) participantsValue) {
        if (element instanceof Map<?, ?>) {
          Map<?, ?> p = (Map<?, ?>) element;
          // Each participant field decodes as null unless it is a string.
          participants.add(new ListedParticipant(stringOrNull(p.get("uuid")),
              stringOrNull(p.get("name")), stringOrNull(p.get("role"))));
        }
      }
    }
    // The arguments are positional, and participants sits between quality and visibility here,
    // unlike the key order in replayToMap, so this call must track the ReplaySummary constructor's
    // parameter order.
    return new ReplaySummary(
        stringOrNull(map.get("id")),
        stringOrNull(map.get("display_name")),
        stringOrNull(map.get("server_name")),
        stringOrNull(map.get("integration")),
        stringOrNull(map.get("started_at")),
        longOrNull(map.get("duration_ms")),
        stringOrNull(map.get("quality")),
        participants,
        stringOrNull(map.get("visibility")),
        stringOrNull(map.get("storage_tier")));
  }

  private static String requireString(Map<?, ?> map, String key) {
    Object value = map.get(key);
    // The blank check uses a trimmed copy, but the original, untrimmed string is returned.
    if (value instanceof String && !((String) value).trim().isEmpty()) {
      return (String) value;
    }
    throw new IllegalArgumentException(key + " is required");
  }

  private static String stringOrEmpty(Object value) {
    return value instanceof String ? (String) value : "";
  }

  private static String stringOrNull(Object value) {
    return value instanceof String ? (String) value : null;
  }

  private static long longOr(Object value, long fallback) {
    // Only a Long instance is accepted, so an Integer or any other number type yields the
    // fallback.
    return value instanceof Long ? ((Long) value).longValue() : fallback;
  }

  private static Long longOrNull(Object value) {
    return value instanceof Long ? (Long) value : null;
  }
}
