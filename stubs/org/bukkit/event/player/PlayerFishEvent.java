// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player fished. */
public class PlayerFishEvent extends PlayerEvent implements Cancellable {

    private final Entity entity;
    private final FishHook hookEntity;
    private final State state;
    private boolean cancelled;

    public PlayerFishEvent(final Player player, final Entity entity, final FishHook hookEntity, final State state) {
        super(player);
        this.entity = entity;
        this.hookEntity = hookEntity;
        this.state = state;
    }

    /** The entity caught, or {@code null}. */
    public Entity getCaught() {
        return entity;
    }

    public FishHook getHook() {
        return hookEntity;
    }

    public State getState() {
        return state;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    /** The stage of fishing. */
    public enum State {
        FISHING, CAUGHT_FISH, CAUGHT_ENTITY, IN_GROUND, FAILED_ATTEMPT, REEL_IN, BITE, LURED
    }
}
