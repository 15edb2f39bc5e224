package uk.co.pridenia.replaycore.recorder.modern.mcb;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.BroadcastMessageEvent;

/**
 * Feeds player chat and server broadcasts, as plain text, into the
 * category-chat engine. MONITOR + ignoreCancelled; every body is wrapped so
 * one bad chat event never breaks the listener dispatch chain. This listener
 * does not log or store chat content itself. Emitted transitions are
 * delivered to the injected sink.
 */
public final class CategoryChatListener implements Listener {

    private final uk.co.pridenia.replaycore.internal.modern.mcb.bp engine;
    private final Consumer<uk.co.pridenia.replaycore.internal.modern.mcb.bp.f> onTransition;

    public CategoryChatListener(uk.co.pridenia.replaycore.internal.modern.mcb.bp engine,
            Consumer<uk.co.pridenia.replaycore.internal.modern.mcb.bp.f> onTransition) {
        this.engine = Objects.requireNonNull(engine, "engine");
        this.onTransition = Objects.requireNonNull(onTransition, "onTransition");
    }

    /**
     * Paper can fire AsyncChatEvent off the main thread, so the engine and the sink may be called
     * from that thread.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        try {
            // Only plain text reaches the engine; formatting is dropped.
            String body = PlainTextComponentSerializer.plainText().serialize(event.message());
            forward(engine.b(body, uk.co.pridenia.replaycore.internal.modern.mcb.bp.c.PLAYER,
                    event.getPlayer().getName()));
        } catch (Throwable t) {
            ac.a("CategoryChatListener#onAsyncChat", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBroadcastMessage(BroadcastMessageEvent event) {
        try {
            String body = PlainTextComponentSerializer.plainText().serialize(event.message());
            // Broadcasts have no sender, so null is passed with SYSTEM.
            forward(engine.b(body, uk.co.pridenia.replaycore.internal.modern.mcb.bp.c.SYSTEM, null));
        } catch (Throwable t) {
            ac.a("CategoryChatListener#onBroadcastMessage", t);
        }
    }

    /** Passes every emitted transition to the sink. */
    void forward(List<uk.co.pridenia.replaycore.internal.modern.mcb.bp.f> transitions) {
        // Transitions go to the sink in list order. A sink exception skips the rest for that event
        // and is logged by the calling handler.
        for (uk.co.pridenia.replaycore.internal.modern.mcb.bp.f t : transitions) {
            onTransition.accept(t);
        }
    }
}
