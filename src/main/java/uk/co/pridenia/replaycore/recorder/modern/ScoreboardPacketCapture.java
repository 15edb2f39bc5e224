/*
 * Mirrors each recipient's scoreboard from queued operations and writes a sidebar frame to the
 * sink whenever the visible sidebar changes. Producers call enqueue, directly or through
 * captureSnapshot, recordPlayerName and forgetRecipient, and it only appends to a bounded
 * concurrent queue. drainQueue later applies those ops to a per-recipient RecipientState and emits
 * frames for recipients whose shown sidebar changed. The first emitting drain after recording
 * starts, and each accept callback, re-emit every eligible recipient in full. Recipients that were
 * reset or overflowed the queue stay out of capture until forgetRecipient clears them.
 */
package uk.co.pridenia.replaycore.recorder.modern;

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

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import uk.co.pridenia.replaycore.internal.modern.IndexCallback;
import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

/**
 * Captures enough Bukkit scoreboard state to rebuild a practical sidebar in
 * the viewer.
 */
final class ScoreboardPacketCapture implements IndexCallback {
    /**
     * Bounds the shared queue; once it is full, the recipient whose op was refused is marked
     * overflowed and stops being captured.
     */
    static final int MAX_PENDING_OPS = 4096;
    /**
     * Caps how many RecipientState entries applyOp creates; ops for further new recipients are
     * dropped with a logged error while already tracked recipients keep working.
     */
    static final int MAX_TRACKED_RECIPIENTS = 4096;

    /**
     * Highest team colour index; each colour 0..15 selects its own sidebar slot in RecipientState.
     */
    static final int MAX_TEAM_COLOR = 15;
    /**
     * Passed as the op number of a team op to keep the team's stored colour, as captureSnapshot
     * does.
     */
    static final int COLOR_UNCHANGED = -2;
    static final int NO_TEAM_COLOR = -1;
    static final int RENDER_TYPE_INTEGER = 0;
    static final int RENDER_TYPE_HEARTS = 1;
    /**
     * Replaced by the score in 's'-encoded number formats by renderScoreText.
     */
    static final String SCORE_PLACEHOLDER = "%score%";
    /**
     * Limit for emitted title, line and suffix texts and for composed prefix+entry+suffix lines.
     */
    static final int MAX_TEXT_LENGTH = 96;
    static final int MAX_NAME_LENGTH = 64;

    /**
     * Op codes stored in ScoreboardOp.opType and dispatched in RecipientState.apply; OP_FORGET and
     * OP_RESET_RECIPIENT are handled by drainQueue itself and never reach apply.
     */
    static final int OP_OBJECTIVE_ADD = 0;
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
    static final int OP_TITLE = 11;
    static final int OP_RESET_RECIPIENT = 12;
    static final int OP_REPLAYCORE_OBJECTIVE = 13;
    static final int OP_FORGET = 14;

    private final RecordSink sink;
    private final boolean scanOnlinePlayers;
    private final PlayerExemptions recipientFilter;
    private final ConcurrentLinkedQueue<ScoreboardOp> pendingOps =
            new ConcurrentLinkedQueue<ScoreboardOp>();
    private final AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * Last name queued per recipient, so recordPlayerName queues an OP_TITLE only when the name
     * changes.
     */
    private final Map<UUID, String> playerNames = new ConcurrentHashMap<UUID, String>();
    /**
     * Recipients whose op was refused by a full queue; their later ops are dropped at enqueue and
     * at drain and no frames are written for them until forgetRecipient.
     */
    private final Set<UUID> overflowedRecipients = Collections.newSetFromMap(
            new ConcurrentHashMap<UUID, Boolean>());
    /**
     * Recipients that got an OP_RESET_RECIPIENT; kept outside the queue so enqueue starts dropping
     * their ops at once.
     */
    private final Set<UUID> suppressedRecipients = Collections.newSetFromMap(
            new ConcurrentHashMap<UUID, Boolean>());

    /**
     * Plain HashMap touched only by drainQueue, accept and their helpers, so those calls must stay
     * on one thread; enqueue shares only the concurrent fields above with other threads.
     */
    private final Map<UUID, RecipientState> recipientStates =
            new HashMap<UUID, RecipientState>();
    /**
     * Whether the previous drain could emit while recording; a change from false to true triggers
     * a full re-emit.
     */
    private boolean wasRecording;

