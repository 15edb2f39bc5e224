package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Renders a {@link ReplayBrowseResult} into chat lines and a clickable menu model: one line per
 * replay plus a paging hint when more pages are available.
 */
public final class ReplayFormatter {

    private ReplayFormatter() {
    }

    /**
     * Formats the chat-line listing for a username lookup.
     */
    public static List<String> formatListing(final String username, final int page, final ReplayBrowseResult result) {
        List<String> lines = new ArrayList<>();
        List<ReplaySummary> replays = result.results();
        // An empty result yields only the not-found line, with no header or paging hint, whatever
        // page was requested.
        if (replays.isEmpty()) {
            lines.add("No replays found for " + username + ".");
            return lines;
        }

        lines.add("Replays for " + username + " (page " + page + "):");
        for (ReplaySummary replay : replays) {
            lines.add(summarizeReplay(replay));
        }

        if (!result.isLastPage()) {
            // The hint appears only while more pages exist and names page + 1. The username is
            // inserted exactly as passed in.
            lines.add("More results available - use /replaycore replays " + username + " " + (page + 1) + ".");
        }
        return lines;
    }

    /**
     * Builds the clickable menu model: a header, one entry per replay, and an optional paging entry.
     */
    public static ReplayMenu buildMenu(final String username, final int page, final ReplayBrowseResult result,
                                       final String replayUrlTemplate) {
        List<ReplaySummary> replays = result.results();
        if (replays.isEmpty()) {
            // For an empty result there are no entries and no paging title or command. The final
            // flag is true only on this path.
            return new ReplayMenu("No replays found for " + username + ".",
                    Collections.<ReplayMenu.ReplayMenuEntry>emptyList(), null, null, true);
        }

        List<ReplayMenu.ReplayMenuEntry> entries = new ArrayList<>();
        for (ReplaySummary replay : replays) {
            String id = trimToNull(replay.id());
            // A blank id leaves the entry with no open command and, through fillTemplate, no web
            // URL, while its label still shows "unknown".
            String openCommand = id == null ? null : "/watch " + id;
            String webUrl = fillTemplate(replayUrlTemplate, id);
            entries.add(new ReplayMenu.ReplayMenuEntry(id, summarizeReplay(replay), openCommand,
                    describeReplay(replay), webUrl));
        }

        String nextTitle = null;
        String nextCommand = null;
        if (!result.isLastPage()) {
            int nextPage = page + 1;
            nextTitle = "More results - click for page " + nextPage + ".";
            nextCommand = "/replaycore replays " + username + " " + nextPage;
        }

        return new ReplayMenu("Replays for " + username + " (page " + page + "):", entries, nextTitle, nextCommand, false);
    }

    /**
     * Substitutes the {@code {id}} placeholder in the playback URL template, or returns {@code null}
     * when the template or the id is absent, or the template has no placeholder.
     */
    public static String fillTemplate(final String urlTemplate, final String replayId) {
        String template = trimToNull(urlTemplate);
        String id = trimToNull(replayId);
        // Both inputs are trimmed first. Every occurrence of {id} is replaced, so template
        // "a/{id}/b/{id}" with id "x7" gives "a/x7/b/x7".
        if (template == null || id == null || !template.contains("{id}")) {
            return null;
        }
        return template.replace("{id}", id);
    }

    /**
     * Builds the multi-line hover tooltip for a replay.
     */
    public static String describeReplay(final ReplaySummary replay) {
        StringBuilder text = new StringBuilder();
        text.append("Replay ").append(valueOrUnknown(replay.id(), "unknown"));
        String server = trimToNull(replay.serverName());
        if (server != null) {
            text.append('\n').append("Server: ").append(server);
        }
        String integration = trimToNull(replay.integration());
        if (integration != null) {
            text.append('\n').append("Category: ").append(integration);
        }
        String startedAt = trimToNull(replay.startedAt());
        if (startedAt != null) {
            text.append('\n').append("Started: ").append(startedAt);
        }
        String duration = formatDuration(replay.durationMs());
        if (duration != null) {
            text.append('\n').append("Length: ").append(duration);
        }
        String quality = trimToNull(replay.quality());
        if (quality != null) {
            text.append('\n').append("Quality: ").append(quality);
        }
        // The tooltip always ends with this line, even when every optional field is absent.
        text.append('\n').append("Click to open");
        return text.toString();
    }

    /**
     * One compact listing line for a replay: display name and id, server, integration/category,
     * timestamp and duration, leaving out fields that are absent.
     */
    public static String summarizeReplay(final ReplaySummary replay) {
        String id = trimToNull(replay.id());
        String displayName = trimToNull(replay.displayName());

        StringBuilder line = new StringBuilder();
        if (displayName != null) {
            line.append(displayName);
            line.append(" (").append(id != null ? id : "unknown").append(')');
        } else {
            line.append(id != null ? id : "unknown");
        }

        String server = trimToNull(replay.serverName());
        if (server != null) {
            line.append(" @ ").append(server);
        }

        String integration = trimToNull(replay.integration());
        if (integration != null) {
            line.append(" [").append(integration).append(']');
        }

        String startedAt = trimToNull(replay.startedAt());
        if (startedAt != null) {
            line.append(" - ").append(startedAt);
        }

        String duration = formatDuration(replay.durationMs());
        if (duration != null) {
            line.append(" (").append(duration).append(')');
        }

        return line.toString();
    }

    /**
     * Formats a millisecond duration as a compact "1h 2m 34s" / "5m 3s" / "42s" string, or
     * {@code null} when the duration is absent or negative.
     */
    public static String formatDuration(final Long durationMs) {
        if (durationMs == null || durationMs < 0L) {
            return null;
        }
        // Milliseconds are truncated, not rounded. 3,754,999 ms gives 3754 s, which is "1h 2m
        // 34s", and 999 ms gives "0s".
        long totalSeconds = durationMs / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;

        StringBuilder out = new StringBuilder();
        if (hours > 0L) {
            out.append(hours).append("h ");
        }
        // Minutes are printed whenever hours are, so exactly one hour reads "1h 0m 0s". Seconds
        // are always printed.
        if (hours > 0L || minutes > 0L) {
            out.append(minutes).append("m ");
        }
        out.append(seconds).append('s');
        return out.toString();
    }

    private static String valueOrUnknown(final String value, final String fallback) {
        String normalized = trimToNull(value);
        if (normalized != null) {
            return normalized;
        }
        // A blank fallback falls back again to "unknown".
        String fallbackNormalized = trimToNull(fallback);
        return fallbackNormalized == null ? "unknown" : fallbackNormalized;
    }

    /**
     * Null, empty and whitespace-only values all count as absent, so every optional field is
     * dropped the same way.
     */
    private static String trimToNull(final String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
