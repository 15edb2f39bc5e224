/*
 * Samples the main scoreboard's sidebar at intervals and sends it as one payload only when its
 * content has changed. tick counts calls, and every SEND_INTERVAL_TICKS-th call reads the sidebar
 * objective. collectEntries fills fixed arrays with up to MAX_LINES entries, kept in display order
 * by insertion sort. A fingerprint of title and lines then decides whether sendPacket writes them
 * to the sink. The arrays and lineCount are reused, and each sendScoreboard call refills them.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

import uk.co.pridenia.replaycore.internal.legacy.ChangeDetectingBuffer;
import uk.co.pridenia.replaycore.internal.legacy.EventPayloadWriter;

final class ScoreboardSnapshot {
    static final int SEND_INTERVAL_TICKS = 10;
    static final int MAX_LINES = 15;
    static final int MAX_TEXT_LENGTH = 96;

    private final ChunkSink sink;
    private final ChangeDetectingBuffer scratch = new ChangeDetectingBuffer(512);
    private final EventPayloadWriter buffer = new EventPayloadWriter(8192);
    private final StringBuilder labelBuilder = new StringBuilder(4);
    /**
     * Parallel arrays indexed by line: slot i of each array describes the same entry, sorted
     * best-first.
     */
    private final String[] entryNames = new String[MAX_LINES];
    private final String[] entryPrefixes = new String[MAX_LINES];
    private final String[] entrySuffixes = new String[MAX_LINES];
    private final int[] entryScores = new int[MAX_LINES];
    private int lineCount;
    private int tickCounter;

    ScoreboardSnapshot(ChunkSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        this.sink = sink;
    }

    void tick() {
        // With an interval of 10, the first sample comes on the tenth call and then on every tenth
        // call after that.
        if (++tickCounter < SEND_INTERVAL_TICKS) {
            return;
        }
        tickCounter = 0;

        Scoreboard scoreboard = Bukkit.getScoreboardManager() != null
                ? Bukkit.getScoreboardManager().getMainScoreboard() : null;
        sendScoreboard(scoreboard);
    }

    void sendScoreboard(Scoreboard scoreboard) {
        // A null scoreboard or a missing sidebar objective still goes through the fingerprint. So
        // when a sidebar disappears, one payload with an empty title and zero lines is sent.
        Objective objective = scoreboard != null ? scoreboard.getObjective(DisplaySlot.SIDEBAR) : null;
        String title = "";
        lineCount = 0;

        if (objective != null) {
            title = nullToEmpty(objective.getDisplayName());
            collectEntries(scoreboard, objective);
        }

        // build a fingerprint of the sidebar so unchanged sidebars are not sent again
        StringBuilder builder = scratch.resetBuilder();
        appendTruncated(builder, title);
        // The separator characters keep title, lines and scores apart, so different splits of the
        // same text give different fingerprints.
        builder.append('\0');
        for (int index = 0; index < lineCount; index++) {
            appendTruncated(builder, entryPrefixes[index]);
            appendTruncated(builder, entryNames[index]);
            appendTruncated(builder, entrySuffixes[index]);
            builder.append('\1').append(entryScores[index]).append('\2');
        }
        if (!scratch.hasChanged()) {
            return;
        }
        sendPacket(title);
    }

    private void collectEntries(Scoreboard scoreboard, Objective objective) {
        Set<String> entries = scoreboard.getEntries();
        for (String entry : entries) {
            Score score;
            try {
                score = objective.getScore(entry);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            if (!score.isScoreSet()) {
                continue;
            }
            Team team = scoreboard.getEntryTeam(entry);
            insertEntry(entry, team != null ? nullToEmpty(team.getPrefix()) : "",
                    team != null ? nullToEmpty(team.getSuffix()) : "", score.getScore());
        }
    }

    private void insertEntry(String entry, String prefix, String suffix, int score) {
        // Entries starting with '#' never become lines.
        if (entry == null || entry.startsWith("#")) {
            return;
        }
        // When the table is full, a new entry is dropped unless it outranks the current last line,
        // which it then pushes out.
        if (lineCount == MAX_LINES && !ranksBefore(entry, score,
                entryNames[MAX_LINES - 1], entryScores[MAX_LINES - 1])) {
            return;
        }
        if (lineCount < MAX_LINES) {
            lineCount++;
        }
        int index = lineCount - 1;
        // Shifts lower-ranked lines down one slot until the new entry's place is found. For
        // example, scores 9, 5, 3 plus a new 7 end as 9, 7, 5, 3.
        while (index > 0 && ranksBefore(entry, score, entryNames[index - 1], entryScores[index - 1])) {
            entryNames[index] = entryNames[index - 1];
            entryPrefixes[index] = entryPrefixes[index - 1];
            entrySuffixes[index] = entrySuffixes[index - 1];
            entryScores[index] = entryScores[index - 1];
            index--;
        }
        entryNames[index] = entry;
        entryPrefixes[index] = prefix;
        entrySuffixes[index] = suffix;
        entryScores[index] = score;
    }

    /**
     * Higher scores come first. Ties are ordered case-insensitively, then case-sensitively, so "a"
     * comes before "B" and "A" before "a".
     */
    private static boolean ranksBefore(String entry, int score, String candidate, int candidateScore) {
        if (score != candidateScore) {
            return score > candidateScore;
        }

        int ignoreCase = entry.compareToIgnoreCase(candidate);
        return ignoreCase != 0 ? ignoreCase < 0 : entry.compareTo(candidate) < 0;
    }

    private void sendPacket(String title) {
        buffer.reset().putTruncated("title", title, MAX_TEXT_LENGTH).putInt("n", lineCount);
        for (int i = 0; i < lineCount; i++) {
            labelBuilder.setLength(0);
            labelBuilder.append('l').append(i);
            // Each line is written as prefix + name + suffix under the keys l0, l1 and so on, with
            // its score under s0, s1 and so on.
            buffer.putTruncated(labelBuilder.toString(),
                    entryPrefixes[i] + entryNames[i] + entrySuffixes[i], MAX_TEXT_LENGTH);
            labelBuilder.setLength(0);
            labelBuilder.append('s').append(i);
            buffer.putInt(labelBuilder.toString(), entryScores[i]);
        }
        sink.accept(65, -1, buffer.getBuffer(), buffer.getLength());
    }

    private static void appendTruncated(StringBuilder builder, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        // Each part is cut to MAX_TEXT_LENGTH, so differences past its first 96 characters do not
        // count as a change.
        int length = Math.min(value.length(), MAX_TEXT_LENGTH);
        builder.append(value, 0, length);
    }

    private static String nullToEmpty(String value) {
        return value != null ? value : "";
    }

}
