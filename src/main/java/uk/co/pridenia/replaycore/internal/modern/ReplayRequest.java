/*
 * Carries a request for one page of a player's replays and converts it to and from a CBOR map
 * through CborCodec. fromCbor builds its result through the constructor, so decoded and directly
 * built instances follow the same rules: a non-blank username, a non-null UUID, a page of at least
 * 1, and empty strings in place of null names. toCbor writes the fields under snake_case keys with
 * a fixed 'type' tag, which fromCbor checks first.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ReplayRequest {
  private static final String TYPE = "replays";

  private final String username;
  private final int page;
  private final UUID playerUuid;
  private final String playerName;
  private final String sourceServer;

  public ReplayRequest(
      String username,
      int page,
      UUID playerUuid,
      String playerName,
      String sourceServer
  ) {
    if (username == null || username.trim().isEmpty()) {
      throw new IllegalArgumentException("username is required");
    }
    if (playerUuid == null) {
      throw new IllegalArgumentException("playerUuid is required");
    }
    this.username = username;
    // A page below 1, including 0 and negative values, becomes 1 rather than failing.
    this.page = Math.max(1, page);
    this.playerUuid = playerUuid;
    this.playerName = playerName != null ? playerName : "";
    this.sourceServer = sourceServer != null ? sourceServer : "";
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

  public byte[] toCbor() {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("type", TYPE);
    map.put("username", username);
    // fromCbor reads the page back only as a Long, and Long is the type CborCodec decodes integers
    // into.
    map.put("page", (long) page);
    map.put("player_uuid", playerUuid.toString());
    map.put("player_name", playerName);
    map.put("source_server", sourceServer);
    return CborCodec.encode(map);
  }

  public static ReplayRequest fromCbor(byte[] bytes) {
    Object value = CborCodec.decode(bytes);
    if (!(value instanceof Map)) {
      throw new IllegalArgumentException("replays request is not a CBOR map");
    }
    Map<?, ?> map = (Map<?, ?>) value;
    // The 'type' entry must equal 'replays'; a missing entry fails the same way.
    if (!TYPE.equals(map.get("type"))) {
      throw new IllegalArgumentException("CBOR message type is not replays");
    }
    String username = requireString(map, "username");
    // An absent or non-integer page falls back to 1, and the constructor then raises any value
    // below 1 to 1.
    int page = (int) longOrDefault(map.get("page"), 1);
    // UUID.fromString throws IllegalArgumentException for a malformed id, the same exception type
    // as the other failures here.
    UUID playerUuid = UUID.fromString(requireString(map, "player_uuid"));
    String playerName = stringOrEmpty(map.get("player_name"));
    String sourceServer = stringOrEmpty(map.get("source_server"));
    return new ReplayRequest(username, page, playerUuid, playerName, sourceServer);
  }

  private static String requireString(Map<?, ?> map, String key) {
    Object value = map.get(key);
    // Blank strings count as missing, but the string returned is not trimmed.
    if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
      throw new IllegalArgumentException(key + " is required");
    }
    return (String) value;
  }

  private static String stringOrEmpty(Object value) {
    return value instanceof String ? (String) value : "";
  }

  private static long longOrDefault(Object value, long fallback) {
    return value instanceof Long ? (long) value : fallback;
  }
}
