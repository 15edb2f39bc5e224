/*
 * Mirrors the main scoreboard into the recording by comparing it with the last polled state and
 * sending only additions, changes and removals to the ChunkSink. Each pollScoreboard call counts
 * one tick, and every INTERVAL-th call scans objectives with their scores, then teams. For each
 * kind, a map holds a string from the previous scan and a seen set collects the keys found in this
 * one. reportRemoved then emits and drops any remembered key that wasn't seen. One payload writer
 * and one key builder are reused, so each event is built and sent before the next.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

import uk.co.pridenia.replaycore.internal.legacy.EventPayloadWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;
import uk.co.pridenia.replaycore.internal.legacy.TextJoiner;

/**
 * Scoreboard recorder - polls the main scoreboard every 20 ticks and emits changes.
 *
 * <p>Event codes: 43 objective added, 44 objective changed, 45 objective removed,
 * 46 score set or removed, 47 team added, 48 team changed or removed.</p>
 */
final class ScoreboardRecorder {

    /** Scoreboard poll interval in server ticks. */
    static final int INTERVAL = 20;

    /**
     * Upper bound on members passed to TextJoiner.join for one team event.
     */
    private static final int MEMBER_LIMIT = 200;
    /**
     * Room held back from the writer's remaining capacity when working out the member text limit.
     */
    private static final int RESERVE = 40;
    /** Display, prefix and suffix text is truncated to 96 chars at record time. */
    private static final int MAX_TEXT_LENGTH = 96;

    private final ChunkSink sink;
    private final boolean excludeVanished;
    private final PlayerExemptions filter;

    /**
     * Maps an objective name to its display name and criteria joined with '|'; a different string
     * on a later poll means the objective changed.
     */
    private final Map<String, String> lastObjectives = new HashMap<>();
    /**
     * Keyed by objective name, NUL, entry; the value is the score as a decimal string.
     */
    private final Map<String, String> lastScores = new HashMap<>();
    private final Map<String, String> lastTeams = new HashMap<>();
    /**
     * Rebuilt on every scan and checked against the last-state maps to find removals.
     */
    private final Set<String> seenObjectives = new HashSet<>();
    private final Set<String> seenScores = new HashSet<>();
    private final Set<String> seenTeams = new HashSet<>();

    private final EventPayloadWriter buffer = new EventPayloadWriter(1024);
    private final StringBuilder keyBuilder = new StringBuilder(64);

    /**
     * Counts pollScoreboard calls and is reset to 0 when a scan runs.
     */
    private int tickCounter = 0;

    ScoreboardRecorder(ChunkSink sink) {
        this(sink, false, new PlayerExemptions());
    }

