/*
 * Records what each player's sidebar shows and sends the resolved sidebar to the sink during
 * recording. Callers queue scoreboard operations through enqueue, untrack and capturePlayer, which
 * touch only a lock-free queue, an atomic counter and two concurrent mark sets. flush (also
 * reached through tick) drains the queue into per-recipient ScoreboardState models held in a plain
 * HashMap. It emits only recipients whose visible sidebar changed, or every one on the first
 * active drain. invoke emits every tracked sidebar, changed or not, and emit rebuilds the ranked
 * lines before writing one payload per recipient.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

import uk.co.pridenia.replaycore.internal.legacy.EventPayloadWriter;
import uk.co.pridenia.replaycore.internal.legacy.IntCallback;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

/**
 * Keeps a per-recipient scoreboard model built from queued scoreboard ops and
 * emits the resolved sidebar (title and up to 15 ranked lines) to the sink.
 */
final class ScoreboardPacketCapture implements IntCallback {
    /**
     * Cap on queued ops, checked against queuedCount. An op that would exceed it is dropped and
     * its recipient is marked overflowed.
     */
    static final int MAX_QUEUED_OPS = 4096;
    static final int MAX_TRACKED_SCOREBOARDS = 4096;
    static final int MAX_LINES = 15;
    /**
     * Team colour markers: UNSET means keep the current colour, and NONE means the team has no
     * colour.
     */
    static final int UNSET = -2;
    static final int NONE = -1;
    static final int MAX_TITLE_LENGTH = 96;

    /**
     * Op type codes. For objective ops, name is the objective and entry carries the display title;
     * for team ops, name is the team.
     */
    static final int OP_OBJECTIVE_CREATE = 0;
    static final int OP_OBJECTIVE_UPDATE = 1;
    static final int OP_OBJECTIVE_REMOVE = 2;
    static final int OP_DISPLAY_SLOT = 3;
    static final int OP_SCORE_SET = 4;
    static final int OP_SCORE_REMOVE = 5;
    static final int OP_TEAM_CREATE = 6;
    static final int OP_TEAM_UPDATE = 7;
    static final int OP_TEAM_ADD_ENTRY = 8;
    static final int OP_TEAM_REMOVE_ENTRY = 9;
    static final int OP_TEAM_REMOVE = 10;

    /**
     * PLAYER_JOIN carries the player name in entry, and PLAYER_LEFT marks the recipient removed.
     * ENTRY_TEAM_SET moves an entry into its own synthetic team.
     */
    static final int OP_PLAYER_JOIN = 11;
    static final int OP_PLAYER_LEFT = 12;
    static final int OP_ENTRY_TEAM_SET = 13;
    // Drops the recipient's tracked state; accepted even for removed or overflowed recipients.
    static final int OP_PLAYER_RESET = 14;

    private final ChunkSink sink;
    private final boolean excludeVanished;
    private final PlayerExemptions exclusions;
    private final BooleanSupplier recordingActive;
    /**
     * queuedCount mirrors the queue length so the cap check is one atomic step: it is raised
     * before each offer and lowered on each poll.
     */
    private final ConcurrentLinkedQueue<ScoreboardOp> pendingOps = new ConcurrentLinkedQueue<>();
    private final AtomicInteger queuedCount = new AtomicInteger(0);
    /**
     * Concurrent sets, because enqueue and untrack write these marks while flush reads them.
     */
    private final Set<UUID> overflowedPlayers = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
    private final Set<UUID> removedPlayers = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
    /**
     * Not synchronised; only flush, invoke and the methods they call read or change it.
     */
    private final Map<UUID, ScoreboardState> states = new HashMap<UUID, ScoreboardState>();
    /**
     * Active state seen by the previous flush, used to detect the first active drain.
     */
    private boolean wasActive;
    /**
     * Reused by every emit, so each payload is written over the previous one.
     */
    private final EventPayloadWriter packetBuffer = new EventPayloadWriter(8 * 1024);
    /**
     * Reused to build the per-line keys such as l0 and s0.
     */
    private final StringBuilder keyBuilder = new StringBuilder(4);

