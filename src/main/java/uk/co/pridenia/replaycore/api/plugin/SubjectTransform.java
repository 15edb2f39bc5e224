/*
 * Holds one snapshot of an external subject's placement and motion in final fields that the
 * constructor sets once and plain accessors read back. The constructor checks only that the world
 * id and pose are non-null, so coordinates, angles and velocities are stored exactly as given,
 * with no range checks or normalising.
 */
package uk.co.pridenia.replaycore.api.plugin;

import java.util.Objects;
import java.util.UUID;

/**
 * Position, rotation, velocity and pose of an external subject.
 */
public final class SubjectTransform {
    private final UUID worldId;
    private final double x;
    private final double y;
    private final double z;
    /**
     * The four angles are separate floats, so yaw, head yaw and body yaw can differ from each
     * other; none is wrapped or clamped here.
     */
    private final float yaw;
    private final float pitch;
    private final float headYaw;
    private final float bodyYaw;
    /**
     * Velocity is stored independently of position; nothing here derives it from successive
     * transforms.
     */
    private final double velocityX;
    private final double velocityY;
    private final double velocityZ;
    private final boolean onGround;
    private final SubjectPose pose;

    /**
     * @param worldId world the subject is in, non-null
     * @param pose current pose, non-null
     */
    public SubjectTransform(final UUID worldId, final double x, final double y, final double z,
            final float yaw, final float pitch, final float headYaw, final float bodyYaw,
            final double velocityX, final double velocityY, final double velocityZ,
            final boolean onGround, final SubjectPose pose) {
        this.worldId = Objects.requireNonNull(worldId, "worldId must not be null");
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.headYaw = headYaw;
        this.bodyYaw = bodyYaw;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.velocityZ = velocityZ;
        this.onGround = onGround;
        // The pose is checked after the world id, so when both are null the world id's message is
        // the one reported.
        this.pose = Objects.requireNonNull(pose, "pose must not be null");
    }

    public UUID worldId() {
        return worldId;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public float yaw() {
        return yaw;
    }

    public float pitch() {
        return pitch;
    }

    public float headYaw() {
        return headYaw;
    }

    public float bodyYaw() {
        return bodyYaw;
    }

    public double velocityX() {
        return velocityX;
    }

    public double velocityY() {
        return velocityY;
    }

    public double velocityZ() {
        return velocityZ;
    }

    public boolean onGround() {
        return onGround;
    }

    public SubjectPose pose() {
        return pose;
    }
}
