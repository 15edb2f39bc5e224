/*
 * Turns clip requests into queued save jobs through two entry styles: save, clipStart and clipStop
 * reply through an Outbox using message keys, while the Direct methods return enum results that
 * the toApi overloads map onto the public API enums. A save or stop needs a recording session id,
 * a resolved target and an open cooldown; its window then passes through clampWindow (online time,
 * cap, floor) and resolveJob, which converts wall-clock bounds to tick numbers through the
 * TickWallIndex before the job is offered to the bounded queue. Cooldowns are recorded only after
 * a marker opens or the queue accepts a job.
 */
package uk.co.pridenia.replaycore.recorder.core.clip;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import uk.co.pridenia.replaycore.api.plugin.ReplayCoreClipApi;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCooldowns.Action;
import uk.co.pridenia.replaycore.recorder.core.message.CommandMessages;

public final class ClipCommandCore {

    /**
     * Nothing in this class checks these permission nodes; callers evaluate them and pass the
     * outcome in as canOthers.
     */
    public static final String SAVE_SELF = "replaycore.clip.save.self";

    public static final String SAVE_OTHERS = "replaycore.clip.save.others";

    public static final String START_SELF = "replaycore.clip.start.self";

    public static final String START_OTHERS = "replaycore.clip.start.others";

    public static final String STOP_SELF = "replaycore.clip.stop.self";

    public static final String STOP_OTHERS = "replaycore.clip.stop.others";

    /**
     * Upper bound for any clip; clampWindow shortens longer requests to it and reports CAP.
     */
    private final long maxDurationMillis;

    /**
     * Applied twice: to the clamped wall-clock span in clampWindow and to the tick-derived span in
     * resolveJob. Zero disables the floor, but an empty span is still rejected by both.
     */
    private final long minFloorMillis;

    /**
     * Epoch-millisecond source, read once per request so that clamping and the tick lookup share
     * the same now.
     */
    private final LongSupplier clock;

    private final ClipJobQueue queue;

    private final ClipMarkerRegistry markers;

    private final ClipCooldowns cooldowns;

    /**
     * Returns the active recording's id or null when nothing is recording; it is read on every
     * request rather than cached.
     */
    private final Supplier<String> recordingSessionId;

    private final CommandMessages messages;

    /**
     * May be null; resolveJob then returns null, so every save and stop ends as too short while
     * starting a marker still works.
     */
    private final TickWallIndex tickWallIndex;

    /**
     * Supplied per call; either method may return null when no target matches, and resolveTarget
     * then sends the error reply.
     */
    public interface TargetResolver {

        ClipTarget self();

        ClipTarget byName(String playerArg);
    }

    /**
     * Each chat-path call sends exactly one message through this, either an error or an info line.
     */
    public interface Outbox {

        void info(String message);

        void error(String message);
    }

    /**
     * Snapshot of who a clip is about; a negative onlineSinceEpochMs means no online start is
     * known, and clampWindow then applies no online limit.
     */
    public static final class ClipTarget {

        private final UUID uuid;

        private final String name;

        private final long onlineSinceEpochMs;

        public ClipTarget(UUID uuid, String name, long onlineSinceEpochMs) {
            if (uuid == null) {
                throw new IllegalArgumentException("target uuid must not be null");
            }
            this.uuid = uuid;
            // Falls back to the UUID text so replies always have a name to show.
            this.name = name != null ? name : uuid.toString();
            this.onlineSinceEpochMs = onlineSinceEpochMs;
        }

        public UUID uuid() {
            return uuid;
        }

        public String name() {
            return name;
        }

        public long onlineSinceEpochMs() {
            return onlineSinceEpochMs;
        }
    }

    /**
     * Rejects a non-positive cap, a negative floor and missing collaborators; messages falls back
     * to the defaults and tickWallIndex alone may stay null.
     */
    public ClipCommandCore(long maxDurationMillis,
                           long minFloorMillis,
                           LongSupplier clock,
                           ClipJobQueue queue,
                           ClipMarkerRegistry markers,
                           ClipCooldowns cooldowns,
                           Supplier<String> recordingSessionId,
                           CommandMessages messages,
                           TickWallIndex tickWallIndex) {
        if (maxDurationMillis <= 0L) {
            throw new IllegalArgumentException("maxDurationMillis must be positive");
        }
        if (minFloorMillis < 0L) {
            throw new IllegalArgumentException("minFloorMillis must not be negative");
        }
        if (clock == null || queue == null || markers == null
                || cooldowns == null || recordingSessionId == null) {
            throw new IllegalArgumentException("ClipCommandCore seams must not be null");
        }
        this.maxDurationMillis = maxDurationMillis;
        this.minFloorMillis = minFloorMillis;
        this.clock = clock;
        this.queue = queue;
        this.markers = markers;
        this.cooldowns = cooldowns;
        this.recordingSessionId = recordingSessionId;
        this.messages = messages != null ? messages : CommandMessages.defaults();
        this.tickWallIndex = tickWallIndex;
    }

