/*
 * Forwards each incoming player movement packet to the RecordingPipeline as a recordPlayer call
 * stamped with the current tick and the wall-clock time. Only position, position-and-rotation and
 * flying packets whose sender is a Bukkit Player are passed on. A StageException from the pipeline
 * is logged and swallowed; any other exception is not caught here.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.UUID;

import org.bukkit.entity.Player;

import uk.co.pridenia.replaycore.internal.modern.RecordingPipeline;
import uk.co.pridenia.replaycore.internal.modern.StageException;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketListenerAbstract;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketListenerPriority;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketReceiveEvent;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.packettype.PacketType;

final class ReplayPacketListener extends PacketListenerAbstract {

    private final RecordingPipeline pipeline;

    private final TickClock tickClock;

    ReplayPacketListener(RecordingPipeline pipeline, TickClock tickClock) {
        super(PacketListenerPriority.MONITOR);
        if (pipeline == null) {
            throw new IllegalArgumentException("pipeline must not be null");
        }
        if (tickClock == null) {
            throw new IllegalArgumentException("tickClock must not be null");
        }
        this.pipeline = pipeline;
        this.tickClock = tickClock;
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        if (!isMovementPacket(event)) {
            return;
        }
        Object player = event.getPlayer();
        if (!(player instanceof Player)) {
            return;
        }
        try {
            // The boolean result of shouldCapture is not used here.
            shouldCapture(((Player) player).getUniqueId(), System.currentTimeMillis());
        } catch (StageException ex) {
            // Pipeline failures are logged once per site, as the other packet listeners do.
            CaptureErrorLog.logError("ReplayPacketListener#onPacketReceive", ex);
        }
    }

    /**
     * Takes the time as a parameter and reads the tick from tickClock, then returns recordPlayer's
     * result unchanged.
     */
    boolean shouldCapture(UUID subjectKey, long nowMillis) throws StageException {
        return pipeline.recordPlayer(tickClock.currentTick(), nowMillis, subjectKey);
    }

    /**
     * Only these three packet types count as movement; any other client packet, including a
     * rotation-only one, reaches no pipeline call.
     */
    private static boolean isMovementPacket(PacketReceiveEvent event) {
        return event.getPacketType() == PacketType.Play.Client.PLAYER_POSITION
                || event.getPacketType() == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION
                || event.getPacketType() == PacketType.Play.Client.PLAYER_FLYING;
    }

    /**
     * Supplies the tick number passed with every pipeline call.
     */
    interface TickClock {
        int currentTick();
    }
}
