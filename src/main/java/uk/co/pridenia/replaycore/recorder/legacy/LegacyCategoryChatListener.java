package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

import uk.co.pridenia.replaycore.internal.legacy.TriggerTracker;

/**
 * Forwards chat messages through {@link TriggerTracker#evaluateAll(
 * String, TriggerTracker.SenderType, String)} and invokes a consumer
 * for each resulting transition.
 */
public final class LegacyCategoryChatListener implements Listener {
    private final TriggerTracker engine;
    private final TransitionHandler onTransition;

    /**
     * @param engine matcher that turns chat into transitions.
     * @param onTransition called once per transition the engine emits.
     */
    public LegacyCategoryChatListener(TriggerTracker engine,
            TransitionHandler onTransition) {
        // Both collaborators are required; a null fails at construction instead of inside the
        // async chat handler.
        if (engine == null) {
            throw new IllegalArgumentException("engine must not be null");
        }
        if (onTransition == null) {
            throw new IllegalArgumentException("onTransition must not be null");
        }
        this.engine = engine;
        this.onTransition = onTransition;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        try {
            // A missing player passes a null sender name through to the engine.
            String senderName = event.getPlayer() == null
                    ? null
                    : event.getPlayer().getName();
            // This runs on the chat event's thread, which may not be the server thread, so the
            // engine and handler must tolerate that.
            forward(engine.evaluateAll(event.getMessage(),
                    TriggerTracker.SenderType.PLAYER, senderName));
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyCategoryChatListener#onAsyncPlayerChat", t);
        }
    }

    /**
     * Forwards each result to the consumer.
     *
     * @param results result list returned by {@link TriggerTracker}.
     */
    void forward(List<TriggerTracker.TriggerResult> results) {
        // Results are handled in list order. A throwing handler skips the rest; from the chat
        // handler, the exception is logged once.
        for (TriggerTracker.TriggerResult result : results) {
            onTransition.handleTransition(result);
        }
    }

    /** Receives one transition produced by chat evaluation. */
    public interface TransitionHandler {
        /**
         * Handles a transition decided by {@link TriggerTracker}.
         * Called on whatever thread Bukkit dispatched the
         * {@link AsyncPlayerChatEvent} on (not necessarily the server thread).
         *
         * @param result the transition from the engine.
         */
        void handleTransition(TriggerTracker.TriggerResult result);
    }
}
