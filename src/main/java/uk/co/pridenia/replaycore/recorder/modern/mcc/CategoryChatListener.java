/*
 * Feeds player chat and server broadcasts, reduced to plain text, into the bp engine's b method,
 * then passes each bp.f that b returns to the onTransition consumer in list order. Both handlers
 * run at MONITOR, skip cancelled events, and catch any throwable and report it to ac.a.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.BroadcastMessageEvent;

import uk.co.pridenia.replaycore.internal.modern.mcc.bp;

public final class CategoryChatListener implements Listener {

    private final bp engine;
    private final Consumer<bp.f> onTransition;

    public CategoryChatListener(bp engine, Consumer<bp.f> onTransition) {
        this.engine = Objects.requireNonNull(engine, "engine");
        this.onTransition = Objects.requireNonNull(onTransition, "onTransition");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        try {
            String plain = PlainTextComponentSerializer.plainText().serialize(event.message());
            String culprit = event.getPlayer().getName();
            // Player chat is tagged PLAYER with the sender's name as culprit; broadcasts below use
            // SYSTEM with a null culprit.
            forward(engine.b(plain, bp.c.PLAYER, culprit));
        } catch (Throwable t) {
            ac.a("CategoryChatListener#onAsyncChat", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBroadcastMessage(BroadcastMessageEvent event) {
        try {
            String plain = PlainTextComponentSerializer.plainText().serialize(event.message());
            forward(engine.b(plain, bp.c.SYSTEM, null));
        } catch (Throwable t) {
            ac.a("CategoryChatListener#onBroadcastMessage", t);
        }
    }

    /**
     * An empty list forwards nothing, and a consumer that throws stops the remaining transitions,
     * with the calling handler's catch reporting it.
     */
    void forward(List<bp.f> transitions) {
        for (bp.f transition : transitions) {
            onTransition.accept(transition);
        }
    }
}