    /**
     * packetBuffer and keyBuilder are reused for every frame, so emit must not run concurrently or
     * reentrantly.
     */
    private final LegacyEventWriter packetBuffer = new LegacyEventWriter(8192);
    private final StringBuilder keyBuilder = new StringBuilder(4);

    ScoreboardPacketCapture(RecordSink sink) {
        this(sink, false, new PlayerExemptions());
    }

    /**
     * A null filter becomes an empty PlayerExemptions; scanOnlinePlayers also turns on the vanish
     * check in isExcluded.
     */
    ScoreboardPacketCapture(RecordSink sink, boolean scanOnlinePlayers, PlayerExemptions recipientFilter) {
        if (sink == null) throw new IllegalArgumentException("sink must not be null");
        this.sink = sink;
        this.scanOnlinePlayers = scanOnlinePlayers;
        this.recipientFilter = recipientFilter != null ? recipientFilter : new PlayerExemptions();
    }

    /**
     * Excluded recipients still have their state updated, and only their frames are skipped. The
     * vanish lookup runs only when scanOnlinePlayers is set and the player is online.
     */
    private boolean isExcluded(UUID playerId) {
        if (playerId == null) return false;
        if (recipientFilter.isExempt(playerId)) return true;
        if (!scanOnlinePlayers) return false;
        Player player = Bukkit.getPlayer(playerId);
        return player != null && RecordingFilters.isVanished(player);
    }

    /**
     * Producer side: it never applies an op, only queues it. Ops for suppressed or overflowed
     * recipients are dropped here, except OP_FORGET, which must reach drainQueue to delete the
     * state.
     */
    void enqueue(int opType, UUID recipient, String objectiveName, String value,
                 String suffix, String numberFormat, int score) {
        if (recipient == null) return;
        if (opType == OP_RESET_RECIPIENT) {
            // Suppression is tracked outside the bounded queue, so an overflow
            // cannot hide a reset.
            suppressedRecipients.add(recipient);
        } else if (opType != OP_FORGET && (suppressedRecipients.contains(recipient)
                || overflowedRecipients.contains(recipient))) {
            return;
        }
        // Incrementing first and undoing on failure keeps concurrent callers from pushing the
        // count past MAX_PENDING_OPS; e.g. with 4096 pending, the next call sees 4097, rolls back
        // and marks its recipient overflowed.
        if (pendingCount.incrementAndGet() > MAX_PENDING_OPS) {
            pendingCount.decrementAndGet();
            overflowedRecipients.add(recipient);
            CaptureErrorLog.logError("ModernScoreboardPacketCapture#overflow",
                    new IllegalStateException("scoreboard op queue full"));
            return;
        }
        pendingOps.offer(new ScoreboardOp(opType, recipient, objectiveName, value,
                suffix, numberFormat, score));
    }

    /**
     * Clears the suppression, overflow and name entries at once, then queues OP_FORGET so the
     * draining thread drops the RecipientState itself.
     */
    void forgetRecipient(UUID recipient) {
        if (recipient == null) return;
        suppressedRecipients.remove(recipient);
        overflowedRecipients.remove(recipient);
        playerNames.remove(recipient);
        enqueue(OP_FORGET, recipient, null, null, null, null, 0);
    }

    int getPendingCount() {
        return pendingCount.get();
    }

    boolean isOverflowed(UUID recipient) {
        return overflowedRecipients.contains(recipient);
    }

    /**
     * Map.put returns the old name, so an unchanged name queues nothing, while a first or new name
     * queues an OP_TITLE, which can change the active sidebar through the player's team colour.
     */
    void recordPlayerName(UUID recipient, String playerName) {
        if (recipient == null || playerName == null) return;
        if (suppressedRecipients.contains(recipient) || overflowedRecipients.contains(recipient)) return;
        if (!playerName.equals(playerNames.put(recipient, playerName))) {
            enqueue(OP_TITLE, recipient, null, playerName, null, null, 0);
        }
    }

