// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** A mob picked (or dropped) a target. */
public class EntityTargetEvent extends EntityEvent implements Cancellable {

    private final Entity target;
    private final TargetReason reason;
    private boolean cancelled;

    public EntityTargetEvent(final Entity entity, final Entity target, final TargetReason reason) {
        super(entity);
        this.target = target;
        this.reason = reason;
    }

    /** The new target, or {@code null} when it drops its target. */
    public Entity getTarget() {
        return target;
    }

    public TargetReason getReason() {
        return reason;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    /** Why the target changed. */
    public enum TargetReason {
        TARGET_DIED, CLOSEST_PLAYER, TARGET_ATTACKED_ENTITY, TARGET_ATTACKED_OWNER, OWNER_ATTACKED_TARGET,
        FORGOT_TARGET, RANDOM_TARGET, CUSTOM, UNKNOWN
    }
}
