/*
 * Carries the outcome of a replay listing lookup back to the requester as a CBOR map tagged
 * "replays_result". The only ways to build one are successResult and failureResult, and toCbor and
 * fromCbor convert it to and from the string-keyed tree that Cbor encodes. On success,
 * listingToMap and replayToMap flatten the ReplayBrowseResult into nested maps and lists, and
 * parseListing and parseReplay rebuild it. A failure carries only its reason. Decoding is lenient
 * field by field, falling back to empty strings, nulls or defaults, but the type tag, the player
 * UUID and a successful result's listing are required.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A replay listing response to a {@link ReplaysRequest}: on success it carries the listing, on
 * failure a human-readable {@code reason}.
 */
public final class ReplaysResult {

    /**
     * fromCbor compares this with the decoded "type" entry, so a request message tagged "replays"
     * is rejected.
     */
    private static final String TYPE = "replays_result";

    private final UUID playerUuid;
    private final String username;
    private final int page;
    private final boolean success;
    private final String reason;
    private final ReplayBrowseResult listing;

    private ReplaysResult(final UUID playerUuid,
                          final String username,
                          final int page,
                          final boolean success,
                          final String reason,
                          final ReplayBrowseResult listing) {
        // The UUID is the only field with no fallback. Username and reason become "" when null,
        // and a page below 1 becomes 1; for example, 0 or -3 is stored as 1.
        if (playerUuid == null) {
            throw new IllegalArgumentException("playerUuid is required");
        }
        this.playerUuid = playerUuid;
        this.username = username == null ? "" : username;
        this.page = Math.max(1, page);
        this.success = success;
        this.reason = reason == null ? "" : reason;
        // Null only for failures, because successResult rejects a null listing and failureResult
        // always passes null.
        this.listing = listing;
    }

    /**
     * Builds a successful result carrying {@code listing}.
     */
    public static ReplaysResult successResult(final UUID playerUuid,
                                              final String username,
                                              final int page,
                                              final ReplayBrowseResult listing) {
        if (listing == null) {
            throw new IllegalArgumentException("a successful result must carry a listing");
        }
        return new ReplaysResult(playerUuid, username, page, true, "", listing);
    }

    /**
     * Builds a failure result with a user-facing {@code reason} and no listing.
     */
    public static ReplaysResult failureResult(final UUID playerUuid, final String username, final String reason) {
        // The page is fixed at 1 for failures, so a decoded failure never keeps the page it was
        // encoded with.
        return new ReplaysResult(playerUuid, username, 1, false, reason, null);
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getUsername() {
        return username;
    }

    public int getPage() {
        return page;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getReason() {
        return reason;
    }

    /**
     * The server-side-paginated listing, or {@code null} for a failure result.
     */
    public ReplayBrowseResult getListing() {
        return listing;
    }

    /** Encodes this result as a CBOR map carrying {@code type: "replays_result"}. */
    public byte[] toCbor() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", TYPE);
        map.put("player_uuid", playerUuid.toString());
        map.put("username", username);
        // The page is widened to long so Cbor accepts it; the decoder hands it back as a Long,
        // which is the type longOrDefault expects.
        map.put("page", (long) page);
        map.put("success", success);
        map.put("reason", reason);
        // Failures omit the "listing" key, and fromCbor checks success before it looks for that
        // key.
        if (success) {
            map.put("listing", listingToMap(listing));
        }
        return Cbor.encode(map);
    }

    /**
     * Decodes a result previously produced by {@link #toCbor()}.
     *
     * @throws IllegalArgumentException when the payload is not a CBOR map carrying a replays_result
     *                                  type, or a successful result is missing its listing
     */
    public static ReplaysResult fromCbor(final byte[] data) {
        Object value = Cbor.decode(data);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("replays result is not a CBOR map");
        }
        Map<?, ?> map = (Map<?, ?>) value;
        if (!TYPE.equals(map.get("type"))) {
            throw new IllegalArgumentException("CBOR message type is not replays_result");
        }

        UUID playerUuid = UUID.fromString(requireString(map, "player_uuid"));
        String username = stringOrEmpty(map.get("username"));
        // A missing or non-integer page defaults to 1. The int cast keeps only the low 32 bits of
        // a larger value, and the constructor then raises anything below 1 to 1.
        int page = (int) longOrDefault(map.get("page"), 1L);
        // Only a decoded true counts as success; a missing or non-boolean value decodes as a
        // failure, and any listing present is then ignored.
        boolean success = Boolean.TRUE.equals(map.get("success"));
        String reason = stringOrEmpty(map.get("reason"));

        if (!success) {
            return failureResult(playerUuid, username, reason);
        }

        Object listing = map.get("listing");
        if (!(listing instanceof Map)) {
            throw new IllegalArgumentException("successful replays result is missing its listing");
        }
        return successResult(playerUuid, username, page, parseListing((Map<?, ?>) listing));
    }