    /**
     * Queues a full rebuild of the player's current sidebar: the objective, its slot, every team
     * with its entries, then every entry's score on the sidebar objective. Only the name is queued
     * when the player has no sidebar objective, and errors are logged rather than thrown.
     */
    void captureSnapshot(Player player) {
        if (player == null) return;
        try {
            UUID recipient = player.getUniqueId();
            recordPlayerName(recipient, player.getName());
            Scoreboard scoreboard = player.getScoreboard();
            if (scoreboard == null) return;

            Objective sidebar = scoreboard.getObjective(DisplaySlot.SIDEBAR);
            if (sidebar == null) return;

            // Score 0 here makes the objective render as integers, and the null number format
            // leaves lines without a rendered number unless a score line sets one.
            enqueue(OP_OBJECTIVE_ADD, recipient, sidebar.getName(), sidebar.getDisplayName(),
                    null, null, 0);
            // Slot 1 is the main sidebar slot in RecipientState.
            enqueue(OP_DISPLAY_SLOT, recipient, sidebar.getName(), null,
                    null, null, 1);

            for (Team team : scoreboard.getTeams()) {
                // COLOR_UNCHANGED keeps whatever colour an earlier team op stored.
                enqueue(OP_TEAM_CREATE, recipient, team.getName(), null,
                        team.getPrefix(), team.getSuffix(), COLOR_UNCHANGED);
                for (String entry : team.getEntries()) {
                    enqueue(OP_TEAM_ADD_ENTRY, recipient, team.getName(), entry,
                            null, null, 0);
                }
            }
            // Entries with no set score on the sidebar objective are skipped.
            for (String entry : scoreboard.getEntries()) {
                Score score = sidebar.getScore(entry);
                if (score != null && score.isScoreSet()) {
                    enqueue(OP_SCORE_SET, recipient, sidebar.getName(), entry,
                            null, null, score.getScore());
                }
            }
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernScoreboardPacketCapture#bootstrap", t);
        }
    }

    /**
     * Same as drainQueue(true); drainQueue(false) applies queued ops without writing frames.
     */
    void flush() {
        drainQueue(true);
    }

    /**
     * Applies every queued op in order, then decides what to write. justStarted is true when this
     * drain may write and recording is active; codeStart is true only on the first such drain
     * after one that could not, and it writes every recipient with visible data instead of only
     * the changed ones. Example: drainQueue(false) and then drainQueue(true) while recording gives
     * codeStart true on the second call.
     */
    void drainQueue(boolean canEmit) {
        boolean justStarted = canEmit && sink.isRecordingActive();
        boolean codeStart = justStarted && !wasRecording;
        wasRecording = justStarted;

        List<UUID> affected = null;
        Set<UUID> cleared = null;
        ScoreboardOp op;
        // cleared holds recipients reset in this drain, so their later ops in the same drain are
        // skipped and no frame is written for them.
        while ((op = pendingOps.poll()) != null) {
            pendingCount.decrementAndGet();
            // OP_FORGET removes the state without marking the recipient cleared, so ops after it
            // in the same drain build fresh state.
            if (op.opType == OP_FORGET) {
                recipientStates.remove(op.recipient);
                continue;
            }
            if (op.opType == OP_RESET_RECIPIENT) {
                recipientStates.remove(op.recipient);
                playerNames.remove(op.recipient);
                if (cleared == null) cleared = new HashSet<UUID>(4);
                cleared.add(op.recipient);
                continue;
            }
            if (suppressedRecipients.contains(op.recipient)
                    || overflowedRecipients.contains(op.recipient)
                    || (cleared != null && cleared.contains(op.recipient))) {
                continue;
            }
            // applyOp returns the recipient only when its shown sidebar changed; the list holds
            // each recipient once, in order of first change.
            UUID changed = applyOp(op);
            if (changed != null) {
                if (affected == null) affected = new ArrayList<UUID>(4);
                if (!affected.contains(changed)) affected.add(changed);
            }
        }
        // With no frame allowed, state is still kept current, so the next emitting drain can write
        // it in full.
        if (!justStarted) return;

        if (codeStart) {
            for (Map.Entry<UUID, RecipientState> entry : recipientStates.entrySet()) {
                if (!suppressedRecipients.contains(entry.getKey())
                        && !overflowedRecipients.contains(entry.getKey())
                        && !isExcluded(entry.getKey())
                        && entry.getValue().hasVisibleData()) {
                    emit(entry.getKey(), entry.getValue());
                }
            }
            return;
        }
        if (affected == null) return;

        for (int i = 0; i < affected.size(); i++) {
            UUID recipient = affected.get(i);
            if (cleared != null && cleared.contains(recipient)) continue;
            // A recipient suppressed or overflowed by another thread during this drain loses its
            // state here instead of being emitted.
            if (suppressedRecipients.contains(recipient)
                    || overflowedRecipients.contains(recipient)) {
                recipientStates.remove(recipient);
                continue;
            }
            if (isExcluded(recipient)) continue;
            RecipientState state = recipientStates.get(recipient);
            if (state != null && state.hasVisibleData()) {
                emit(recipient, state);
            }
        }
    }

