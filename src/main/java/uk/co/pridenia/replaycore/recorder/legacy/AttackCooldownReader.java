package uk.co.pridenia.replaycore.recorder.legacy;

import java.lang.reflect.Method;

import org.bukkit.entity.Player;

/**
 * Reflective reader for a player's attack cooldown.
 *
 * <p>Servers that expose {@code Player.getAttackCooldown()} report the melee attack
 * charge through it. Servers without the method are handled
 * <em>reflectively and defensively</em>: a missing method or any invocation error makes
 * the reader report {@value #NO_COOLDOWN} and stop retrying until {@link #reset()}.
 *
 * <p>The reflected {@link java.lang.reflect.Method} handle is cached after the first
 * resolution.
 */
final class AttackCooldownReader {

    /** Returned by {@link #attackCooldown} when the cooldown is unavailable. */
    static final float NO_COOLDOWN = -1.0f;

    /** Resolved {@code getAttackCooldown()} handle, or null until first resolved. */
    private static volatile Method cooldownMethod;

    /** Set once reflection has failed; no retry until {@link #reset()}. */
    private static volatile boolean unsupported;

    private AttackCooldownReader() {
    }

    /** Clears the cached handle and the failure flag. */
    static void reset() {
        // The next read after this re-resolves the method.
        cooldownMethod = null;
        unsupported = false;
    }

    /**
     * Reads the player's current attack cooldown.
     *
     * @return the cooldown value, or {@link #NO_COOLDOWN} if the method is not
     *         available or the read failed.
     */
    static float attackCooldown(Player player) {
        if (unsupported || (player == null))
            return NO_COOLDOWN;
        try {
            Method method = cooldownMethod;
            if ((method == null)) {
                // Resolved from the first player's runtime class, then reused for every player.
                method = player.getClass().getMethod("getAttackCooldown");
                // A racy publish is harmless: concurrent resolvers store the same method.
                cooldownMethod = method;
            }
            Object value = method.invoke(player);
            // A float return arrives boxed from invoke.
            if ((value instanceof Float))
                return (Float) value;
            // Any non-Float result counts as unavailable for this call.
            return NO_COOLDOWN;
        } catch (NoSuchMethodException e) {
            // Any failure, even a RuntimeException for one player, disables reading for every
            // player until reset.
            unsupported = true;
            return NO_COOLDOWN;
        } catch (ReflectiveOperationException e) {
            unsupported = true;
            return NO_COOLDOWN;
        } catch (RuntimeException e) {
            unsupported = true;
            return NO_COOLDOWN;
        }
    }
}
