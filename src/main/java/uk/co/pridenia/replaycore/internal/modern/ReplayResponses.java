/*
 * Parses a JSON replay-list response into a ReplayListResult. parseResponse runs the nested
 * JsonParser over the whole text, then reads 'results', 'next_page_token' and 'page_size' from the
 * root object. parseReplay and parseParticipants turn each result entry into a ReplaySummary.
 * Errors in the root structure, such as a root that is not an object or 'results' that is not an
 * array, throw IllegalArgumentException; malformed or wrongly typed fields inside entries are
 * skipped or become null. The parser yields every number as Double, so the numeric helpers convert
 * from Double only.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReplayResponses {
  /**
   * Entries beyond these counts are dropped without error.
   */
  private static final int MAX_RESULTS = 256;
  private static final int MAX_PARTICIPANTS = 512;
  /**
   * The root value is depth 0, and each object or array level adds one.
   */
  private static final int MAX_JSON_DEPTH = 32;

  private ReplayResponses() {}

  public static ReplayListResult parseResponse(String json) {
    Object parsed = new JsonParser(json).parseDocument();
    if (!(parsed instanceof Map)) {
      throw new IllegalArgumentException("replays response is not a JSON object");
    }

    Map<?, ?> root = (Map<?, ?>) parsed;
    Object resultsValue = root.get("results");
    List<ReplaySummary> summaries = new ArrayList<>();
    // A missing 'results' or a JSON null there gives an empty list rather than an error.
    if (resultsValue != null) {
      if (!(resultsValue instanceof List)) {
        throw new IllegalArgumentException("replays 'results' is not an array");
      }
      for (Object item : (List<?>) resultsValue) {
        // Only added summaries count toward the 256 cap, so skipped non-object items do not use it
        // up.
        if (summaries.size() >= MAX_RESULTS) {
          break;
        }
        ReplaySummary summary = parseReplay(item);
        if (summary != null) {
          summaries.add(summary);
        }
      }
    }

    String nextPageToken = asString(root.get("next_page_token"));
    // A missing or non-numeric page_size becomes 0, and a fraction such as 20.7 truncates to 20.
    int pageSize = asInt(root.get("page_size"), 0);
    return new ReplayListResult(summaries, nextPageToken, pageSize);
  }

  private static ReplaySummary parseReplay(Object item) {
    if (!(item instanceof Map)) {
      return null;
    }
    Map<?, ?> data = (Map<?, ?>) item;
    String id = asString(data.get("id"));
    String displayName = asString(data.get("display_name"));
    String serverName = asString(data.get("server_name"));
    // The JSON field 'integration' supplies the summary's category.
    String category = asString(data.get("integration"));
    String startedAt = asString(data.get("started_at"));
    Long durationMs = asLong(data.get("duration_ms"));
    String quality = asString(data.get("quality"));
    // A missing or non-array 'participants' yields an empty list, never null.
    List<ListedParticipant> participants = parseParticipants(data.get("participants"));
    String visibility = asString(data.get("visibility"));
    String storageTier = asString(data.get("storage_tier"));
    return new ReplaySummary(id, displayName, serverName, category, startedAt, durationMs, quality, participants, visibility, storageTier);
  }

  private static List<ListedParticipant> parseParticipants(Object value) {
    List<ListedParticipant> participants = new ArrayList<>();
    if (!(value instanceof List)) {
      return participants;
    }
    for (Object item : (List<?>) value) {
      if (participants.size() >= MAX_PARTICIPANTS) {
        break;
      }
      if (!(item instanceof Map)) {
        continue;
      }
      Map<?, ?> data = (Map<?, ?>) item;
      participants.add(new ListedParticipant(asString(data.get("uuid")), asString(data.get("name")), asString(data.get("role"))));
    }
    return participants;
  }

  private static String asString(Object value) {
    return value instanceof String ? (String) value : null;
  }

  private static Long asLong(Object value) {
    if (!(value instanceof Double)) {
      return null;
    }
    // Truncates toward zero, so 1500.9 becomes 1500 and -0.5 becomes 0; a number written as a JSON
    // string yields null.
    return (long) ((Double) value).doubleValue();
  }

  private static int asInt(Object value, int fallback) {
    if (!(value instanceof Double)) {
      return fallback;
    }
    return (int) ((Double) value).doubleValue();
  }

  // Minimal JSON parser with a nesting depth limit; numbers are parsed as Double.
  private static final class JsonParser {
    private final String text;
    private int pos;

    JsonParser(String text) {
      // A null text is parsed as empty and fails as an unexpected end.
      this.text = text == null ? "" : text;
    }

    Object parseDocument() {
      Object value = parseValue(0);
      skipWhitespace();
      // Whitespace may follow the document, but any other character throws.
      if (pos != text.length()) {
        throw error("trailing content after JSON document");
      }
      return value;
    }

    private Object parseValue(int depth) {
      if (depth > MAX_JSON_DEPTH) {
        throw error("JSON nested too deeply");
      }
      skipWhitespace();
      if (pos >= text.length()) {
        throw error("unexpected end of JSON");
      }
      char c = text.charAt(pos);
      switch (c) {
        case '{': return parseObject(depth);
        case '[': return parseArray(depth);
        case '"': return parseString();
        case 't': expectLiteral("true"); return Boolean.TRUE;
        case 'f': expectLiteral("false"); return Boolean.FALSE;
        case 'n': expectLiteral("null"); return null;
        // Anything that does not start an object, array, string or literal is tried as a number,
        // which also reports stray characters.
        default: return parseNumber();
      }
    }

    private Map<String, Object> parseObject(int depth) {
      pos++;
      // A HashMap does not keep key order, and a repeated key keeps its last value.
      Map<String, Object> map = new HashMap<>();
      skipWhitespace();
      if (peek() == '}') {
        pos++;
        return map;
      }
      while (true) {
        skipWhitespace();
        // A key must follow every comma, so a trailing comma in an object fails here.
        if (peek() != '"') {
          throw error("expected object key");
        }
        String key = parseString();
        skipWhitespace();
        if (peek() != ':') {
          throw error("expected ':' after object key");
        }
        pos++;
        map.put(key, parseValue(depth + 1));
        skipWhitespace();
        char next = peek();
        if (next == ',') {
          pos++;
        } else if (next == '}') {
          pos++;
          return map;
        } else {
          throw error("expected ',' or '}' in object");
        }
      }
    }

    private List<Object> parseArray(int depth) {
      pos++;
      List<Object> list = new ArrayList<>();
      skipWhitespace();
      if (peek() == ']') {
        pos++;
        return list;
      }
      while (true) {
        // A ']' right after a comma reaches parseNumber and fails as an unexpected character.
        list.add(parseValue(depth + 1));
        skipWhitespace();
        char next = peek();
        if (next == ',') {
          pos++;
        } else if (next == ']') {
          pos++;
          return list;
        } else {
          throw error("expected ',' or ']' in array");
        }
      }
    }

    private String parseString() {
      pos++;
      StringBuilder value = new StringBuilder(16);
      while (true) {
        if (pos >= text.length()) {
          throw error("unterminated string");
        }
        char c = text.charAt(pos++);
        if (c == '"') {
          return value.toString();
        }
        // Raw characters, including control characters, are copied unchanged.
        if (c != '\\') {
          value.append(c);
          continue;
        }
        if (pos >= text.length()) {
          throw error("unterminated escape");
        }
        char escape = text.charAt(pos++);
        switch (escape) {
          case '"': value.append('"'); break;
          case '\\': value.append('\\'); break;
          case '/': value.append('/'); break;
          case 'b': value.append('\b'); break;
          case 'f': value.append('\f'); break;
          case 'n': value.append('\n'); break;
          case 'r': value.append('\r'); break;
          case 't': value.append('\t'); break;
          case 'u':
            if (pos + 4 > text.length()) {
              throw error("truncated \\u escape");
            }
            // Four hex digits form one UTF-16 unit, so a surrogate pair written as two escapes
            // joins into one character; non-hex digits throw NumberFormatException, which is an
            // IllegalArgumentException but has no offset suffix.
            value.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
            pos += 4;
            break;
          default:
            throw error("invalid escape '\\" + escape + "'");
        }
      }
    }

    private Double parseNumber() {
      int start = pos;
      if (peek() == '-') {
        pos++;
      }
      while (pos < text.length()) {
        char c = text.charAt(pos);
        // The scan only gathers candidate characters, and Double.valueOf decides whether they are
        // valid, so '1-2' fails as an invalid number.
        if ((c >= '0' && c <= '9') || c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') {
          pos++;
        } else {
          break;
        }
      }
      if (pos == start) {
        throw error("unexpected character '" + peek() + "'");
      }
      try {
        return Double.valueOf(text.substring(start, pos));
      } catch (NumberFormatException malformed) {
        throw error("invalid number");
      }
    }

    private void expectLiteral(String literal) {
      // Only the exact spelling matches, so 'nul' or 'tru' fails.
      if (!text.startsWith(literal, pos)) {
        throw error("invalid literal");
      }
      pos += literal.length();
    }

    private void skipWhitespace() {
      while (pos < text.length()) {
        char c = text.charAt(pos);
        // Only space, tab, newline and carriage return are skipped.
        if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
          pos++;
        } else {
          break;
        }
      }
    }

    private char peek() {
      // Used wherever another character is required, so input that ends inside a structure fails
      // with an offset.
      if (pos >= text.length()) {
        throw error("unexpected end of JSON");
      }
      return text.charAt(pos);
    }

    private IllegalArgumentException error(String message) {
      // The offset is the current scan position, which is where parsing stopped.
      return new IllegalArgumentException(message + " (at offset " + pos + ")");
    }
  }
}