    /**
     * Writes every eligible recipient's full sidebar whenever the index calls back while
     * recording; the segmentIndex value itself is not used.
     */
    @Override
    public void accept(int segmentIndex) {
        if (!sink.isRecordingActive()) return;
        if (recipientStates.isEmpty()) return;

        for (Map.Entry<UUID, RecipientState> entry : recipientStates.entrySet()) {
            UUID recipient = entry.getKey();
            if (suppressedRecipients.contains(recipient)
                    || overflowedRecipients.contains(recipient)) continue;
            if (isExcluded(recipient)) continue;
            if (entry.getValue().hasVisibleData()) {
                emit(recipient, entry.getValue());
            }
        }
    }

    /**
     * Creates state on a recipient's first op. At MAX_TRACKED_RECIPIENTS, ops for untracked
     * recipients are dropped while tracked ones still apply, and any exception is logged and
     * counted as no change.
     */
    private UUID applyOp(ScoreboardOp op) {
        try {
            RecipientState state = recipientStates.get(op.recipient);
            if (state == null) {
                if (recipientStates.size() >= MAX_TRACKED_RECIPIENTS) {
                    CaptureErrorLog.logError("ModernScoreboardPacketCapture#recipientOverflow",
                            new IllegalStateException("too many tracked scoreboards"));
                    return null;
                }
                state = new RecipientState();
                recipientStates.put(op.recipient, state);
            }
            return state.apply(op) ? op.recipient : null;
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernScoreboardPacketCapture#apply", t);
            return null;
        }
    }

    /**
     * Writes frame type 65 with pid, title, line count n and render type rt, then for each line i
     * the keys l<i> for text, s<i> for score and v<i> for the rendered number when it is not null.
     * Example: two lines give l0, s0, l1, s1 plus any v keys. A failure is logged and that frame
     * is lost.
     */
    private void emit(UUID recipient, RecipientState state) {
        try {
            state.prepareRender();
            packetBuffer.reset()
                        .putUuid("pid", recipient)
                        .putTruncated("title", state.objectiveTitle, MAX_TEXT_LENGTH)
                        .putInt("n", state.lineCount)
                        .putString("rt", state.titleRenderType == 1 ? "hearts" : "integer");
            for (int i = 0; i < state.lineCount; i++) {
                keyBuilder.setLength(0);
                keyBuilder.append('l').append(i);
                packetBuffer.putTruncated(keyBuilder.toString(), state.lineTexts[i], MAX_TEXT_LENGTH);
                keyBuilder.setLength(0);
                keyBuilder.append('s').append(i);
                packetBuffer.putInt(keyBuilder.toString(), state.lineScores[i]);
                if (state.lineSuffixes[i] != null) {
                    keyBuilder.setLength(0);
                    keyBuilder.append('v').append(i);
                    packetBuffer.putTruncated(keyBuilder.toString(),
                            state.lineSuffixes[i], MAX_TEXT_LENGTH);
                }
            }
            sink.writeFrame(65, -1,
                    packetBuffer.getBuffer(), packetBuffer.getPosition());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernScoreboardPacketCapture#emit", t);
        }
    }

    /**
     * Sidebar order: higher score first, then entry name ignoring case, then with case. Example:
     * at equal scores "A" and "a" tie ignoring case, and "A" sorts first because 'A' is below 'a'.
     */
    private static boolean isOrderedBefore(String key, int score, String otherKey, int otherScore) {
        if (score != otherScore) return score > otherScore;
        int ignoreCase = key.compareToIgnoreCase(otherKey);
        return ignoreCase != 0 ? ignoreCase < 0 : key.compareTo(otherKey) < 0;
    }