    /**
     * Saves the last durationArg of gameplay. The session check runs first, a bad duration is
     * reported before any target lookup, and the cooldown is recorded only inside offer once the
     * queue accepts, so a refused attempt does not start a cooldown.
     */
    public void save(UUID requesterUuid,
                     String requesterName,
                     boolean canOthers,
                     String durationArg,
                     String playerArg,
                     TargetResolver resolver,
                     Outbox out) {
        String sessionId = recordingSessionId.get();
        if (sessionId == null) {
            out.error(messages.line("messages.commands.clip.no-recording-save"));
            return;
        }
        if (durationArg == null || durationArg.trim().isEmpty()) {
            out.error(messages.line("messages.commands.clip.usage-save"));
            return;
        }
        Duration requested;
        try {
            requested = ClipDuration.parse(durationArg);
        } catch (IllegalArgumentException badDuration) {
            out.error(messages.line("messages.commands.clip.invalid-duration",
                    one("reason", badDuration.getMessage())));
            return;
        }

        ClipTarget target = resolveTarget(playerArg, canOthers, resolver, out);
        if (target == null) {
            return; // resolveTarget already replied
        }
        if (!cooldowns.isAllowed(Action.SAVE, requesterUuid, target.uuid())) {
            replyCooldown(Action.SAVE, requesterUuid, target.uuid(), out);
            return;
        }
        long now = clock.getAsLong();
        // Example: a 90 s request for a target online 60 s with a 120 s cap clamps to 60 s with
        // reason ONLINE.
        Clamp clamp = clampWindow(requested.toMillis(), target, now);
        if (clamp == null) {
            out.error(messages.line("messages.commands.clip.not-enough-gameplay",
                    one("target", nameOrYou(target, requesterUuid))));
            return;
        }
        // resolveJob may shorten clamp further to the oldest recorded tick, which switches the
        // success reply to the boundary message.
        ClipJob job = resolveJob(requesterUuid, requesterName, target, now, clamp, sessionId);
        if (job == null) {
            out.error(messages.line("messages.commands.clip.not-enough-gameplay",
                    one("target", nameOrYou(target, requesterUuid))));
            return;
        }
        offer(job, Action.SAVE, requesterUuid, target, clamp, requested.toMillis(), out);
    }

    /**
     * Opens a marker only; no window or tick data is involved, so a start can succeed without a
     * tick index. The cooldown is recorded only when the registry does not report ALREADY_OPEN.
     */
    public void clipStart(UUID requesterUuid,
                          String requesterName,
                          boolean canOthers,
                          String playerArg,
                          TargetResolver resolver,
                          Outbox out) {
        String sessionId = recordingSessionId.get();
        if (sessionId == null) {
            out.error(messages.line("messages.commands.clip.no-recording-start"));
            return;
        }
        ClipTarget target = resolveTarget(playerArg, canOthers, resolver, out);
        if (target == null) {
            return;
        }
        if (!cooldowns.isAllowed(Action.START, requesterUuid, target.uuid())) {
            replyCooldown(Action.START, requesterUuid, target.uuid(), out);
            return;
        }
        ClipMarkerRegistry.StartResult result =
                markers.start(requesterUuid, target.uuid(), sessionId, target.uuid());
        if (result.kind() == ClipMarkerRegistry.StartResult.Kind.ALREADY_OPEN) {
            out.error(messages.line("messages.commands.clip.already-open",
                    one("target", nameOrYou(target, requesterUuid))));
            return;
        }
        cooldowns.record(Action.START, requesterUuid, target.uuid());
        out.info(messages.line("messages.commands.clip.started",
                one("target", nameOrYou(target, requesterUuid))));
    }

