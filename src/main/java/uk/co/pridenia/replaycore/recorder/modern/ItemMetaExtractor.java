package uk.co.pridenia.replaycore.recorder.modern;

import java.net.URL;
import java.util.Collection;
import java.util.Locale;

import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

import uk.co.pridenia.replaycore.internal.modern.PlayerSkin;

/**
 * Reflective extraction of item-meta payloads — a player-head skin, a decorated-pot sherd quad and
 * a map id.
 *
 * <p>These meta APIs vary across server versions, so the recorder reads them reflectively rather
 * than compiling a hard dependency on one version's types: the skull skin arrives as a texture
 * Property on a PlayerProfile ({@link #captureSkull}), and decorated-pot sherds come off the
 * data-component system ({@link #captureDecoratedPot}, via {@link #captureComponentData}).
 * Every method is defensive: a meta type or API that isn't present on the running version degrades
 * to null instead of throwing.
 */
final class ItemMetaExtractor {

    private ItemMetaExtractor() {
    }

    /**
     * Reads the skin from a player-head meta into a {@link PlayerSkin} via
     * {@code skullMeta.getPlayerProfile()}. The player's UUID and name are captured too, from the
     * profile and/or the meta's owner fields.
     */
    static PlayerSkin captureSkull(Object skullMeta) {
        if (skullMeta == null) {
            return null;
        }
        // invokeGetter returns null for a null target, so a missing profile makes every read below
        // null without separate checks.
        Object profile = invokeGetter(skullMeta, "getPlayerProfile");
        String value = readTextureValue(profile);
        String url = readSkinUrl(profile);
        String model = readSkinModel(profile);

        // Profile values take priority; the meta's owner fields only fill whichever of uuid and
        // name is still null.
        String uuid = toText(invokeGetter(profile, "getUniqueId"));
        String name = toText(invokeGetter(profile, "getName"));
        if (name == null) {
            // Legacy meta exposes the owner as a name only.
            name = toText(invokeGetter(skullMeta, "getOwner"));
        }
        if (uuid == null) {
            Object owner = invokeGetter(skullMeta, "getOwningPlayer");
            uuid = toText(invokeGetter(owner, "getUniqueId"));
            if (name == null) {
                name = toText(invokeGetter(owner, "getName"));
            }
        }

        // The null sherd array marks this as a skin carrier. A carrier that reports itself empty
        // becomes null, so callers only ever see absence as null.
        PlayerSkin skin = new PlayerSkin(value, url, model, uuid, name, null);
        return skin.isEmpty() ? null : skin;
    }

    /**
     * Collects the four decorated-pot sherds off DataComponentTypes.POT_DECORATIONS. Returns null
     * when the type, accessor, or component is missing.
     */
    static PlayerSkin captureDecoratedPot(Object meta) {
        // This is null when the Paper component class or field is absent, and
        // invokeSingleArgMethod then returns null for a null argument.
        Object componentType = readStaticField(
                "io.papermc.paper.datacomponent.DataComponentTypes", "POT_DECORATIONS");
        return captureComponentData(meta, componentType);
    }

    /**
     * Invokes getData for the given component type and collects the payload's front / back /
     * left / right entries (each an {@code org.bukkit.Keyed} entry). Returns null when the
     * component type itself is unavailable or the target carries no data of that kind.
     */
    static PlayerSkin captureComponentData(Object meta, Object componentType) {
        // The overload is chosen by the component type's runtime class, so no compile-time
        // dependency on the component API is needed.
        Object data = invokeSingleArgMethod(meta, "getData", componentType);
        if (data == null) {
            return null;
        }
        String front = readKeyName(invokeGetter(data, "front"));
        String back = readKeyName(invokeGetter(data, "back"));
        String left = readKeyName(invokeGetter(data, "left"));
        String right = readKeyName(invokeGetter(data, "right"));
        // The array order is front, back, left, right; an unreadable side stays null in its
        // position.
        PlayerSkin skin = new PlayerSkin(null, null, null, null, null, new String[] {front, back, left, right});
        return skin.isEmpty() ? null : skin;
    }

