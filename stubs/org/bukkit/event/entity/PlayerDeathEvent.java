// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/** A player died. */
public class PlayerDeathEvent extends EntityDeathEvent {

    private static final HandlerList HANDLERS = new HandlerList(PlayerDeathEvent.class);

    private final String deathMessage;

    public PlayerDeathEvent(final Player player, final String deathMessage) {
        super(player);
        this.deathMessage = deathMessage;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /** The message broadcast, or {@code null} for none. */
    public String getDeathMessage() {
        return deathMessage;
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    /** The death message as a component, or {@code null} for none. */
    public Component deathMessage() {
        return deathMessage == null ? null : LegacyComponentSerializer.legacySection().deserialize(deathMessage);
    }
}