    private static Map<String, Object> listingToMap(final ReplayBrowseResult listing) {
        Map<String, Object> map = new LinkedHashMap<>();
        List<Map<String, Object>> replays = new ArrayList<>();
        for (ReplaySummary replay : listing.results()) {
            replays.add(replayToMap(replay));
        }
        map.put("results", replays);
        // A null token is written as CBOR null and read back as "" through stringOrEmpty, so null
        // and empty tokens look the same after a round trip.
        map.put("next_page_token", listing.nextPageToken());
        map.put("page_size", (long) listing.pageSize());
        return map;
    }

    private static Map<String, Object> replayToMap(final ReplaySummary replay) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", replay.id());
        map.put("display_name", replay.displayName());
        map.put("server_name", replay.serverName());
        map.put("integration", replay.integration());
        map.put("started_at", replay.startedAt());
        // The duration is encoded as an integer or null and read back by longOrNull; any other
        // decoded type becomes null.
        map.put("duration_ms", replay.durationMs());
        map.put("quality", replay.quality());
        map.put("visibility", replay.visibility());
        map.put("storage_tier", replay.storageTier());
        List<Map<String, Object>> participants = new ArrayList<>();
        for (ListedParticipant participant : replay.participants()) {
            Map<String, Object> participantMap = new LinkedHashMap<>();
            participantMap.put("uuid", participant.uuid());
            participantMap.put("name", participant.name());
            // Each participant becomes a three-key map, and parseReplay reads every field back
            // with textOrNull, so a non-text value decodes as null.
            participantMap.put("role", participant.role());
            participants.add(participantMap);
        }
        map.put("participants", participants);
        return map;
    }

    private static ReplayBrowseResult parseListing(final Map<?, ?> map) {
        List<ReplaySummary> replays = new ArrayList<>();
        Object results = map.get("results");
        if (results instanceof List) {
            for (Object entry : (List<?>) results) {
                // Entries that are not maps are skipped silently, so malformed rows shorten the
                // list instead of failing the decode.
                if (entry instanceof Map) {
                    replays.add(parseReplay((Map<?, ?>) entry));
                }
            }
        }
        String nextPageToken = stringOrEmpty(map.get("next_page_token"));
        // A missing or non-integer page_size decodes as 0.
        int pageSize = (int) longOrDefault(map.get("page_size"), 0L);
        return new ReplayBrowseResult(replays, nextPageToken, pageSize);
    }

    private static ReplaySummary parseReplay(final Map<?, ?> map) {
        List<ListedParticipant> participants = new ArrayList<>();
        Object rawParticipants = map.get("participants");
        if (rawParticipants instanceof List) {
            for (Object participant : (List<?>) rawParticipants) {
                if (participant instanceof Map) {
                    Map<?, ?> entry = (Map<?, ?>) participant;
                    participants.add(new ListedParticipant(
                        textOrNull(entry.get("uuid")),
                        textOrNull(entry.get("name")),
                        textOrNull(entry.get("role"))));
                }
            }
        }
        // Arguments follow the constructor order used here. Text fields that are absent or of the
        // wrong type become null, and the duration is null unless it decoded as a Long.
        return new ReplaySummary(
            textOrNull(map.get("id")),
            textOrNull(map.get("display_name")),
            textOrNull(map.get("server_name")),
            textOrNull(map.get("integration")),
            textOrNull(map.get("started_at")),
            longOrNull(map.get("duration_ms")),
            textOrNull(map.get("quality")),
            participants,
            textOrNull(map.get("visibility")),
            textOrNull(map.get("storage_tier")));
    }

    private static String requireString(final Map<?, ?> map, final String key) {
        Object value = map.get(key);
        // Blank text counts as missing; for example, "  " throws with the key's name. For
        // player_uuid, UUID.fromString then rejects malformed text with its own
        // IllegalArgumentException.
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return (String) value;
        }
        throw new IllegalArgumentException(key + " is required");
    }

    private static String stringOrEmpty(final Object value) {
        return value instanceof String ? (String) value : "";
    }

    /**
     * Summary fields keep null to mean absent, while envelope fields such as username and reason
     * use stringOrEmpty and fall back to "".
     */
    private static String textOrNull(final Object value) {
        return value instanceof String ? (String) value : null;
    }

    private static long longOrDefault(final Object value, final long fallback) {
        return value instanceof Long ? (Long) value : fallback;
    }

    private static Long longOrNull(final Object value) {
        return value instanceof Long ? (Long) value : null;
    }
}