    /** Reads a map item's MapView id into a {@link PlayerSkin} map-id carrier; null when no id is found. */
    static PlayerSkin captureMap(Object meta) {
        if (!(meta instanceof MapMeta)) {
            return null;
        }
        // -1 is the "not found" sentinel, so an id of 0 still counts as found.
        int mapId = -1;
        try {
            MapView view = ((MapMeta) meta).getMapView();
            if (view != null) {
                mapId = view.getId();
            }
        } catch (Throwable ignored) {
            // An unreadable map view leaves the id unset.
        }
        if (mapId < 0) {
            // Fall back to a direct getMapId() when the view path returned nothing.
            Object rawId = invokeGetter(meta, "getMapId");
            // Any Number return type is accepted, so an int, short or long getter all work.
            if (rawId instanceof Number) {
                mapId = ((Number) rawId).intValue();
            }
        }
        if (mapId < 0) {
            return null;
        }
        return new PlayerSkin(null, null, null, null, null, null, mapId);
    }

    /** profile.getProperties() is a collection of Property{name,value}; returns where name is "textures". */
    private static String readTextureValue(Object profile) {
        Object properties = invokeGetter(profile, "getProperties");
        if (!(properties instanceof Collection)) {
            return null;
        }
        // The first property named "textures" wins; any later ones are ignored.
        for (Object property : (Collection<?>) properties) {
            if ("textures".equals(toText(invokeGetter(property, "getName")))) {
                return toText(invokeGetter(property, "getValue"));
            }
        }
        return null;
    }

    /** profile.getTextures().getSkin() as text. */
    private static String readSkinUrl(Object profile) {
        Object textures = invokeGetter(profile, "getTextures");
        Object skin = invokeGetter(textures, "getSkin");
        // A URL is rendered with toString; any other type goes through String.valueOf.
        return skin instanceof URL ? skin.toString() : toText(skin);
    }

    /** profile.getTextures().getSkinModel() — narrowed to "wide"/"slim", else null. */
    private static String readSkinModel(Object profile) {
        Object textures = invokeGetter(profile, "getTextures");
        String raw = toText(invokeGetter(textures, "getSkinModel"));
        if (raw == null) {
            return null;
        }
        // Lowercasing uses Locale.ROOT so the match does not depend on the server's default
        // locale.
        String model = raw.toLowerCase(Locale.ROOT);
        // For example "SLIM" gives "slim", "CLASSIC" or "Wide" gives "wide", and anything else
        // gives null.
        return "slim".equals(model) ? "slim" : "wide".equals(model) || "classic".equals(model) ? "wide" : null;
    }

    /** An org.bukkit.Keyed sherd entry's namespaced key, or null. */
    private static String readKeyName(Object keyed) {
        return toText(invokeGetter(keyed, "getKey"));
    }

    /** Calls a zero-arg getter reflectively, returning null on any failure so absence degrades. */
    private static Object invokeGetter(Object target, String method) {
        if (target == null) {
            return null;
        }
        try {
            // Only public methods are found. Any exception, including an access failure on a
            // non-public class, yields null.
            return target.getClass().getMethod(method).invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Calls a single-argument method accepting the argument's runtime class, or null on failure. */
    private static Object invokeSingleArgMethod(Object target, String method, Object arg) {
        if (target == null || arg == null) {
            return null;
        }
        try {
            // getMethods has no defined order, so if several overloads accept the argument,
            // whichever comes first is invoked.
            for (java.lang.reflect.Method candidate : target.getClass().getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == 1
                        && candidate.getParameterTypes()[0].isInstance(arg)) {
                    return candidate.invoke(target, arg);
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Resolves a public static field's value, or null when the class/field is absent. */
    private static Object readStaticField(String className, String fieldName) {
        try {
            // Loading with initialize=false avoids running the class initialiser just to test
            // presence; reading the field still initialises it.
            return Class.forName(className, false, ItemMetaExtractor.class.getClassLoader())
                    .getField(fieldName)
                    .get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String toText(Object value) {
        // A null stays null rather than becoming the text "null".
        return value == null ? null : String.valueOf(value);
    }
}
