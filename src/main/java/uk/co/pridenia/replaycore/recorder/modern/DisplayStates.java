/*
 * Reads an entity's transformation, billboard, interpolation timings and brightness by reflection
 * into a plain DisplayState, so any entity can be passed and getters that are missing or fail just
 * leave defaults. Each group is read in its own try, so one failing group doesn't stop the others.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.Locale;

import org.bukkit.entity.Entity;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class DisplayStates {
    private DisplayStates() {
    }

    /**
     * The defaults are the identity transform (zero translation, quaternions with w = 1, scale 1),
     * so a missing or failed transformation read looks the same as an untransformed display.
     */
    static final class DisplayState {
        float translationX;
        float translationY;
        float translationZ;
        float leftRotationX;
        float leftRotationY;
        float leftRotationZ;
        float leftRotationW = 1f;
        float rightRotationX;
        float rightRotationY;
        float rightRotationZ;
        float rightRotationW = 1f;
        float scaleX = 1f;
        float scaleY = 1f;
        float scaleZ = 1f;
        /**
         * True only when at least one component differs from the identity values, e.g. a scale of
         * (1, 2, 1) sets it.
         */
        boolean hasTransform;
        /**
         * Lower-cased billboard value, or null when it can't be read.
         */
        String billboard;
        int interpolationDuration;
        int interpolationDelay;
        int blockLight;
        int skyLight;
        /**
         * Set only when getBrightness returned a non-null object; blockLight and skyLight stay 0
         * otherwise.
         */
        boolean hasBrightness;
    }

    static DisplayState capture(Entity entity) {
        DisplayState state = new DisplayState();
        try {
            // getMethod finds only public methods, inherited ones included; any failure here skips
            // the whole transformation and keeps the defaults.
            Object transformationObject = entity.getClass().getMethod("getTransformation").invoke(entity);
            if (transformationObject instanceof Transformation) {
                Transformation transformation = (Transformation) transformationObject;
                Vector3f translation = transformation.getTranslation();
                Quaternionf leftRotation = transformation.getLeftRotation();
                Quaternionf rightRotation = transformation.getRightRotation();
                Vector3f scale = transformation.getScale();
                state.translationX = translation.x;
                state.translationY = translation.y;
                state.translationZ = translation.z;
                state.leftRotationX = leftRotation.x;
                state.leftRotationY = leftRotation.y;
                state.leftRotationZ = leftRotation.z;
                state.leftRotationW = leftRotation.w;
                state.rightRotationX = rightRotation.x;
                state.rightRotationY = rightRotation.y;
                state.rightRotationZ = rightRotation.z;
                state.rightRotationW = rightRotation.w;
                state.scaleX = scale.x;
                state.scaleY = scale.y;
                state.scaleZ = scale.z;
                // Exact float comparison is used, so even a translation of 0.001 counts as a
                // transform.
                state.hasTransform = state.translationX != 0f || state.translationY != 0f
                        || state.translationZ != 0f || state.leftRotationX != 0f
                        || state.leftRotationY != 0f || state.leftRotationZ != 0f
                        || state.leftRotationW != 1f || state.rightRotationX != 0f
                        || state.rightRotationY != 0f || state.rightRotationZ != 0f
                        || state.rightRotationW != 1f || state.scaleX != 1f
                        || state.scaleY != 1f || state.scaleZ != 1f;
            }
        } catch (Throwable ignored) {
        }
        state.billboard = readString(entity, "getBillboard");
        state.interpolationDuration = readInt(entity, "getInterpolationDuration", 0);
        state.interpolationDelay = readInt(entity, "getInterpolationDelay", 0);
        try {
            Object brightness = entity.getClass().getMethod("getBrightness").invoke(entity);
            if (brightness != null) {
                // If either getter fails, that level falls back to 0 while hasBrightness is still
                // set.
                state.blockLight = readInt(brightness, "getBlockLight", 0);
                state.skyLight = readInt(brightness, "getSkyLight", 0);
                state.hasBrightness = true;
            }
        } catch (Throwable ignored) {
        }
        return state;
    }

    private static String readString(Entity entity, String methodName) {
        try {
            Object value = entity.getClass().getMethod(methodName).invoke(entity);
            // Locale.ROOT makes the lower-casing the same under any default locale; a null return
            // stays null rather than becoming text.
            return value == null ? null : value.toString().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int readInt(Object source, String methodName, int fallback) {
        try {
            Object value = source.getClass().getMethod(methodName).invoke(source);
            // A Number result is narrowed with intValue, so a long or double is truncated; a
            // non-number or a failing call gives the fallback.
            return value instanceof Number ? ((Number) value).intValue() : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }
}