    /**
     * Renders an encoded number format: 'b' is blank, 'f' is fixed text and
     * 's' is styled text with the score placeholder substituted.
     */
    static String renderScoreText(String encoded, int score) {
        // A null format means no rendered number, which emit writes as no v key, and an empty
        // format renders as empty text.
        if (encoded == null || encoded.isEmpty()) {
            return encoded == null ? null : "";
        }
        switch (encoded.charAt(0)) {
            case 'b':
                return "";
            case 'f':
                return encoded.substring(1);
            // Example: "s%score% pts" with score 7 gives "7 pts".
            case 's':
                return encoded.substring(1).replace(
                        SCORE_PLACEHOLDER, Integer.toString(score));
            // Unknown leading characters render as null, the same as no format.
            default:
                return null;
        }
    }

    private static String nullToEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * One recipient's mirror of objectives, scores per objective, teams and the objective shown in
     * each slot. apply updates it and reports whether the shown sidebar changed; prepareRender
     * flattens the active objective into the top 15 lines for emit.
     */
    private static final class RecipientState {
        /**
         * Render type and number format are compared together, so apply can tell whether an
         * objective update changed how its lines look.
         */
        private static final class ObjectiveDisplay {
            final int renderType;
            final String numberFormat;

            ObjectiveDisplay(int renderType, String numberFormat) {
                this.renderType = renderType;
                this.numberFormat = numberFormat;
            }

            @Override
            public boolean equals(Object other) {
                if (!(other instanceof ObjectiveDisplay)) return false;
                ObjectiveDisplay o = (ObjectiveDisplay) other;
                return renderType == o.renderType
                        && Objects.equals(numberFormat, o.numberFormat);
            }

            @Override
            public int hashCode() {
                return 31 * renderType
                        + (numberFormat == null ? 0 : numberFormat.hashCode());
            }
        }

        /**
         * colour -1 means no team colour, which keeps the owner on the main sidebar slot.
         */
        private static final class TeamInfo {
            String prefix = "";
            String suffix = "";
            int colour = -1;
            final Set<String> entries = new HashSet<String>();
        }

        /**
         * Compared by value, so apply can spot a score set that changes nothing.
         */
        private static final class ScoreLine {
            final int score;
            final String customText;
            final String numberFormat;

            ScoreLine(int score, String customText, String numberFormat) {
                this.score = score;
                this.customText = customText;
                this.numberFormat = numberFormat;
            }

            @Override public boolean equals(Object other) {
                if (!(other instanceof ScoreLine)) return false;
                ScoreLine o = (ScoreLine) other;
                return score == o.score && Objects.equals(customText, o.customText)
                        && Objects.equals(numberFormat, o.numberFormat);
            }
            @Override public int hashCode() {
                return 31 * (31 * score + (customText == null ? 0 : customText.hashCode()))
                        + (numberFormat == null ? 0 : numberFormat.hashCode());
            }
        }

        // Mutable broadcast dictionaries, like Bukkit's Scoreboard/Objective/Team.
        final Map<String, String> objectiveTitles = new HashMap<String, String>();
        final Map<String, ObjectiveDisplay> objectiveDisplays =
                new HashMap<String, ObjectiveDisplay>();
        /**
         * Scores are kept for every objective, keyed by entry, so switching slots shows the new
         * objective's scores at once.
         */
        final Map<String, Map<String, ScoreLine>> scoresByObjective =
                new HashMap<String, Map<String, ScoreLine>>();
        final Map<String, TeamInfo> teams = new HashMap<String, TeamInfo>();
        /**
         * Reverse index of team entries: each entry is in at most one team, kept that way by
         * removeEntryFromTeam on every move.
         */
        final Map<String, String> entryTeams = new HashMap<String, String>();
        // Slot 1 is the sidebar; slots 3 and up are the per-team-colour sidebars.
        final String[] sidebarSlots =
                new String[3 + MAX_TEAM_COLOR + 1];
        /**
         * The recipient's own entry name, used to find their team colour and so their active
         * sidebar slot.
         */
        String playerName = "";
        /**
         * Set once any op leaves a non-empty active objective and never reset, so a sidebar that
         * later disappears still has an empty frame written.
         */
        boolean changed;

