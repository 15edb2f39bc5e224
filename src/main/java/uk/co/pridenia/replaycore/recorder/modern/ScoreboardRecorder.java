package uk.co.pridenia.replaycore.recorder.modern;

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

import uk.co.pridenia.replaycore.internal.modern.CappedJoiner;
import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

/**
 * Diff-based recorder for the main scoreboard. Detect-on-change:
 * objectives (display values), teams (display properties + membership), and
 * scores are tracked; only events for actual changes are emitted.
 *
 * <p>Team membership is recorded byte-capped: overflow sets a
 * {@code members_truncated} flag on the event.
 */
final class ScoreboardRecorder {

    /** The main scoreboard is scanned every 20 ticks, not every tick. */
    static final int SCAN_INTERVAL_TICKS = 20;

    private static final int MAX_MEMBER_BYTES = 200;
    /** Bytes kept free in the writer after the members field. */
    private static final int FOOTER_RESERVE = 40;
    private static final int MAX_DISPLAY_LENGTH = 96;

    private final RecordSink sink;
    private final boolean checkPlayers;
    private final PlayerExemptions exemptions;
    private final Map<String, String> lastObjectiveDisplays = new HashMap<String, String>();
    private final Map<String, String> lastScores = new HashMap<String, String>();
    private final Map<String, String> lastTeams = new HashMap<String, String>();
    private final Set<String> objectiveNames = new HashSet<String>();
    private final Set<String> scoreKeys = new HashSet<String>();
    private final Set<String> teamNames = new HashSet<String>();
    private final LegacyEventWriter builder = new LegacyEventWriter(1024);
    private final StringBuilder keyBuffer = new StringBuilder(64);

    private int tickCounter;

    ScoreboardRecorder(RecordSink sink) {
        this(sink, false, new PlayerExemptions());
    }

    ScoreboardRecorder(RecordSink sink, boolean checkPlayers, PlayerExemptions exemptions) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        this.sink = sink;
        this.checkPlayers = checkPlayers;
        this.exemptions = exemptions == null ? new PlayerExemptions() : exemptions;
    }

    private boolean isExempt(Player player) {
        if (player == null) return false;
        if (exemptions.isExempt(player.getUniqueId())) return true;
        return checkPlayers && RecordingFilters.isVanished(player);
    }

    void tick() {
        if (!sink.isRecordingActive()) return;
        if (++tickCounter < SCAN_INTERVAL_TICKS) return;
        tickCounter = 0;
        scan();
    }

    private void scan() {
        Scoreboard board = Bukkit.getScoreboardManager() != null
                ? Bukkit.getScoreboardManager().getMainScoreboard() : null;
        if (board == null) return;

        scanObjectives(board);
        scanTeams(board);
    }

    private void scanObjectives(Scoreboard board) {
        objectiveNames.clear();
        scoreKeys.clear();
        for (Objective objective : board.getObjectives()) {
            String name = objective.getName();
            objectiveNames.add(name);
            String display = objective.getDisplayName() + "|" + objective.getCriteria();
            String prev = lastObjectiveDisplays.get(name);
            int kind = prev == null ? 43
                    : !prev.equals(display) ? 44 : -1;
            if (kind != -1) {
                emit(kind, builder.reset()
                        .putString("objective", name)
                        .putTruncated("display", objective.getDisplayName(), MAX_DISPLAY_LENGTH)
                        .putString("criteria", objective.getCriteria()));
            }
            lastObjectiveDisplays.put(name, display);

            for (String entry : board.getEntries()) {
                Score score;
                try {
                    score = objective.getScore(entry);
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                if (!score.isScoreSet()) continue;
                keyBuffer.setLength(0);
                keyBuffer.append(name).append('\u0000').append(entry);
                String key = keyBuffer.toString();
                String value = Integer.toString(score.getScore());
                scoreKeys.add(key);
                if (!value.equals(lastScores.put(key, value))) {
                    emit(46, builder.reset()
                            .putString("objective", name)
                            .putString("entry", entry)
                            .putInt("score", score.getScore()));
                }
            }
        }
        reportRemovals(lastObjectiveDisplays, objectiveNames, 45,
                "objective");
        reportRemovals(lastScores, scoreKeys, 46, "score_removed");
    }

    private void scanTeams(Scoreboard board) {
        teamNames.clear();
        for (Team team : board.getTeams()) {
            String name = team.getName();
            teamNames.add(name);
            Set<String> members = filterExempt(team.getEntries());
            String friendly = nameTagValue(team);
            String options = team.getDisplayName() + "|" + team.getPrefix() + "|" + team.getSuffix()
                    + "|" + team.allowFriendlyFire() + "|" + team.canSeeFriendlyInvisibles() + "|"
                    + friendly + "|" + members;
            String prev = lastTeams.get(name);
            int kind = prev == null ? 47
                    : !prev.equals(options) ? 48 : -1;
            if (kind != -1) {
                builder.reset()
                        .putString("team", name)
                        .putTruncated("display", team.getDisplayName(), MAX_DISPLAY_LENGTH)
                        .putTruncated("prefix", team.getPrefix(), MAX_DISPLAY_LENGTH)
                        .putTruncated("suffix", team.getSuffix(), MAX_DISPLAY_LENGTH)
                        .putInt("entries", members.size());
                if (!friendly.isEmpty()) {
                    builder.putString("nv", friendly);
                }
                int budget = builder.getCapacity() - builder.getPosition() - FOOTER_RESERVE;
                CappedJoiner.Joined joined = CappedJoiner.join(members, budget, MAX_MEMBER_BYTES);
                builder.putString("members", joined.text);
                if (joined.truncated) {
                    builder.putBoolean("members_truncated", true);
                }
                emit(kind, builder);
            }
            lastTeams.put(name, options);
        }
        reportRemovals(lastTeams, teamNames, 48, "team_removed");
    }

    /** Removes exempt players from team membership. */
    private Set<String> filterExempt(Set<String> entries) {
        if (entries == null || entries.isEmpty()) return entries == null
                ? new LinkedHashSet<String>() : entries;
        if (!checkPlayers && !exemptions.hasExemptions()) return entries;
        LinkedHashSet<String> filtered = null;
        for (String entry : entries) {
            Player player = entry == null ? null : Bukkit.getPlayerExact(entry);
            if (player == null || !isExempt(player)) continue;
            if (filtered == null) {
                filtered = new LinkedHashSet<String>(entries);
            }
            filtered.remove(entry);
        }
        return filtered == null ? entries : filtered;
    }

    private static String nameTagValue(Team team) {
        try {
            NameTagVisibility visibility = team.getNameTagVisibility();
            return visibility == null ? "" : visibility.name();
        } catch (Throwable ignored) {
            // Nametag visibility is not available on this API surface.
            return "";
        }
    }

    private void reportRemovals(Map<String, String> known, Set<String> current, int eventKind,
                                String field) {
        Iterator<String> iterator = known.keySet().iterator();
        while (iterator.hasNext()) {
            String name = iterator.next();
            if (current.contains(name)) continue;
            iterator.remove();
            emit(eventKind, builder.reset().putString(field, name));
        }
    }

    private void emit(int kind, LegacyEventWriter w) {
        sink.writeFrame(kind, -1, w.getBuffer(), w.getPosition());
    }
}