    /**
     * Saves the time since the marker was opened. markers.stop is called before the session and
     * cooldown checks, so those refusals happen after the registry's stop call has already run.
     */
    public void clipStop(UUID requesterUuid,
                         String requesterName,
                         boolean canOthers,
                         String playerArg,
                         TargetResolver resolver,
                         Outbox out) {
        ClipTarget target = resolveTarget(playerArg, canOthers, resolver, out);
        if (target == null) {
            return;
        }

        ClipMarkerRegistry.ClipMarker marker = markers.stop(requesterUuid, target.uuid());
        if (marker == null) {
            out.error(messages.line("messages.commands.clip.no-marker",
                    one("target", nameOrYou(target, requesterUuid))));
            return;
        }
        String sessionId = recordingSessionId.get();
        if (sessionId == null) {
            out.error(messages.line("messages.commands.clip.no-recording-stop"));
            return;
        }
        if (!cooldowns.isAllowed(Action.STOP, requesterUuid, target.uuid())) {
            replyCooldown(Action.STOP, requesterUuid, target.uuid(), out);
            return;
        }
        long now = clock.getAsLong();
        // Clamped at zero so a marker stamped after now yields an empty request, which clampWindow
        // rejects as too short: marker at 1 000, now 900 gives 0.
        long requestedMillis = Math.max(0L, now - marker.startEpochMs());
        Clamp clamp = clampWindow(requestedMillis, target, now);
        if (clamp == null) {
            out.error(messages.line("messages.commands.clip.too-short"));
            return;
        }
        ClipJob job = resolveJob(requesterUuid, requesterName, target, now, clamp, sessionId);
        if (job == null) {
            out.error(messages.line("messages.commands.clip.too-short"));
            return;
        }
        offer(job, Action.STOP, requesterUuid, target, clamp, requestedMillis, out);
    }

    /**
     * Outcomes of the direct methods, one per refusal point; each has a matching toApi overload
     * below.
     */
    public enum SaveResult { SAVING, ON_COOLDOWN, TOO_SHORT, NO_RECORDING, BUSY, UNAVAILABLE }

    public enum StartResult { STARTED, ALREADY_OPEN, ON_COOLDOWN, NO_RECORDING, UNAVAILABLE }

    public enum StopResult { SAVING, NO_MARKER, ON_COOLDOWN, TOO_SHORT, NO_RECORDING, BUSY, UNAVAILABLE }

    /**
     * <p>Shares every rule with the chat save command: the cooldown gate, the recording
     * session, the online/cap clamp + min-vs-floor gate, and the bounded queue all
     * apply. The target has already been <b>resolved</b> by the caller; no permission
     * check is made here.
     */
    public SaveResult saveDirect(UUID requesterUuid,
                                 String requesterName,
                                 ClipTarget target,
                                 long windowMillis) {
        // A negative windowMillis is raised to zero below, which clampWindow rejects, so it
        // becomes TOO_SHORT rather than an exception.
        String sessionId = recordingSessionId.get();
        if (sessionId == null) {
            return SaveResult.NO_RECORDING;
        }
        if (target == null) {
            return SaveResult.UNAVAILABLE;
        }
        if (!cooldowns.isAllowed(Action.SAVE, requesterUuid, target.uuid())) {
            return SaveResult.ON_COOLDOWN;
        }
        long now = clock.getAsLong();
        Clamp clamp = clampWindow(Math.max(0L, windowMillis), target, now);
        if (clamp == null) {
            return SaveResult.TOO_SHORT;
        }
        ClipJob job = resolveJob(requesterUuid, requesterName, target, now, clamp, sessionId);
        if (job == null) {
            return SaveResult.TOO_SHORT;
        }
        // QUEUE_FULL and PER_REQUESTER_CAP both collapse to BUSY; as in offer, the cooldown is
        // recorded only for ACCEPTED.
        switch (queue.offer(job)) {
            case ACCEPTED -> {
                cooldowns.record(Action.SAVE, requesterUuid, target.uuid());
                return SaveResult.SAVING;
            }
            case QUEUE_FULL, PER_REQUESTER_CAP -> {
                return SaveResult.BUSY;
            }
            default -> {
                // SHUT_DOWN or anything new
                return SaveResult.UNAVAILABLE;
            }
        }
    }