        // Render state filled by prepareRender for emit.
        String objectiveTitle = "";
        /**
         * Fixed 15 rows, the most lines rendered; addLine fills them in sorted order.
         */
        final String[] lineTexts = new String[15];
        private final String[] lineKeys = new String[15];
        final int[] lineScores = new int[15];
        final String[] lineSuffixes = new String[15];
        int titleRenderType = RENDER_TYPE_INTEGER;
        int lineCount = 0;

        /**
         * Records the active objective before the op and returns true when the op changed
         * something that objective shows, or when the active objective itself changed through a
         * slot, team colour or name change.
         */
        boolean apply(ScoreboardOp op) {
            String before = activeObjectiveName();
            boolean srcEmitNeeded = false;
            switch (op.opType) {
                case OP_OBJECTIVE_ADD:
                case OP_OBJECTIVE_UPDATE: {
                    // Here op.prefix carries the number format and op.number the render type; any
                    // number other than hearts renders as integers.
                    String title = nullToEmpty(op.value);
                    String previousTitle = objectiveTitles.put(op.name, title);
                    ObjectiveDisplay display = new ObjectiveDisplay(
                            op.number == RENDER_TYPE_HEARTS
                                    ? RENDER_TYPE_HEARTS : RENDER_TYPE_INTEGER,
                            op.prefix);
                    ObjectiveDisplay previous = objectiveDisplays.put(op.name, display);
                    // Only a change to the objective now shown counts; edits to hidden objectives
                    // are stored silently.
                    srcEmitNeeded = op.name.equals(before)
                            && (!Objects.equals(previousTitle, title)
                            || !display.equals(previous));
                    break;
                }
                case OP_OBJECTIVE_REMOVE: {
                    boolean removed = objectiveTitles.remove(op.name) != null;
                    objectiveDisplays.remove(op.name);
                    removed |= scoresByObjective.remove(op.name) != null;
                    // Clears every slot showing the removed objective, which may move a
                    // team-coloured owner back to the main sidebar.
                    for (int i = 0; i < sidebarSlots.length; i++) {
                        if (op.name.equals(sidebarSlots[i])) sidebarSlots[i] = null;
                    }
                    srcEmitNeeded = removed && op.name.equals(before);
                    break;
                }
                case OP_DISPLAY_SLOT: {
                    // Slot number 0 is read as the main sidebar slot 1, and a null name stores an
                    // empty name, which clears the slot. Out-of-range slots are ignored, and a
                    // change is reported only through the before and after comparison below.
                    int slot = op.number == 0 ? 1 : op.number;
                    if (slot >= 0 && slot < sidebarSlots.length) {
                        String assigned = nullToEmpty(op.name);
                        if (!Objects.equals(sidebarSlots[slot], assigned)) {
                            sidebarSlots[slot] = assigned;
                        }
                    }
                    break;
                }
                case OP_SCORE_SET: {
                    // Here op.value is the entry, op.prefix its custom text and op.suffix its own
                    // number format.
                    ScoreLine line = new ScoreLine(op.number, op.prefix, op.suffix);
                    ScoreLine old = scoresFor(op.name).put(op.value, line);
                    srcEmitNeeded = before.equals(op.name) && !line.equals(old);
                    break;
                }
                case OP_SCORE_REMOVE:
                    // A null objective removes the entry from every objective and reports a change
                    // even when none of them was shown.
                    if (op.name == null) {
                        boolean removed = false;
                        for (Map<String, ScoreLine> scores : scoresByObjective.values()) {
                            removed |= scores.remove(op.value) != null;
                        }
                        srcEmitNeeded = removed;
                    } else {
                        Map<String, ScoreLine> scores = scoresByObjective.get(op.name);
                        srcEmitNeeded = (scores != null && scores.remove(op.value) != null)
                                && before.equals(op.name);
                    }
                    break;
                case OP_TEAM_CREATE:
                case OP_TEAM_UPDATE: {
                    TeamInfo team = teams.get(op.name);
                    if (team == null) {
                        team = new TeamInfo();
                        teams.put(op.name, team);
                    }
                    String teamPrefix = nullToEmpty(op.prefix);
                    String teamSuffix = nullToEmpty(op.suffix);
                    int color = team.colour;
                    // Only -1..15 replaces the colour; COLOR_UNCHANGED and out-of-range numbers
                    // keep the stored one. Example: a colour change from -1 to 4 on the owner's
                    // team moves them to slot 7 if that slot is set.
                    if (op.number != COLOR_UNCHANGED
                            && op.number >= NO_TEAM_COLOR
                            && op.number <= MAX_TEAM_COLOR) {
                        color = op.number;
                    }
                    srcEmitNeeded = !team.prefix.equals(teamPrefix)
                            || !team.suffix.equals(teamSuffix)
                            || team.colour != color;
                    team.prefix = teamPrefix;
                    team.suffix = teamSuffix;
                    team.colour = color;
                    break;
                }
                case OP_TEAM_ADD_ENTRY: {
                    // Re-adding an entry to its current team changes nothing and reports no
                    // change.
                    if (Objects.equals(entryTeams.get(op.value), op.name)) {
                        TeamInfo existing = teams.get(op.name);
                        if (existing != null && existing.entries.contains(op.value)) break;
                    }
                    // Moving an entry removes it from its old team first, keeping entryTeams in
                    // step with the team entry sets.
                    removeEntryFromTeam(op.value);
                    TeamInfo team = teams.get(op.name);
                    if (team == null) {
                        team = new TeamInfo();
                        teams.put(op.name, team);
                    }
                    team.entries.add(op.value);
                    entryTeams.put(op.value, op.name);
                    srcEmitNeeded = true;
                    break;
                }
                case OP_TEAM_REMOVE_ENTRY:
                    srcEmitNeeded = removeEntryFromTeam(op.value);
                    break;
                case OP_TEAM_REMOVE: {
                    TeamInfo removed = teams.remove(op.name);
                    if (removed != null) {
                        for (String entry : removed.entries) entryTeams.remove(entry);
                        srcEmitNeeded = true;
                    }
                    break;
                }
                case OP_TITLE: {
                    String title = nullToEmpty(op.value);
                    srcEmitNeeded = !playerName.equals(title);
                    playerName = title;
                    break;
                }
                case OP_REPLAYCORE_OBJECTIVE: {
                    // Each entry gets its own team named from it, so a per-entry name-tag prefix
                    // and suffix reach addLine through the usual team lookup.
                    String teamName = "replaycore:" + nullToEmpty(op.value);
                    TeamInfo team = teams.get(teamName);
                    if (team == null) {
                        team = new TeamInfo();
                        teams.put(teamName, team);
                    }
                    String nameTagPrefix = nullToEmpty(op.prefix);
                    String nameTagSuffix = nullToEmpty(op.suffix);
                    srcEmitNeeded = !team.prefix.equals(nameTagPrefix)
                            || !team.suffix.equals(nameTagSuffix)
                            || !teamName.equals(entryTeams.get(op.value));
                    team.prefix = nameTagPrefix;
                    team.suffix = nameTagSuffix;
                    removeEntryFromTeam(op.value);
                    team.entries.add(op.value);
                    entryTeams.put(op.value, teamName);
                    break;
                }
                default:
                    return false;
            }

            String active = activeObjectiveName();
            if (!active.isEmpty()) changed = true;
            return srcEmitNeeded || !before.equals(active);
        }

