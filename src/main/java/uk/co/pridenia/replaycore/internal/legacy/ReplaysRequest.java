package uk.co.pridenia.replaycore.internal.legacy;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A replay listing query.
 *
 * <p>CBOR schema: a map with a string {@code type} discriminator of {@code "replays"} plus:
 * <ul>
 *   <li>{@code username} - the player's replays to list (text, required)</li>
 *   <li>{@code page} - 1-based page index (unsigned integer, default 1)</li>
 *   <li>{@code player_uuid} - in-game player UUID (text, required)</li>
 *   <li>{@code player_name} - in-game player name (text, optional)</li>
 *   <li>{@code source_server} - source server name (text, optional)</li>
 * </ul>
 */
public final class ReplaysRequest {

    private static final String TYPE = "replays";

    private final String username;
    private final int page;
    private final UUID playerUuid;
    private final String playerName;
    private final String sourceServer;

    public ReplaysRequest(final String username,
                          final int page,
                          final UUID playerUuid,
                          final String playerName,
                          final String sourceServer) {
        // Blank usernames are rejected both here and in requireString, so a decoded request always
        // has a non-blank username.
        if (username == null || username.trim().isEmpty()) {
            throw new IllegalArgumentException("username is required");
        }
        if (playerUuid == null) {
            throw new IllegalArgumentException("playerUuid is required");
        }
        this.username = username;
        // Page 0 or a negative page is stored as 1, so getPage is always at least 1.
        this.page = Math.max(1, page);
        this.playerUuid = playerUuid;
        // Absent optional fields become empty strings, so the getters never return null and toCbor
        // always writes text for them.
        this.playerName = playerName == null ? "" : playerName;
        this.sourceServer = sourceServer == null ? "" : sourceServer;
    }

    public String getUsername() {
        return username;
    }

    public int getPage() {
        return page;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getSourceServer() {
        return sourceServer;
    }

    /** Encodes this request as a CBOR map carrying {@code type: "replays"}. */
    public byte[] toCbor() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", TYPE);
        map.put("username", username);
        map.put("page", (long) page);
        map.put("player_uuid", playerUuid.toString());
        map.put("player_name", playerName);
        map.put("source_server", sourceServer);
        return Cbor.encode(map);
    }

    /**
     * Decodes a query previously produced by {@link #toCbor()}.
     *
     * @throws IllegalArgumentException when the payload is not a CBOR map or carries a wrong or missing type
     */
    public static ReplaysRequest fromCbor(final byte[] data) {
        Object value = Cbor.decode(data);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("replays request is not a CBOR map");
        }
        Map<?, ?> map = (Map<?, ?>) value;
        // The type discriminator is checked before any field, so a replays_result payload is
        // rejected here.
        if (!TYPE.equals(map.get("type"))) {
            throw new IllegalArgumentException("CBOR message type is not replays");
        }
        // Integers decode as Long, and a missing or non-integer page falls back to 1. A malformed
        // UUID string fails in UUID.fromString with IllegalArgumentException.
        return new ReplaysRequest(
            requireString(map, "username"),
            (int) longOrDefault(map.get("page"), 1L),
            UUID.fromString(requireString(map, "player_uuid")),
            stringOrEmpty(map.get("player_name")),
            stringOrEmpty(map.get("source_server")));
    }

    private static String requireString(final Map<?, ?> map, final String key) {
        Object value = map.get(key);
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return (String) value;
        }
        throw new IllegalArgumentException(key + " is required");
    }

    private static String stringOrEmpty(final Object value) {
        return value instanceof String ? (String) value : "";
    }

    private static long longOrDefault(final Object value, final long fallback) {
        return value instanceof Long ? (Long) value : fallback;
    }
}