    ScoreboardPacketCapture(
        ChunkSink sink,
        boolean excludeVanished,
        PlayerExemptions exclusions,
        BooleanSupplier recordingActive
    ) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (recordingActive == null) {
            throw new IllegalArgumentException("recordingActive must not be null");
        }
        this.sink = sink;
        this.excludeVanished = excludeVanished;
        // A null exemption list is replaced by an empty one, so isExempt never checks for null.
        this.exclusions = exclusions == null ? new PlayerExemptions() : exclusions;
        this.recordingActive = recordingActive;
    }

    /**
     * A null recipient is never exempt. The vanish check only runs when excludeVanished is set
     * and the player is online.
     */
    private boolean isExempt(UUID recipient) {
        if (recipient == null) return false;
        if (exclusions.isExempt(recipient)) return true;
        if (!excludeVanished) return false;
        // Bukkit returns null for offline players, so an offline recipient is not treated as
        // vanished.
        Player player = Bukkit.getPlayer(recipient);
        return player != null && RecordingRules.isVanished(player);
    }

    void enqueue(int type, UUID uuid, String name, String entry, String prefix, String suffix, int score) {
        // Ops for removed or overflowed recipients are ignored, except the reset op.
        if (uuid == null) return;
        // The removed mark is set before the cap check, so the recipient's later ops are refused
        // even if this op is dropped. When queued, the left op lets flush discard the state.
        if (type == OP_PLAYER_LEFT) {
            removedPlayers.add(uuid);
        } else if (type != OP_PLAYER_RESET
            && (removedPlayers.contains(uuid) || overflowedPlayers.contains(uuid))) {
            return;
        }
        // Increment-then-check keeps concurrent callers from passing the cap. For example, with
        // 4096 queued the next call reaches 4097, rolls back to 4096 and marks its recipient
        // overflowed until untrack.
        if (queuedCount.incrementAndGet() > MAX_QUEUED_OPS) {
            queuedCount.decrementAndGet();
            overflowedPlayers.add(uuid);
            ReplayLog.logErrorOnce(
                "LegacyScoreboardPacketCapture#overflow",
                new IllegalStateException("scoreboard op queue full")
            );
            return;
        }
        pendingOps.offer(new ScoreboardOp(type, uuid, name, entry, prefix, suffix, score));
    }

    /**
     * Clears the recipient's removed and overflow marks and queues a reset
     * that drops its tracked state when drained.
     */
    void untrack(UUID uuid) {
        if (uuid == null) return;
        // The marks are cleared before enqueue, so enqueue accepts the reset and the recipient's
        // later ops.
        removedPlayers.remove(uuid);
        overflowedPlayers.remove(uuid);
        enqueue(OP_PLAYER_RESET, uuid, null, null, null, null, 0);
    }

    int queueSize() {
        return queuedCount.get();
    }

    boolean isOverflowed(UUID uuid) {
        return overflowedPlayers.contains(uuid);
    }

    /**
     * Seeds a recipient's model from the live scoreboard: join, sidebar objective, sidebar slot,
     * every team with its entries, and each entry that has a score on the sidebar objective.
     */
    void capturePlayer(Player player) {
        if (player == null) return;
        try {
            UUID recipient = player.getUniqueId();
            enqueue(OP_PLAYER_JOIN, recipient, null, player.getName(), null, null, 0);
            Scoreboard scoreboard = player.getScoreboard();
            if (scoreboard == null) return;
            Objective sidebar = scoreboard.getObjective(DisplaySlot.SIDEBAR);
            if (sidebar == null) return;
            enqueue(OP_OBJECTIVE_CREATE, recipient, sidebar.getName(), sidebar.getDisplayName(), null, null, 0);
            // A score of 1 selects slot 1, the plain sidebar in ScoreboardState.
            enqueue(OP_DISPLAY_SLOT, recipient, sidebar.getName(), null, null, null, 1);
            for (Team team : scoreboard.getTeams()) {
                // UNSET keeps the team's tracked colour rather than resetting it.
                enqueue(OP_TEAM_CREATE, recipient, team.getName(), null, team.getPrefix(), team.getSuffix(), UNSET);
                for (String entry : team.getEntries()) {
                    enqueue(OP_TEAM_ADD_ENTRY, recipient, team.getName(), entry, null, null, 0);
                }
            }
            for (String entry : scoreboard.getEntries()) {
                Score score = sidebar.getScore(entry);
                if (score != null && score.isScoreSet()) {
                    enqueue(OP_SCORE_SET, recipient, sidebar.getName(), entry, null, null, score.getScore());
                }
            }
        } catch (Throwable throwable) {
            ReplayLog.logErrorOnce("LegacyScoreboardPacketCapture#bootstrap", throwable);
        }
    }

    /** Drains queued ops using the current recording state. */
    void tick() {
        // Passing the current state makes checkpointDue true exactly when recording is active.
        flush(recordingActive.getAsBoolean());
    }

    void flush(boolean checkpointDue) {
        // Emission needs both the caller's flag and live recording.
        boolean active = checkpointDue && recordingActive.getAsBoolean();
        boolean justStarted = active && !wasActive;
        wasActive = active;
        List<UUID> touched = null;
        Set<UUID> leftThisDrain = null;
        ScoreboardOp op;
        // Every queued op is applied even while inactive, so the model stays current and the first
        // active drain can emit it whole.
        while ((op = pendingOps.poll()) != null) {
            queuedCount.decrementAndGet();
            // A reset drops state whatever marks the recipient carries.
            if (op.type == OP_PLAYER_RESET) {
                states.remove(op.uuid);
                continue;
            }
            // For the rest of this drain, later ops for a departed recipient are skipped, even if
            // untrack has cleared its removed mark since.
            if (op.type == OP_PLAYER_LEFT) {
                states.remove(op.uuid);
                if (leftThisDrain == null) leftThisDrain = new HashSet<UUID>(4);
                leftThisDrain.add(op.uuid);
                continue;
            }
            if (removedPlayers.contains(op.uuid)) continue;
            if (overflowedPlayers.contains(op.uuid)) continue;
            if (leftThisDrain != null && leftThisDrain.contains(op.uuid)) continue;
            // apply returns the recipient only when its visible sidebar changed. The list is
            // deduplicated so each recipient is emitted at most once per drain.
            UUID touchedUuid = apply(op);
            if (touchedUuid != null) {
                if (touched == null) touched = new ArrayList<UUID>(4);
                if (!touched.contains(touchedUuid)) touched.add(touchedUuid);
            }
        }
        // Inactive drains end here: the model is updated but nothing is emitted.
        if (!active) return;
        if (justStarted) {
            // First active drain: emit every tracked sidebar, not only the changed ones.
            for (Map.Entry<UUID, ScoreboardState> entry : states.entrySet()) {
                if (removedPlayers.contains(entry.getKey())) continue;
                if (overflowedPlayers.contains(entry.getKey())) continue;
                if (isExempt(entry.getKey())) continue;
                if (entry.getValue().shouldEmit()) {
                    emit(entry.getKey(), entry.getValue());
                }
            }
            // The touched list is not needed here, because every eligible sidebar was already
            // emitted.
            return;
        }
        if (touched == null) return;
        for (int i = 0; i < touched.size(); i++) {
            UUID uuid = touched.get(i);
            if (leftThisDrain != null && leftThisDrain.contains(uuid)) continue;
            // Marked recipients lose their state here; exempt ones keep it but are not emitted.
            if (removedPlayers.contains(uuid)) {
                states.remove(uuid);
                continue;
            }
            if (overflowedPlayers.contains(uuid)) {
                states.remove(uuid);
                continue;
            }
            if (isExempt(uuid)) {
                continue;
            }
            ScoreboardState state = states.get(uuid);
            if (state != null && state.shouldEmit()) {
                emit(uuid, state);
            }
        }
    }

    @Override
    public void invoke(int artifactTick) {
        if (!recordingActive.getAsBoolean()) return;
        if (states.isEmpty()) return;
        for (Map.Entry<UUID, ScoreboardState> entry : states.entrySet()) {
            UUID uuid = entry.getKey();
            if (removedPlayers.contains(uuid)) continue;
            if (overflowedPlayers.contains(uuid)) continue;
            if (isExempt(uuid)) continue;
            if (entry.getValue().shouldEmit()) {
                emit(uuid, entry.getValue());
            }
        }
    }

    /**
     * Creates state lazily, at most MAX_TRACKED_SCOREBOARDS recipients. Ops for new recipients
     * beyond that are dropped with one log, while known recipients keep updating. Any exception is
     * logged once and counts as no change.
     */
    private UUID apply(ScoreboardOp op) {
        try {
            ScoreboardState state = states.get(op.uuid);
            if (state == null) {
                if (states.size() >= MAX_TRACKED_SCOREBOARDS) {
                    ReplayLog.logErrorOnce(
                        "LegacyScoreboardPacketCapture#recipientOverflow",
                        new IllegalStateException("too many tracked scoreboards")
                    );
                    return null;
                }
                state = new ScoreboardState();
                states.put(op.uuid, state);
            }
            boolean changed = state.apply(op);
            return changed ? op.uuid : null;
        } catch (Throwable throwable) {
            ReplayLog.logErrorOnce("LegacyScoreboardPacketCapture#apply", throwable);
            return null;
        }
    }

    /**
     * The payload holds pid, title, n, then l<i> text and s<i> score for each ranked line. For
     * example, with two lines the keys are pid, title, n, l0, s0, l1, s1.
     */
    private void emit(UUID uuid, ScoreboardState state) {
        try {
            // Recomputes the title and ranked lines from the model before writing.
            state.refresh();
            packetBuffer.reset()
                .putUuid("pid", uuid)
                .putTruncated("title", state.sidebarTitle, MAX_TITLE_LENGTH)
                .putInt("n", state.lineCount);
            for (int i = 0; i < state.lineCount; i++) {
                keyBuilder.setLength(0);
                keyBuilder.append('l').append(i);
                packetBuffer.putTruncated(keyBuilder.toString(), state.lineTexts[i], MAX_TITLE_LENGTH);
                keyBuilder.setLength(0);
                keyBuilder.append('s').append(i);
                packetBuffer.putInt(keyBuilder.toString(), state.lineScores[i]);
            }
            sink.accept(0x41, -1, packetBuffer.getBuffer(), packetBuffer.getLength());
        } catch (Throwable throwable) {
            ReplayLog.logErrorOnce("LegacyScoreboardPacketCapture#emit", throwable);
        }
    }

    private static final class ScoreboardState {
        /**
         * Maps objective to title, objective to entry to score, team name to team, and entry to
         * team name. teamByEntry is kept in step with each team's entries.
         */
        final Map<String, String> displayNames = new HashMap<String, String>();
        final Map<String, Map<String, Integer>> scoresByObjective =
            new HashMap<String, Map<String, Integer>>();
        final Map<String, TeamState> teams = new HashMap<String, TeamState>();
        final Map<String, String> teamByEntry = new HashMap<String, String>();
        /** Display slot to objective name: 1 is the sidebar, 3 + team colour a team sidebar. */
        final String[] slotNames = new String[19];
        /**
         * Holds the name from PLAYER_JOIN; resolveSlot looks up that entry's team to choose a
         * team-coloured slot.
         */
        String sidebarObjective = "";
        /** Set once a non-empty sidebar objective has been resolved; never cleared. */
        boolean sidebarDirty;
        String sidebarTitle = "";
        /**
         * Output of refresh, ranked best first; only the first lineCount slots are valid.
         */
        final String[] lineTexts = new String[MAX_LINES];
        final int[] lineScores = new int[MAX_LINES];
        int lineCount;
        /**
         * Raw entry names parallel to lineTexts, used to break score ties.
         */
        private final String[] lineKeys = new String[MAX_LINES];

        /**
         * Returns true when the op changed what the sidebar shows. The resolved objective is
         * compared before and after the op, so slot or team moves count even when the case leaves
         * changed false.
         */
        boolean apply(ScoreboardOp op) {
            String previousSlot = resolveSlot();
            boolean changed = false;
            switch (op.type) {
                case OP_OBJECTIVE_CREATE:
                case OP_OBJECTIVE_UPDATE: {
                    String title = orEmpty(op.entry);
                    String previous = displayNames.put(op.name, title);
                    // A title change matters only for the shown objective. The first create of it
                    // counts, since the previous title is null.
                    changed = op.name.equals(previousSlot) && !Objects.equals(previous, title);
                    break;
                }
                case OP_OBJECTIVE_REMOVE: {
                    boolean existed = displayNames.remove(op.name) != null;
                    existed |= scoresByObjective.remove(op.name) != null;
                    // The objective is cleared from every slot, so resolveSlot falls back to
                    // another slot or to empty.
                    for (int i = 0; i < slotNames.length; i++) {
                        if (op.name.equals(slotNames[i])) slotNames[i] = null;
                    }
                    changed = existed && op.name.equals(previousSlot);
                    break;
                }
                case OP_DISPLAY_SLOT: {
                    // A slot of 0 is treated as the sidebar, and out-of-range slots are ignored. A
                    // switch is caught by the final slot comparison.
                    int slot = op.score == 0 ? 1 : op.score;
                    if (slot >= 0 && slot < slotNames.length) {
                        String objective = orEmpty(op.name);
                        if (!Objects.equals(slotNames[slot], objective)) {
                            slotNames[slot] = objective;
                        }
                    }
                    break;
                }
                case OP_SCORE_SET: {
                    Integer old = scoresFor(op.name).put(op.entry, op.score);
                    // Same-value updates do not count: an old score of 5 set to 5 gives false.
                    changed = previousSlot.equals(op.name)
                        && (old == null || old != op.score);
                    break;
                }
                case OP_SCORE_REMOVE:
                    // A null or empty objective removes the entry from every objective and counts
                    // as a change whenever anything was removed, shown or not.
                    if (op.name == null || op.name.isEmpty()) {
                        boolean removed = false;
                        for (Map<String, Integer> objective : scoresByObjective.values()) {
                            removed |= objective.remove(op.entry) != null;
                        }
                        changed = removed;
                    } else {
                        Map<String, Integer> objective = scoresByObjective.get(op.name);
                        changed = objective != null && objective.remove(op.entry) != null
                            && previousSlot.equals(op.name);
                    }
                    break;
                case OP_TEAM_CREATE:
                case OP_TEAM_UPDATE: {
                    TeamState team = teams.get(op.name);
                    if (team == null) {
                        team = new TeamState();
                        teams.put(op.name, team);
                    }
                    String prefix = orEmpty(op.prefix);
                    String suffix = orEmpty(op.suffix);
                    int color = team.color;
                    // Only colours -1 to 15 are taken. UNSET or any other value keeps the existing
                    // colour, so a new team created with UNSET stays NONE.
                    if (op.score != UNSET && op.score >= NONE && op.score <= 15) {
                        color = op.score;
                    }
                    // Compared before assignment. An existing team is updated in place, so its
                    // entries survive.
                    changed = !team.prefix.equals(prefix)
                        || !team.suffix.equals(suffix)
                        || team.color != color;
                    team.prefix = prefix;
                    team.suffix = suffix;
                    team.color = color;
                    break;
                }
                case OP_TEAM_ADD_ENTRY:
                    // Re-adding an entry already in that team is a no-op that reports no change.
                    if (Objects.equals(teamByEntry.get(op.entry), op.name)) {
                        TeamState team = teams.get(op.name);
                        if (team != null && team.entries.contains(op.entry)) break;
                    }
                    // The entry leaves its old team first, so each entry belongs to at most one
                    // team.
                    removeEntry(op.entry);
                    TeamState target = teams.get(op.name);
                    if (target == null) {
                        target = new TeamState();
                        teams.put(op.name, target);
                    }
                    target.entries.add(op.entry);
                    teamByEntry.put(op.entry, op.name);
                    changed = true;
                    break;
                case OP_TEAM_REMOVE_ENTRY:
                    changed = removeEntry(op.entry);
                    break;
                case OP_TEAM_REMOVE:
                    // Dropping a team also unmaps its entries, so they render without prefix or
                    // suffix.
                    TeamState removed = teams.remove(op.name);
                    if (removed != null) {
                        for (String entry : removed.entries) {
                            teamByEntry.remove(entry);
                        }
                        changed = true;
                    }
                    break;
                case OP_PLAYER_JOIN: {
                    String name = orEmpty(op.entry);
                    changed = !sidebarObjective.equals(name);
                    sidebarObjective = name;
                    break;
                }
                case OP_ENTRY_TEAM_SET: {
                    // Each entry gets its own synthetic team; its colour is never set here, so it
                    // stays NONE.
                    String teamName = "replaycore:" + orEmpty(op.entry);
                    TeamState reset = teams.get(teamName);
                    if (reset == null) {
                        reset = new TeamState();
                        teams.put(teamName, reset);
                    }
                    String prefix = orEmpty(op.prefix);
                    String suffix = orEmpty(op.suffix);
                    // Checked before reassigning, so moving the entry into the team counts even
                    // when prefix and suffix are unchanged.
                    changed = !reset.prefix.equals(prefix)
                        || !reset.suffix.equals(suffix)
                        || !teamName.equals(teamByEntry.get(op.entry));
                    reset.prefix = prefix;
                    reset.suffix = suffix;
                    removeEntry(op.entry);
                    reset.entries.add(op.entry);
                    teamByEntry.put(op.entry, teamName);
                    break;
                }
                default:
                    // Unknown types return before sidebarDirty is touched.
                    return false;
            }
            String currentSlot = resolveSlot();
            // Once set, shouldEmit stays true, so a sidebar that later empties is emitted with an
            // empty title and zero lines.
            if (!currentSlot.isEmpty()) sidebarDirty = true;
            return changed || !previousSlot.equals(currentSlot);
        }

        private boolean removeEntry(String entry) {
            // A HashMap returns null for a null key, so an entry without a team leaves teams
            // untouched.
            String previous = teamByEntry.remove(entry);
            TeamState team = teams.get(previous);
            if (team != null) {
                team.entries.remove(entry);
            }
            return previous != null;
        }

        private Map<String, Integer> scoresFor(String objective) {
            Map<String, Integer> values = scoresByObjective.get(objective);
            if (values == null) {
                values = new HashMap<String, Integer>();
                scoresByObjective.put(objective, values);
            }
            return values;
        }

        /**
         * True only when the objective in the resolved slot holds a score for the entry.
         */
        private boolean hasScoreFor(String entry) {
            String slot = resolveSlot();
            if (slot.isEmpty()) return false;
            Map<String, Integer> scores = scoresByObjective.get(slot);
            return scores != null && scores.containsKey(entry);
        }

        /**
         * Uses the team colour of the sidebarObjective entry when slot 3 plus that colour holds a
         * non-empty name; colour 4 reads slot 7. Otherwise it uses slot 1, or empty when neither
         * is set.
         */
        private String resolveSlot() {
            TeamState team = teams.get(teamByEntry.get(sidebarObjective));
            if (team != null && team.color >= 0 && team.color <= 15) {
                String specialised = slotNames[3 + team.color];
                if (specialised != null && !specialised.isEmpty()) return specialised;
            }
            return orEmpty(slotNames[1]);
        }

        boolean shouldEmit() {
            return sidebarDirty || !resolveSlot().isEmpty();
        }

        /**
         * Scores come from a HashMap in no fixed order; insertLine's sorted insert makes the
         * result independent of it.
         */
        void refresh() {
            String slot = resolveSlot();
            sidebarTitle = orEmpty(displayNames.get(slot));
            lineCount = 0;
            if (slot.isEmpty()) return;
            Map<String, Integer> scores = scoresByObjective.get(slot);
            if (scores == null || scores.isEmpty()) return;
            for (Map.Entry<String, Integer> score : scores.entrySet()) {
                insertLine(score.getKey(), score.getValue());
            }
        }

        private void insertLine(String entry, int score) {
            // Entries beginning with # are never shown.
            if (entry == null || entry.startsWith("#")) return;
            // When full, a new entry must outrank the current last line or it is skipped.
            if (lineCount == MAX_LINES && !outranks(entry, score, lineKeys[MAX_LINES - 1], lineScores[MAX_LINES - 1])) {
                return;
            }
            TeamState team = teams.get(teamByEntry.get(entry));
            String prefix = team == null ? "" : team.prefix;
            String suffix = team == null ? "" : team.suffix;
            String text = joinClipped(prefix, entry, suffix);
            // When full, lineCount stays at 15 and the shift overwrites the lowest line, dropping
            // it.
            if (lineCount < MAX_LINES) lineCount++;
            int insert = lineCount - 1;
            // Insertion sort: lower-ranked lines move down one until the new entry's place is
            // found.
            while (insert > 0 && outranks(entry, score, lineKeys[insert - 1], lineScores[insert - 1])) {
                lineTexts[insert] = lineTexts[insert - 1];
                lineScores[insert] = lineScores[insert - 1];
                lineKeys[insert] = lineKeys[insert - 1];
                insert--;
            }
            lineTexts[insert] = text;
            lineScores[insert] = score;
            lineKeys[insert] = entry;
        }

        private static String joinClipped(String prefix, String entry, String suffix) {
            String text = prefix + entry + suffix;
            // Prefix, entry and suffix are clipped together, so 100 characters keep the first 96.
            return text.length() <= MAX_TITLE_LENGTH ? text : text.substring(0, MAX_TITLE_LENGTH);
        }

        private static final class TeamState {
            String prefix = "";
            String suffix = "";
            int color = NONE;
            final Set<String> entries = new HashSet<String>();
        }
    }

    /**
     * Higher score ranks first. Equal scores of 3 put alpha before Beta, because case is ignored
     * first.
     */
    private static boolean outranks(String entry, int score, String otherEntry, int otherScore) {
        if (score != otherScore) return score > otherScore;
        int ignoreCase = entry.compareToIgnoreCase(otherEntry);
        // Ties on score are ordered case-insensitively, then case-sensitively.
        return ignoreCase != 0 ? ignoreCase < 0 : entry.compareTo(otherEntry) < 0;
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * One queued call to enqueue; the meaning of name, entry and score depends on type.
     */
    private static final class ScoreboardOp {
        final int type;
        final UUID uuid;
        final String name;
        final String entry;
        final String prefix;
        final String suffix;
        final int score;

        ScoreboardOp(int type, UUID uuid, String name, String entry, String prefix, String suffix, int score) {
            this.type = type;
            this.uuid = uuid;
            this.name = name;
            this.entry = entry;
            this.prefix = prefix;
            this.suffix = suffix;
            this.score = score;
        }
    }
}