    /**
     * A marker is a registry entry, not a save: no sequence is consulted and nothing is
     * enqueued, so there is no TOO_SHORT here. ALREADY_OPEN is a result, not an error.
     */
    public StartResult clipStartDirect(UUID requesterUuid, ClipTarget target) {
        String sessionId = recordingSessionId.get();
        if (sessionId == null) {
            return StartResult.NO_RECORDING;
        }
        if (target == null) {
            return StartResult.UNAVAILABLE;
        }
        if (!cooldowns.isAllowed(Action.START, requesterUuid, target.uuid())) {
            return StartResult.ON_COOLDOWN;
        }
        ClipMarkerRegistry.StartResult result =
                markers.start(requesterUuid, target.uuid(), sessionId, target.uuid());
        if (result.kind() == ClipMarkerRegistry.StartResult.Kind.ALREADY_OPEN) {
            return StartResult.ALREADY_OPEN;
        }
        // Reached for any registry result other than ALREADY_OPEN, so every such result counts as
        // a start for the cooldown.
        cooldowns.record(Action.START, requesterUuid, target.uuid());
        return StartResult.STARTED;
    }

    /**
     * Follows clipStop's order of checks, with a null target reported as UNAVAILABLE in place of
     * an error reply.
     */
    public StopResult clipStopDirect(UUID requesterUuid,
                                     String requesterName,
                                     ClipTarget target) {
        if (target == null) {
            return StopResult.UNAVAILABLE;
        }
        ClipMarkerRegistry.ClipMarker marker = markers.stop(requesterUuid, target.uuid());
        if (marker == null) {
            return StopResult.NO_MARKER;
        }
        String sessionId = recordingSessionId.get();
        if (sessionId == null) {
            return StopResult.NO_RECORDING;
        }
        if (!cooldowns.isAllowed(Action.STOP, requesterUuid, target.uuid())) {
            // The marker has already been consumed. Matching the chat path, the cooldown does
            // not hand it back.
            return StopResult.ON_COOLDOWN;
        }
        long now = clock.getAsLong();
        long requestedMillis = Math.max(0L, now - marker.startEpochMs());
        Clamp clamp = clampWindow(requestedMillis, target, now);
        if (clamp == null) {
            return StopResult.TOO_SHORT;
        }
        ClipJob job = resolveJob(requesterUuid, requesterName, target, now, clamp, sessionId);
        if (job == null) {
            return StopResult.TOO_SHORT;
        }
        switch (queue.offer(job)) {
            case ACCEPTED -> {
                cooldowns.record(Action.STOP, requesterUuid, target.uuid());
                return StopResult.SAVING;
            }
            case QUEUE_FULL, PER_REQUESTER_CAP -> {
                return StopResult.BUSY;
            }
            default -> {
                return StopResult.UNAVAILABLE;
            }
        }
    }

    /**
     * Converts the clamped window from now minus effectiveMillis up to now into a tick range.
     * Returns null when the index is absent or empty, when now precedes the oldest recorded time,
     * or when the range spans no tick. It may change clamp, so callers read clamp only after this
     * call.
     */
    private ClipJob resolveJob(UUID requesterUuid, String requesterName,
                               ClipTarget target, long now, Clamp clamp,
                               String sessionId) {
        if (tickWallIndex == null) {
            return null;
        }
        long startMs = now - clamp.effectiveMillis;
        OptionalLong oldest = tickWallIndex.oldestWallMillis();
        OptionalLong newest = tickWallIndex.newestWallMillis();
        if (oldest.isEmpty() || newest.isEmpty() || now < oldest.getAsLong()) {
            return null;
        }
        OptionalLong end = tickWallIndex.tickAtOrBefore(now);
        OptionalLong start = tickWallIndex.tickAtOrAfter(startMs);
        // Example: now 10 000, effective 8 000, oldest 5 000 gives startMs 2 000, before the data,
        // so the start moves to 5 000, effective becomes 5 000 and the reason becomes BOUNDARY.
        if (startMs < oldest.getAsLong()) {
            start = tickWallIndex.tickAtOrAfter(oldest.getAsLong());
            startMs = oldest.getAsLong();
            clamp.effectiveMillis = Math.max(0L, now - startMs);
            clamp.reason = Reason.BOUNDARY;
        }
        // end must be strictly after start, so a window covering a single tick is rejected.
        if (start.isEmpty() || end.isEmpty() || end.getAsLong() <= start.getAsLong()) {
            return null;
        }
        // 50 ms per tick
        long wallMs = (end.getAsLong() - start.getAsLong()) * 50L;
        // This second floor check also covers a window that the BOUNDARY adjustment shrank after
        // clampWindow had already passed it.
        if (wallMs < minFloorMillis) {
            return null;
        }
        // The job carries both the wall-clock bounds, with startMs possibly moved to the oldest
        // recorded time, and the matching tick bounds.
        return new ClipJob(requesterUuid, requesterName, target.uuid(),
                target.name(), startMs, now, start.getAsLong(), end.getAsLong(),
                sessionId, target.uuid());
    }

