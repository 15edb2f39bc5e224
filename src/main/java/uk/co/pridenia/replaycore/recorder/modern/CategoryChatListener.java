/*
 * Converts player chat and server broadcasts to plain text, asks the trigger tracker for matches,
 * and passes each match to the transition callback in the order returned. Player chat is tagged as
 * a player sender with the player's name, and broadcasts are tagged as a system sender with no
 * name. Any failure is logged and never reaches the event.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.BroadcastMessageEvent;

import uk.co.pridenia.replaycore.internal.modern.TriggerTracker;

public final class CategoryChatListener implements Listener {
    private final TriggerTracker engine;
    private final Consumer<TriggerTracker.TriggerMatch> onTransition;

    public CategoryChatListener(
            TriggerTracker triggers,
            Consumer<TriggerTracker.TriggerMatch> onTransition) {
        this.engine = java.util.Objects.requireNonNull(triggers, "engine");
        this.onTransition = java.util.Objects.requireNonNull(onTransition, "onTransition");
    }

    /**
     * MONITOR with ignoreCancelled sees only chat that other handlers let through. AsyncChatEvent
     * can be delivered off the main server thread, so onTransition may run there too.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        try {
            String text = PlainTextComponentSerializer.plainText().serialize(event.message());
            forward(engine.findMatches(text, TriggerTracker.SenderType.PLAYER,
                    event.getPlayer().getName()));
        } catch (Throwable t) {
            CaptureErrorLog.logError("CategoryChatListener#onAsyncChat", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBroadcastMessage(BroadcastMessageEvent event) {
        try {
            String text = PlainTextComponentSerializer.plainText().serialize(event.message());
            forward(engine.findMatches(text, TriggerTracker.SenderType.SYSTEM, null));
        } catch (Throwable t) {
            CaptureErrorLog.logError("CategoryChatListener#onBroadcastMessage", t);
        }
    }

    /**
     * An empty match list calls nothing.
     */
    void forward(List<TriggerTracker.TriggerMatch> matches) {
        for (TriggerTracker.TriggerMatch match : matches) {
            onTransition.accept(match);
        }
    }
}
