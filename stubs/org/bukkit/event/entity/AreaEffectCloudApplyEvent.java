// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.LivingEntity;

/** A lingering cloud applied its effects to the entities in it. */
public class AreaEffectCloudApplyEvent extends EntityEvent implements org.bukkit.event.Cancellable {

    private final List<LivingEntity> affectedEntities;

    public AreaEffectCloudApplyEvent(final AreaEffectCloud cloud, final List<LivingEntity> affectedEntities) {
        super(cloud);
        this.affectedEntities = affectedEntities;
    }

    @Override
    public AreaEffectCloud getEntity() {
        return (AreaEffectCloud) entity;
    }

    /** The entities the cloud applies to; listeners may remove some. */
    public List<LivingEntity> getAffectedEntities() {
        return affectedEntities;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        cancelled = cancel;
    }
}