    /**
     * Returns a target with no reply, or null after sending one error reply, so callers can return
     * silently on null. A blank or whitespace-only playerArg means self without consulting
     * canOthers, and a given name is trimmed before lookup.
     */
    private ClipTarget resolveTarget(String playerArg,
                                     boolean canOthers,
                                     TargetResolver resolver,
                                     Outbox out) {
        boolean targetingOther = playerArg != null && !playerArg.trim().isEmpty();
        if (!targetingOther) {
            ClipTarget self = resolver.self();
            if (self == null) {
                out.error(messages.line("messages.commands.clip.self-only"));
            }
            return self;
        }
        if (!canOthers) {
            out.error(messages.line("messages.commands.clip.others-no-permission"));
            return null;
        }
        ClipTarget byName = resolver.byName(playerArg.trim());
        if (byName == null) {
            out.error(messages.line("messages.commands.clip.unknown-target",
                    one("name", playerArg.trim())));
        }
        return byName;
    }

    /**
     * The result of clamping a request: the effective span plus {@link Reason why} it was
     * shortened, so the requester isn't left wondering why they got less than they asked for.
     */
    private static final class Clamp {

        /**
         * Not final because resolveJob lowers it when the window starts before the recorded ticks.
         */
        long effectiveMillis;

        Reason reason;

        Clamp(long effectiveMillis, Reason reason) {
            this.effectiveMillis = effectiveMillis;
            this.reason = reason;
        }
    }

    private enum Reason {
        /** The requested span was kept unchanged. */
        EXACT,

        /** Clipped to how long the target has been online. */
        ONLINE,

        /** Clipped to the maximum clip duration. */
        CAP,

        /** Clipped to the oldest recorded tick. */
        BOUNDARY
    }

    /**
     * Applies online time first, then the cap, so the reason names the last limit that applied.
     * Example with a 60 s cap: a 120 s request for a target online 90 s becomes 90 s ONLINE, then
     * 60 s CAP. Returns null below the floor or at zero, as for a target whose online start equals
     * or follows now.
     */
    private Clamp clampWindow(long requestedMillis, ClipTarget target, long now) {
        long online = target.onlineSinceEpochMs() < 0L
                ? Long.MAX_VALUE
                : Math.max(0L, now - target.onlineSinceEpochMs());
        long effective = requestedMillis;
        Reason reason = Reason.EXACT;
        if (online < effective) {
            effective = online;
            reason = Reason.ONLINE;
        }
        if (maxDurationMillis < effective) {
            effective = maxDurationMillis;
            reason = Reason.CAP;
        }
        if (effective < minFloorMillis || effective <= 0L) {
            return null;
        }
        return new Clamp(effective, reason);
    }

    /**
     * Maps each queue outcome to one reply; only ACCEPTED records the cooldown and sends the
     * success message, built from clamp as resolveJob left it.
     */
    private void offer(ClipJob job,
                       Action action,
                       UUID requesterUuid,
                       ClipTarget target,
                       Clamp clamp,
                       long requestedMillis,
                       Outbox out) {
        switch (queue.offer(job)) {
            case ACCEPTED -> {
                cooldowns.record(action, requesterUuid, target.uuid());
                out.info(savedMessage(target, requesterUuid, clamp));
            }
            case QUEUE_FULL -> out.error(messages.line("messages.commands.clip.queue-full"));
            case PER_REQUESTER_CAP -> out.error(messages.line("messages.commands.clip.per-requester-cap"));
            case SHUT_DOWN -> out.error(messages.line("messages.commands.clip.shut-down"));
            default -> out.error(messages.line("messages.commands.clip.offer-failed"));
        }
    }

