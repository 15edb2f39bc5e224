package uk.co.pridenia.replaycore.recorder.modern;

import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

import uk.co.pridenia.replaycore.internal.modern.ChangeTrackingBuffer;
import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;

/**
 * Emits type {@code 65} events summarising the current sidebar objective.
 * The sidebar is sampled once every {@value #SAMPLE_INTERVAL_TICKS} ticks
 * and a serialised fingerprint of the result is compared against the
 * prior sample. Emission happens only when the fingerprint differs.
 *
 * <p>All reusable state (fingerprint buffer, event writer, key builder and
 * the parallel per-line arrays) is allocated once at construction. Lines
 * are kept in sorted order by insertion sort, capped at
 * {@value #MAX_LINES} entries.
 */
final class ScoreboardSidebarCapture {

    /** 0.5 s @ 20 TPS. */
    static final int SAMPLE_INTERVAL_TICKS = 10;

    /** Maximum number of sidebar lines emitted per sample. */
    static final int MAX_LINES = 15;

    /** Maximum length of each text field. */
    static final int MAX_TEXT_LENGTH = 96;

    private final RecordSink sink;
    private final Supplier<Scoreboard> scoreboardSupplier;

    private final ChangeTrackingBuffer buffer = new ChangeTrackingBuffer(512);
    private final LegacyEventWriter encoder = new LegacyEventWriter(8 * 1024);

    private final StringBuilder titleBuilder = new StringBuilder(4);
    private final String[] entryNames = new String[MAX_LINES];
    private final String[] entryPrefixes = new String[MAX_LINES];
    private final String[] entrySuffixes = new String[MAX_LINES];
    private final int[] entryScores = new int[MAX_LINES];
    private int entryCount;

    private int tickCounter = 0;

    /**
     * Creates a sidebar capture writing to {@code sink} and reading the
     * main scoreboard live from {@link Bukkit#getScoreboardManager()}
     * each sample.
     */
    ScoreboardSidebarCapture(final RecordSink sink) {
        this(sink, () -> Bukkit.getScoreboardManager() != null
                ? Bukkit.getScoreboardManager().getMainScoreboard()
                : null);
    }

    /**
     * The supplier resolves the scoreboard to capture each sample.
     */
    ScoreboardSidebarCapture(final RecordSink sink,
                             final Supplier<Scoreboard> scoreboardSupplier) {
        if (sink == null) throw new IllegalArgumentException("sink must not be null");
        if (scoreboardSupplier == null) throw new IllegalArgumentException("scoreboard must not be null");
        this.sink = sink;
        this.scoreboardSupplier = scoreboardSupplier;
    }

    /** Called once per tick. */
    void onTick() {
        if (!sink.isRecordingActive()) return;
        if (++tickCounter < SAMPLE_INTERVAL_TICKS) return;
        tickCounter = 0;
        refreshSidebar();
    }

    private void refreshSidebar() {
        final Scoreboard scoreboard = scoreboardSupplier.get();
        final Objective objective = scoreboard != null ? scoreboard.getObjective(DisplaySlot.SIDEBAR) : null;

        final String displayName;
        entryCount = 0;
        if (objective == null) {
            displayName = "";
        } else {
            displayName = orEmpty(objective.getDisplayName());
            collectEntries(scoreboard, objective);
        }

        // Build the fingerprint; commitChange() reports whether it
        // differs from the previous one.
        final StringBuilder key = buffer.begin();
        appendClamped(key, displayName);
        key.append('\u0000');
        for (int i = 0; i < entryCount; i++) {
            appendClamped(key, entryPrefixes[i]);
            appendClamped(key, entryNames[i]);
            appendClamped(key, entrySuffixes[i]);
            key.append('\u0001').append(entryScores[i]).append('\u0002');
        }

        if (!buffer.commitChange()) {
            // Unchanged from the prior emit — skip the frame entirely.
            return;
        }

        sendSidebarPacket(displayName);
    }

    private void collectEntries(final Scoreboard scoreboard, final Objective objective) {
        for (final String key : scoreboard.getEntries()) {
            final Score score;
            try {
                score = objective.getScore(key);
            } catch (final IllegalArgumentException ignored) {
                continue;
            }
            if (!score.isScoreSet()) {
                continue;
            }
            final Team team = scoreboard.getEntryTeam(key);
            final String prefix = team != null ? orEmpty(team.getPrefix()) : "";
            final String suffix = team != null ? orEmpty(team.getSuffix()) : "";
            final int value = score.getScore();
            insertEntry(key, prefix, suffix, value);
        }
    }

    /**
     * Insertion sort into the parallel arrays. Compares on score first
     * (descending), with the entry name as a tie breaker so the
     * fingerprint stays deterministic across samples.
     */
    private void insertEntry(final String key,
                             final String prefix,
                             final String suffix,
                             final int value) {
        if (key == null || key.startsWith("#")) {
            // Entries prefixed with '#' are skipped.
            return;
        }

        // No room for lower-ranked entries — let the higher ones win.
        if (entryCount == MAX_LINES && !isSortedBefore(key, value, entryNames[MAX_LINES - 1], entryScores[MAX_LINES - 1])) {
            return;
        }
        if (entryCount < MAX_LINES) {
            entryCount++;
        }

        // Walk backwards through the array as long as the previous entry
        // should sort *after* this one, shifting them up one slot per
        // iteration and finding the entry's intended position.
        int idx = entryCount - 1;
        while (idx > 0 && isSortedBefore(key, value,
                entryNames[idx - 1], entryScores[idx - 1])) {
            entryNames[idx] = entryNames[idx - 1];
            entryPrefixes[idx] = entryPrefixes[idx - 1];
            entrySuffixes[idx] = entrySuffixes[idx - 1];
            entryScores[idx] = entryScores[idx - 1];
            idx--;
        }

        entryNames[idx] = key;
        entryPrefixes[idx] = prefix;
        entrySuffixes[idx] = suffix;
        entryScores[idx] = value;
    }

    /**
     * "Should this entry sort before the existing one?" — true when this
     * entry's score is higher, OR the scores tie and the line key sorts
     * first alphabetically (case-insensitive, then case-sensitive).
     */
    private static boolean isSortedBefore(final String key,
                                          final int value,
                                          final String existingKey,
                                          final int existingValue) {
        if (value != existingValue) return value > existingValue;
        final int cmp = key.compareToIgnoreCase(existingKey);
        return cmp != 0 ? cmp < 0 : key.compareTo(existingKey) < 0;
    }

    private void sendSidebarPacket(final String displayName) {
        encoder.reset()
                .putTruncated("title", displayName, MAX_TEXT_LENGTH)
                .putInt("n", entryCount);
        for (int i = 0; i < entryCount; i++) {
            titleBuilder.setLength(0);
            titleBuilder.append('l').append(i);
            encoder.putTruncated(titleBuilder.toString(),
                    entryPrefixes[i] + entryNames[i] + entrySuffixes[i],
                    MAX_TEXT_LENGTH);
            titleBuilder.setLength(0);
            titleBuilder.append('s').append(i);
            encoder.putInt(titleBuilder.toString(), entryScores[i]);
        }
        sink.writeFrame(
                65,
                -1,
                encoder.getBuffer(),
                encoder.getPosition());
    }

    private static void appendClamped(final StringBuilder out, final String text) {
        if (text == null || text.isEmpty()) return;
        final int limit = Math.min(text.length(), MAX_TEXT_LENGTH);
        out.append(text, 0, limit);
    }

    private static String orEmpty(final String value) {
        return value != null ? value : "";
    }
}
