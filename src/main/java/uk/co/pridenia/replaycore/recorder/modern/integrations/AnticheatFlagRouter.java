package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.LongSupplier;

import org.bukkit.entity.Player;

import uk.co.pridenia.replaycore.recorder.modern.CaptureErrorLog;

/**
 * Router from an {@link AnticheatFlag} to the recording: every flag for an online, non-suppressed
 * player is emitted as an anticheat flag event, and the matching {@link AnticheatRule}'s action
 * decides whether it also becomes a bookmark or a clip request.
 *
 * Callers hand a flag here via {@link #route(AnticheatFlag)}, which forwards the work onto the
 * capture executor.
 */
public final class AnticheatFlagRouter {

    private final IntegrationEventSink sink;
    private final AnticheatRuleEngine engine;
    private final AnticheatClipTrigger clipTrigger;
    private final LongSupplier monotonicMillis;
    private final Executor captureThread;
    private final AnticheatPlayerGate gate;
    private final PlayerLookup players;

    /**
     * @param sink            integration event sink
     * @param engine          rule engine
     * @param clipTrigger     clip seam; {@code null} means {@link AnticheatClipTrigger#DISABLED}
     * @param monotonicMillis monotonic clock used for window evaluation
     * @param captureThread   executor the routing runs on
     * @param gate            suppression gate; {@code null} means {@link AnticheatPlayerGate#ALLOW_ALL}
     * @param players         player lookup
     */
    public AnticheatFlagRouter(IntegrationEventSink sink, AnticheatRuleEngine engine,
                               AnticheatClipTrigger clipTrigger, LongSupplier monotonicMillis,
                               Executor captureThread, AnticheatPlayerGate gate, PlayerLookup players) {
        // Sink, engine, clock, executor and lookup are required. Only the clip trigger and the
        // gate may be null; they get no-op defaults.
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (engine == null) {
            throw new IllegalArgumentException("engine must not be null");
        }
        if (monotonicMillis == null) {
            throw new IllegalArgumentException("monotonicMillis must not be null");
        }
        if (captureThread == null) {
            throw new IllegalArgumentException("captureThread must not be null");
        }
        if (players == null) {
            throw new IllegalArgumentException("players must not be null");
        }
        this.sink = sink;
        this.engine = engine;
        this.clipTrigger = clipTrigger == null ? AnticheatClipTrigger.DISABLED : clipTrigger;
        this.monotonicMillis = monotonicMillis;
        this.captureThread = captureThread;
        this.gate = gate == null ? AnticheatPlayerGate.ALLOW_ALL : gate;
        this.players = players;
    }

    /**
     * Entry point for a flag. The eligibility check and routing run on the capture executor.
     */
    public void route(AnticheatFlag flag) {
        if (flag == null) {
            return;
        }
        // Beyond the null check nothing is read here; player lookup, the gate and engine state are
        // touched only on the capture executor.
        captureThread.execute(() -> deliver(flag));
    }

    private void deliver(AnticheatFlag flag) {
        try {
            Player player = players.byId(flag.playerUuid());
            if (player == null) {
                // Player not online: nothing to attach the flag to.
                return;
            }
            if (gate.suppressed(player)) {
                return;
            }
            // A player with no world reaches the engine with a null world name, which only scopes
            // whose worlds pattern is "*" match.
            String world = player.getWorld() == null ? null : player.getWorld().getName().toLowerCase(java.util.Locale.ROOT);
            // Every non-suppressed flag becomes an event, whether or not a rule fires.
            sink.emitAnticheatFlag(flag);

            // Evaluation changes per-player threshold and cooldown state. Flags dropped above, for
            // offline or suppressed players, therefore never count toward thresholds.
            AnticheatRule rule = engine.evaluate(flag, world, monotonicMillis.getAsLong());
            if (rule == null) {
                return;
            }
            switch (rule.action()) {
                case BOOKMARK:
                    sink.emitBookmark(toBookmark(flag));
                    break;
                case CLIP:
                    clipTrigger.requestClip(flag, rule.clipLookbackSeconds());
                    break;
                case NONE:
                default:
                    break;
            }
        } catch (RuntimeException e) {
            // Runtime failures are logged, not thrown, so one bad flag never propagates out of the
            // executor task.
            CaptureErrorLog.logError("AnticheatFlagRouter#deliver", e);
        }
    }

    private static IntegrationBookmark toBookmark(AnticheatFlag flag) {
        Map<String, String> metadata = new LinkedHashMap<>(4);
        metadata.put("vl", Integer.toString(flag.violationLevel()));
        metadata.put("sev", Integer.toString(flag.severity()));
        String title = "Anticheat flag: " + flag.chk() + " (vl " + flag.violationLevel() + ')';
        return new IntegrationBookmark(
            flag.src(),
            flag.chk(),
            severityFor(flag.severity()),
            flag.playerUuid(),
            flag.playerName(),
            null,
            title,
            Collections.unmodifiableMap(metadata));
    }

    /** Maps the 0-255 severity onto the three bookmark severities. */
    private static IntegrationBookmark.Severity severityFor(int severity) {
        // Splits 0..255 into thirds: 0-84 is INFO, 85-169 WARNING, 170-255 RED.
        if (severity >= 170) {
            return IntegrationBookmark.Severity.RED;
        }
        if (severity >= 85) {
            return IntegrationBookmark.Severity.WARNING;
        }
        return IntegrationBookmark.Severity.INFO;
    }

    /** Player lookup; {@code null} when the player is not online. */
    public interface PlayerLookup {
        Player byId(UUID playerUuid);
    }
}