        /**
         * Returns whether the entry was in a team, which apply uses as its change flag.
         */
        private boolean removeEntryFromTeam(String entry) {
            String oldTeam = entryTeams.remove(entry);
            TeamInfo team = teams.get(oldTeam);
            if (team != null) team.entries.remove(entry);
            return oldTeam != null;
        }

        private Map<String, ScoreLine> scoresFor(String objectiveName) {
            Map<String, ScoreLine> scores = scoresByObjective.get(objectiveName);
            if (scores == null) {
                scores = new HashMap<String, ScoreLine>();
                scoresByObjective.put(objectiveName, scores);
            }
            return scores;
        }

        private boolean hasScore(String entry) {
            String active = activeObjectiveName();
            if (active.isEmpty()) return false;
            Map<String, ScoreLine> scores = scoresByObjective.get(active);
            return scores != null && scores.containsKey(entry);
        }

        /**
         * The team-colour sidebar wins when the owner's entry is on a team coloured 0..15 and that
         * slot is non-empty. Example: colour 2 uses sidebarSlots[5] if set, else sidebarSlots[1];
         * an empty result means no sidebar.
         */
        private String activeObjectiveName() {
            TeamInfo team = teams.get(entryTeams.get(playerName));
            if (team != null && team.colour >= 0 && team.colour <= MAX_TEAM_COLOR) {
                String teamSlot = sidebarSlots[3 + team.colour];
                if (teamSlot != null && !teamSlot.isEmpty()) return teamSlot;
            }
            return nullToEmpty(sidebarSlots[1]);
        }