    /**
     * @param sink            persistence callback
     * @param excludeVanished whether to also consult {@link RecordingRules} when the filter misses
     * @param exemptionList   shared UUID filter
     */
    ScoreboardRecorder(ChunkSink sink, boolean excludeVanished, PlayerExemptions exemptionList) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        this.sink = sink;
        this.excludeVanished = excludeVanished;
        this.filter = exemptionList != null ? exemptionList : new PlayerExemptions();
    }

    /**
     * A player is exempt if listed in the filter. The vanish check applies only when excludeVanished
     * is set.
     */
    private boolean isExempt(Player player) {
        if (player == null) return false;
        if (filter.contains(player.getUniqueId())) return true;
        return excludeVanished && RecordingRules.isVanished(player);
    }

    /** Scan the main scoreboard and record changes. Rate-limited to every {@link #INTERVAL} ticks. */
    void pollScoreboard() {
        tickCounter++;
        // With INTERVAL 20, calls 1 to 19 return here and call 20 scans.
        if (tickCounter < INTERVAL) return;
        tickCounter = 0;

        final Scoreboard sb = Bukkit.getScoreboardManager() != null
                ? Bukkit.getScoreboardManager().getMainScoreboard()
                : null;
        // A null manager or scoreboard skips this scan; tickCounter is already 0, so the next try
        // comes INTERVAL calls later.
        if (sb == null) return;

        scanObjectives(sb);
        scanTeams(sb);
    }

    private void scanObjectives(Scoreboard sb) {
        seenObjectives.clear();
        seenScores.clear();

        for (Objective obj : sb.getObjectives()) {
            final String id = obj.getName();
            seenObjectives.add(id);

            final String meta = obj.getDisplayName() + "|" + obj.getCriteria();
            final String prev = lastObjectives.get(id);
            // 43 for an unknown name, 44 when the stored display|criteria string differs, -1 when
            // nothing changed.
            final int code = (prev == null) ? 43 : (!prev.equals(meta) ? 44 : -1);
            if (code != -1) {
                buffer.reset()
                        .putString("objective", id)
                        .putTruncated("display", obj.getDisplayName(), MAX_TEXT_LENGTH)
                        .putString("criteria", obj.getCriteria());
                send(code, buffer);
            }
            lastObjectives.put(id, meta);

            // Every entry on the board is tried against every objective, and entries with no score
            // set for this objective are skipped.
            for (String entry : sb.getEntries()) {
                final Score score;
                try {
                    score = obj.getScore(entry);
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                if (!score.isScoreSet()) continue;

                keyBuilder.setLength(0);
                // The NUL separator keeps keys distinct: objective a with entry bc and objective
                // ab with entry c would both read abc without it.
                keyBuilder.append(id).append('\0').append(entry);
                final String key = keyBuilder.toString();
                final String value = Integer.toString(score.getScore());

                seenScores.add(key);

                // put returns the old value, so both a first sighting (old is null) and a changed
                // score send event 46.
                final String old = lastScores.put(key, value);
                if (!value.equals(old)) {
                    send(46, buffer.reset()
                            .putString("objective", id)
                            .putString("entry", entry)
                            .putInt("score", score.getScore()));
                }
            }
        }

        // Objectives go first, so a removed objective's event 45 comes before the 46 removals of
        // its scores.
        reportRemoved(lastObjectives, seenObjectives, 45, "objective");
        reportRemoved(lastScores, seenScores, 46, "score_removed");
    }

    private void scanTeams(Scoreboard sb) {
        seenTeams.clear();

        for (Team t : sb.getTeams()) {
            final String id = t.getName();
            seenTeams.add(id);

            // Exempt players are dropped before meta is built, so a player becoming exempt or not
            // changes the team string and sends event 48.
            final Set<String> visible = filterHidden(t.getEntries());
            final String nametag = getNameTagName(t);
            final String meta = t.getDisplayName() + "|" + t.getPrefix() + "|" + t.getSuffix()
                    + "|" + t.allowFriendlyFire() + "|" + t.canSeeFriendlyInvisibles()
                    + "|" + nametag + "|" + visible.toString();
            final String prev = lastTeams.get(id);
            // Same scheme as objectives: 47 for a new team, 48 for changed metadata or members.
            final int code = (prev == null) ? 47 : (!prev.equals(meta) ? 48 : -1);

            if (code != -1) {
                buffer.reset().putString("team", id)
                        .putTruncated("display", t.getDisplayName(), MAX_TEXT_LENGTH)
                        .putTruncated("prefix", t.getPrefix(), MAX_TEXT_LENGTH)
                        .putTruncated("suffix", t.getSuffix(), MAX_TEXT_LENGTH)
                        .putInt("entries", visible.size());

                if (!nametag.isEmpty()) {
                    buffer.putString("nv", nametag);
                }

                // The member text gets the capacity left by the earlier fields minus RESERVE; for
                // example, capacity 1024 with 300 used allows 684.
                final int maxLen = buffer.getCapacity() - buffer.getLength() - RESERVE;
                final TextJoiner.JoinResult jr = TextJoiner.join(visible, maxLen, MEMBER_LIMIT);
                buffer.putString("members", jr.text);
                // The flag is added only when TextJoiner cut the list, by length or by
                // MEMBER_LIMIT.
                if (jr.truncated) {
                    buffer.putBoolean("members_truncated", true);
                }
                send(code, buffer);
            }
            lastTeams.put(id, meta);
        }

        // Removed teams also use 48 and are told apart from changes by the team_removed key.
        reportRemoved(lastTeams, seenTeams, 48, "team_removed");
    }

    /** Filter exempt player names from the team entry set. */
    private Set<String> filterHidden(Set<String> entries) {
        if (entries == null || entries.isEmpty()) {
            // An empty set is returned as is, and null becomes a new empty set so callers can use
            // size and toString.
            return entries == null ? new LinkedHashSet<>() : entries;
        }
        LinkedHashSet<String> copy = null;
        for (String e : entries) {
            // Only online players found by exact name can be exempt; all other entries are kept.
            final Player p = (e == null) ? null : Bukkit.getPlayerExact(e);
            if (p != null && isExempt(p)) {
                // The copy is made on the first exempt match, so the team's own set is returned
                // untouched when nobody is exempt.
                if (copy == null) copy = new LinkedHashSet<>(entries);
                copy.remove(e);
            }
        }
        return copy == null ? entries : copy;
    }

    private static String getNameTagName(Team t) {
        try {
            final NameTagVisibility v = t.getNameTagVisibility();
            // An empty string when visibility can't be read, which also keeps nv out of the
            // payload.
            return v == null ? "" : v.name();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private void reportRemoved(Map<String, String> state,
                               Set<String> seen,
                               int code,
                               String keyName) {
        // Removing through the iterator drops entries safely while walking the map.
        final Iterator<String> it = state.keySet().iterator();
        while (it.hasNext()) {
            final String k = it.next();
            if (!seen.contains(k)) {
                it.remove();
                send(code, buffer.reset().putString(keyName, k));
            }
        }
    }

    private void send(int code, EventPayloadWriter w) {
        // Passes the writer's buffer with its current length, so the sink gets only what was
        // written since the last reset.
        sink.accept(code, -1, w.getBuffer(), w.getLength());
    }
}