    /**
     * The message key follows the clamp reason so the reply explains a span shorter than
     * requested; the switch expression names every Reason, so a new constant fails compilation
     * until handled.
     */
    private String savedMessage(ClipTarget target, UUID requesterUuid, Clamp clamp) {
        String span = ClipDuration.humanise(Duration.ofMillis(clamp.effectiveMillis));
        return switch (clamp.reason) {
            case ONLINE -> messages.line("messages.commands.clip.saving-online",
                    two("span", span, "target", nameOrYou(target, requesterUuid)));
            case CAP -> messages.line("messages.commands.clip.saving-capped",
                    two("max", ClipDuration.humanise(Duration.ofMillis(maxDurationMillis)),
                            "span", span));
            case BOUNDARY -> messages.line("messages.commands.clip.saving-boundary",
                    one("span", span));
            case EXACT -> messages.line("messages.commands.clip.saving-exact",
                    two("possessive", possessive(target, requesterUuid),
                            "span", span));
        };
    }

    private void replyCooldown(Action action,
                               UUID requesterUuid,
                               UUID targetUuid,
                               Outbox out) {
        long remaining = cooldowns.remainingMillis(action, requesterUuid, targetUuid);
        out.error(messages.line("messages.commands.clip.cooldown",
                one("seconds", Long.toString(ceilSeconds(remaining)))));
    }

    private static String possessive(ClipTarget target, UUID requesterUuid) {
        return target.uuid().equals(requesterUuid) ? "your" : target.name() + "'s";
    }

    private static String nameOrYou(ClipTarget target, UUID requesterUuid) {
        return target.uuid().equals(requesterUuid) ? "you" : target.name();
    }

    private static long ceilSeconds(long millis) {
        // Rounds up and never shows zero: 0 ms and 1 000 ms both give 1, and 1 001 ms gives 2.
        return Math.max(1L, (millis + 999L) / 1000L);
    }

    /**
     * Returns a fresh ordered map so two can add a second entry; null values are stored as empty
     * strings.
     */
    private static Map<String, String> one(String key, String value) {
        Map<String, String> ph = new LinkedHashMap<>();
        ph.put(key, value != null ? value : "");
        return ph;
    }

    private static Map<String, String> two(String key1, String value1,
                                           String key2, String value2) {
        Map<String, String> ph = one(key1, value1);
        ph.put(key2, value2 != null ? value2 : "");
        return ph;
    }

    /**
     * Maps the seam's result onto the public contract's. Every constant is mapped.
     */
    public static ReplayCoreClipApi.SaveResult toApi(SaveResult result) {
        return switch (result) {
            case SAVING -> ReplayCoreClipApi.SaveResult.SAVING;
            case ON_COOLDOWN -> ReplayCoreClipApi.SaveResult.ON_COOLDOWN;
            case TOO_SHORT -> ReplayCoreClipApi.SaveResult.TOO_SHORT;
            case NO_RECORDING -> ReplayCoreClipApi.SaveResult.NO_RECORDING;
            case BUSY -> ReplayCoreClipApi.SaveResult.BUSY;
            case UNAVAILABLE -> ReplayCoreClipApi.SaveResult.UNAVAILABLE;
        };
    }

    /**
     * Exhaustive switch expression: adding a StartResult constant without a case here fails
     * compilation, and a null result throws NullPointerException.
     */
    public static ReplayCoreClipApi.StartResult toApi(StartResult result) {
        return switch (result) {
            case STARTED -> ReplayCoreClipApi.StartResult.STARTED;
            case ALREADY_OPEN -> ReplayCoreClipApi.StartResult.ALREADY_OPEN;
            case ON_COOLDOWN -> ReplayCoreClipApi.StartResult.ON_COOLDOWN;
            case NO_RECORDING -> ReplayCoreClipApi.StartResult.NO_RECORDING;
            case UNAVAILABLE -> ReplayCoreClipApi.StartResult.UNAVAILABLE;
        };
    }

    /**
     * Same mapping rules as the other overloads: each StopResult constant maps to the API constant
     * of the same name.
     */
    public static ReplayCoreClipApi.StopResult toApi(StopResult result) {
        return switch (result) {
            case SAVING -> ReplayCoreClipApi.StopResult.SAVING;
            case NO_MARKER -> ReplayCoreClipApi.StopResult.NO_MARKER;
            case ON_COOLDOWN -> ReplayCoreClipApi.StopResult.ON_COOLDOWN;
            case TOO_SHORT -> ReplayCoreClipApi.StopResult.TOO_SHORT;
            case NO_RECORDING -> ReplayCoreClipApi.StopResult.NO_RECORDING;
            case BUSY -> ReplayCoreClipApi.StopResult.BUSY;
            case UNAVAILABLE -> ReplayCoreClipApi.StopResult.UNAVAILABLE;
        };
    }
}