        boolean hasVisibleData() {
            return changed || !activeObjectiveName().isEmpty();
        }

        /**
         * Title and render type are reset even when nothing is active, so a hidden sidebar renders
         * as an empty title with no lines.
         */
        void prepareRender() {
            String active = activeObjectiveName();
            objectiveTitle = nullToEmpty(objectiveTitles.get(active));
            lineCount = 0;
            ObjectiveDisplay display = objectiveDisplays.get(active);
            titleRenderType = display != null ? display.renderType : RENDER_TYPE_INTEGER;

            if (active.isEmpty()) return;
            Map<String, ScoreLine> scores = scoresByObjective.get(active);
            if (scores == null || scores.isEmpty()) return;
            // HashMap order is arbitrary, but addLine sorts as it inserts, so the result does not
            // depend on it.
            for (Map.Entry<String, ScoreLine> score : scores.entrySet()) {
                addLine(score.getKey(), score.getValue(), display);
            }
        }

        private void addLine(String entry, ScoreLine scoreLine, ObjectiveDisplay display) {
            // Entries starting with '#' are not rendered.
            if (entry == null || entry.startsWith("#")) return;
            int score = scoreLine.score;
            // When all 15 rows are full, a new entry must sort before the current last line or it
            // is dropped.
            if (lineCount == 15 && !isOrderedBefore(entry, score,
                    lineKeys[14], lineScores[14])) return;

            TeamInfo team = teams.get(entryTeams.get(entry));
            String prefix = team != null ? team.prefix : "";
            String suffix = team != null ? team.suffix : "";
            String text = scoreLine.customText != null
                    ? scoreLine.customText : composeLine(prefix, entry, suffix);
            String numberFormat = scoreLine.numberFormat != null
                    ? scoreLine.numberFormat : display != null ? display.numberFormat : null;
            String rendered = renderScoreText(numberFormat, score);
            // At 15 the count stays put, so the shift below overwrites the old last line. Example:
            // with rows scored 15 down to 1, an entry scored 16 shifts every row down by one, the
            // line scored 1 is lost and the new entry takes row 0.
            if (lineCount < 15) lineCount++;

            int pos = lineCount - 1;
            while (pos > 0 && isOrderedBefore(entry, score,
                    lineKeys[pos - 1], lineScores[pos - 1])) {
                lineTexts[pos] = lineTexts[pos - 1];
                lineScores[pos] = lineScores[pos - 1];
                lineSuffixes[pos] = lineSuffixes[pos - 1];
                lineKeys[pos] = lineKeys[pos - 1];
                pos--;
            }
            lineTexts[pos] = text;
            lineScores[pos] = score;
            lineSuffixes[pos] = rendered;
            lineKeys[pos] = entry;
        }

        /**
         * Prefix, entry and suffix are joined and cut to MAX_TEXT_LENGTH characters; emit also
         * truncates every text it writes.
         */
        private static String composeLine(String prefix, String entry, String suffix) {
            String line = prefix + entry + suffix;
            return line.length() <= MAX_TEXT_LENGTH ? line : line.substring(0, MAX_TEXT_LENGTH);
        }
    }

    /**
     * Queued op whose fields depend on opType: enqueue's objectiveName goes to name, its suffix
     * argument to prefix, its numberFormat argument to suffix and its score to number. For team
     * ops prefix and suffix are the team's, and for objective ops prefix is the number format and
     * number the render type.
     */
    private static final class ScoreboardOp {
        final int opType;
        final UUID recipient;
        final String name;
        final String value;
        final String prefix;
        final String suffix;
        final int number;

        ScoreboardOp(int opType, UUID recipient, String name, String value,
                     String prefix, String suffix, int number) {
            this.opType = opType;
            this.recipient = recipient;
            this.name = name;
            this.value = value;
            this.prefix = prefix;
            this.suffix = suffix;
            this.number = number;
        }
    }
}
