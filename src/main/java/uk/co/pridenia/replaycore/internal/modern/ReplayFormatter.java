/*
 * Turns a ReplayListResult into chat output, either as plain lines through formatList or as a
 * structured ReplayListMessage through buildListMessage. Both use formatSummary for each replay's
 * one-line text and add a next-page prompt only when the result is not the last page. An empty
 * result yields only a 'No replays found' text with no prompt. formatDetails, formatDuration and
 * fillIdTemplate supply per-entry detail text, lengths and watch URLs, and optional fields are
 * trimmed and skipped when blank.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ReplayFormatter {
  private ReplayFormatter() {}

  public static List<String> formatList(String username, int page, ReplayListResult result) {
    List<String> lines = new ArrayList<>();
    List<ReplaySummary> replays = result.getReplays();
    if (replays.isEmpty()) {
      lines.add("No replays found for " + username + ".");
      return lines;
    }
    lines.add("Replays for " + username + " (page " + page + "):");
    for (ReplaySummary replay : replays) {
      lines.add(formatSummary(replay));
    }
    // The next page is page + 1, so page 2 for 'Steve' suggests '/replaycore replays Steve 3'.
    if (!result.isLastPage()) {
      lines.add("More results available - use /replaycore replays " + username + " " + (page + 1) + ".");
    }
    return lines;
  }

  public static ReplayListMessage buildListMessage(String username, int page, ReplayListResult result, String watchUrlTemplate) {
    List<ReplaySummary> replays = result.getReplays();
    if (replays.isEmpty()) {
      // The final flag is true only in this empty case.
      return new ReplayListMessage("No replays found for " + username + ".", Collections.emptyList(), null, null, true);
    }
    List<ReplayListMessage.ReplayEntry> entries = new ArrayList<>();
    for (ReplaySummary replay : replays) {
      String id = trimToNull(replay.getId());
      // An entry with a blank id gets neither a watch command nor a URL, because fillIdTemplate
      // also returns null for it.
      String watchCommand = id == null ? null : "/watch " + id;
      String watchUrl = fillIdTemplate(watchUrlTemplate, id);
      entries.add(new ReplayListMessage.ReplayEntry(id, formatSummary(replay), watchCommand, formatDetails(replay), watchUrl));
    }
    String nextLabel = null;
    String nextCommand = null;
    if (!result.isLastPage()) {
      int next = page + 1;
      nextLabel = "More results - click for page " + next + ".";
      nextCommand = "/replaycore replays " + username + " " + next;
    }
    return new ReplayListMessage("Replays for " + username + " (page " + page + "):", entries, nextLabel, nextCommand, false);
  }

  public static String fillIdTemplate(String template, String replayId) {
    String t = trimToNull(template);
    String id = trimToNull(replayId);
    // A template without the {id} placeholder yields no URL rather than a fixed link; every
    // occurrence is replaced, so '/r/{id}' with ' ab1 ' gives '/r/ab1'.
    if (t == null || id == null || !t.contains("{id}")) {
      return null;
    }
    return t.replace("{id}", id);
  }

  public static String formatDetails(ReplaySummary replay) {
    StringBuilder out = new StringBuilder();
    out.append("Replay ").append(orUnknown(replay.getId(), "unknown"));
    String server = trimToNull(replay.getServerName());
    if (server != null) {
      out.append('\n').append("Server: ").append(server);
    }
    String category = trimToNull(replay.getCategory());
    if (category != null) {
      out.append('\n').append("Category: ").append(category);
    }
    String startedAt = trimToNull(replay.getStartedAt());
    if (startedAt != null) {
      out.append('\n').append("Started: ").append(startedAt);
    }
    String duration = formatDuration(replay.getDurationMs());
    if (duration != null) {
      out.append('\n').append("Length: ").append(duration);
    }
    String quality = trimToNull(replay.getQuality());
    if (quality != null) {
      out.append('\n').append("Quality: ").append(quality);
    }
    // This closing line is always added, so the details are never just the id line.
    out.append('\n').append("Click to open");
    return out.toString();
  }

  public static String formatSummary(ReplaySummary replay) {
    String id = trimToNull(replay.getId());
    String displayName = trimToNull(replay.getDisplayName());
    StringBuilder line = new StringBuilder();
    if (displayName != null) {
      line.append(displayName);
      // A named replay still shows its id in parentheses, or 'unknown' when the id is blank.
      line.append(" (").append(id != null ? id : "unknown").append(')');
    } else {
      line.append(id != null ? id : "unknown");
    }
    String server = trimToNull(replay.getServerName());
    if (server != null) {
      line.append(" @ ").append(server);
    }
    String category = trimToNull(replay.getCategory());
    if (category != null) {
      line.append(" [").append(category).append(']');
    }
    String startedAt = trimToNull(replay.getStartedAt());
    if (startedAt != null) {
      line.append(" - ").append(startedAt);
    }
    String duration = formatDuration(replay.getDurationMs());
    if (duration != null) {
      line.append(" (").append(duration).append(')');
    }
    return line.toString();
  }

  public static String formatDuration(Long millis) {
    // A missing or negative duration produces no text, and callers then omit the field.
    if (millis == null || millis < 0) {
      return null;
    }
    // Sub-second remainders are dropped, and a zero leading unit is skipped: 3723500 ms gives '1h
    // 2m 3s', 65000 gives '1m 5s', 3600000 gives '1h 0m 0s' and 999 gives '0s'.
    long totalSeconds = millis / 1000L;
    long hours = totalSeconds / 3600L;
    long minutes = (totalSeconds % 3600L) / 60L;
    long seconds = totalSeconds % 60L;
    StringBuilder out = new StringBuilder();
    if (hours > 0) {
      out.append(hours).append("h ");
    }
    if (hours > 0 || minutes > 0) {
      out.append(minutes).append("m ");
    }
    out.append(seconds).append('s');
    return out.toString();
  }

  private static String orUnknown(String value, String fallback) {
    String trimmed = trimToNull(value);
    // Falls back to the given default when the value is blank, and to 'unknown' when that is blank
    // too.
    return trimmed != null ? trimmed : trimToNull(fallback) != null ? trimToNull(fallback) : "unknown";
  }

  private static String trimToNull(String value) {
    if (value == null) {
      return null;
    }
    String trimmed = value.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }
}
