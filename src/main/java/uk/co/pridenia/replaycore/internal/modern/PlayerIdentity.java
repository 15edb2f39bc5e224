package uk.co.pridenia.replaycore.internal.modern;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extracts per-player client identity — skin texture, client brand, and client version.
 *
 * <p>Everything is best-effort and reflective, and every failure yields null/absent rather than an
 * error. The texture is read from the player's game profile. The version is read from ViaVersion
 * when present, with PacketEvents as a fallback; both are looked up at runtime by class name, so
 * this class never references ViaVersion or PacketEvents directly.
 */
public final class PlayerIdentity {

    /** A resolved identity snapshot. Any field may be null; a record with all-null carries nothing. */
    public static final class ProfileInfo {
        public final String texture;
        public final String brand;
        public final String version;

        ProfileInfo(String texture, String brand, String version) {
            this.texture = texture;
            this.brand = brand;
            this.version = version;
        }
    }

    /**
     * This single shared instance stands for "nothing resolved".
     */
    private static final ProfileInfo EMPTY = new ProfileInfo(null, null, null);

    private PlayerIdentity() {
    }

    /**
     * Per-player cache of resolved {@link ProfileInfo}: identity is computed at most once per UUID
     * until {@link #remove} clears the entry.
     */
    public static final class ProfileCache {
        private final Map<UUID, ProfileInfo> cache = new ConcurrentHashMap<>();

        /**
         * Return the cached {@link ProfileInfo} for {@code uuid}, resolving and caching it on a miss.
         * When no version could be resolved, a non-empty {@code gameModeName} is used as the version.
         */
        public ProfileInfo resolve(UUID uuid, Object player, String gameModeName) {
            // uuid must be non-null: ConcurrentHashMap rejects null keys with
            // NullPointerException.
            ProfileInfo cached = cache.get(uuid);
            if (cached != null) {
                return cached;
            }
            // Empty results are cached as well. A player whose lookups all failed is not retried
            // until remove().
            ProfileInfo resolved = resolveProfile(player);
            // Fall back to the caller-supplied version when none was resolved.
            if (resolved.version == null && gameModeName != null && !gameModeName.isEmpty()) {
                resolved = new ProfileInfo(resolved.texture, resolved.brand, gameModeName);
            }
            cache.put(uuid, resolved);
            return resolved;
        }

        /** Drop the cached identity for a player. */
        public void remove(UUID uuid) {
            cache.remove(uuid);
        }
    }

    /** Resolve identity info for a player, never throwing. {@code player} may be null. */
    static ProfileInfo resolveProfile(Object player) {
        // A null player yields EMPTY with no reflection attempted.
        if (player == null) {
            return EMPTY;
        }
        String texture = textureValue(player);
        String brand = clientBrand(player);
        String version = version(player);
        // An all-null result collapses to the shared EMPTY instance.
        if (texture == null && brand == null && version == null) {
            return EMPTY;
        }
        return new ProfileInfo(texture, brand, version);
    }

    /**
     * Read the skin texture (the player's {@code textures} property value) reflectively, or null
     * when unavailable. Never throws.
     */
    static String textureValue(Object player) {
        try {
            // If getProfile does not exist, the outer catch returns null at once. The handle
            // fallback runs only when getProfile exists and returns null.
            Object profile = invokeGetter(player, "getProfile");
            if (profile == null) {
                // Fall back to the handle's profile.
                Object handle = invokeGetter(player, "getHandle");
                if (handle != null) {
                    profile = invokeGetter(handle, "getProfile");
                }
            }
            if (profile == null) {
                return null;
            }
            Object properties = invokeGetter(profile, "getProperties");
            if (properties == null) {
                return null;
            }
            // get(Object) is looked up on the runtime class of the properties object. Any
            // reflective failure ends in null via the catch.
            Object textures = properties.getClass().getMethod("get", Object.class).invoke(properties, "textures");
            if (!(textures instanceof Collection)) {
                return null;
            }
            // The first non-empty value wins; null entries and empty values are skipped.
            for (Object property : (Collection<?>) textures) {
                if (property == null) {
                    continue;
                }
                String value = extractTextureValue(property);
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            }
            return null;
        } catch (Throwable ex) {
            return null;
        }
    }

    /** Read the {@code getValue()} or {@code value()} string off a property. */
    private static String extractTextureValue(Object property) {
        try {
            // getValue is tried first. A missing method or a non-String result falls through to
            // value().
            Object value = invokeGetter(property, "getValue");
            if (value instanceof String) {
                return (String) value;
            }
        } catch (Throwable ignored) {
            // Fall through to the value() accessor below.
        }
        try {
            Object value = invokeGetter(property, "value");
            return value instanceof String ? (String) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Read the player's client brand name, or null when none is available or the API is absent.
     */
    static String clientBrand(Object player) {
        try {
            // A server without getClientBrandName throws here and yields null; a blank brand also
            // yields null.
            Object brand = invokeGetter(player, "getClientBrandName");
            if (!(brand instanceof String)) {
                return null;
            }
            String trimmed = ((String) brand).trim();
            return trimmed.isEmpty() ? null : trimmed;
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Read the player's client version name, or null. Prefers ViaVersion when present, falling back
     * to PacketEvents.
     */
    static String version(Object player) {
        // Without a UUID, PacketEvents is not tried either, even though it only needs the player
        // object.
        UUID uuid = uniqueId(player);
        if (uuid == null) {
            return null;
        }
        // When both libraries are present, ViaVersion's answer wins.
        String viaVersion = viaVersionName(uuid);
        if (viaVersion != null) {
            return viaVersion;
        }
        return packetEventsVersion(player);
    }

    /** Read the player's {@link UUID}, or null. */
    private static UUID uniqueId(Object player) {
        try {
            Object uniqueId = invokeGetter(player, "getUniqueId");
            return uniqueId instanceof UUID ? (UUID) uniqueId : null;
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Resolve a version name through ViaVersion's API, or null if ViaVersion is absent or has no
     * entry. The {@code com.viaversion} package is tried first, then the legacy {@code us.myles}
     * package.
     */
    static String viaVersionName(UUID uuid) {
        String name = lookupViaVersion(uuid,
                "com.viaversion.viaversion.api.Via",
                "com.viaversion.viaversion.api.protocol.version.ProtocolVersion");
        if (name != null) {
            return name;
        }
        return lookupViaVersion(uuid,
                "us.myles.ViaVersion.api.Via",
                "us.myles.ViaVersion.api.protocol.ProtocolVersion");
    }

    /** Reflectively run one ViaVersion API generation; returns its name or null. */
    private static String lookupViaVersion(UUID uuid, String apiClassName, String protocolVersionClassName) {
        try {
            Class<?> via = Class.forName(apiClassName);
            Object api = via.getMethod("getAPI").invoke(null);
            if (api == null) {
                return null;
            }
            Object code = api.getClass().getMethod("getPlayerVersion", UUID.class).invoke(api, uuid);
            if (!(code instanceof Number)) {
                return null;
            }
            int protocolCode = ((Number) code).intValue();
            // A negative protocol code is treated as unknown, not looked up.
            if (protocolCode < 0) {
                return null;
            }
            Class<?> protocolVersion = Class.forName(protocolVersionClassName);
            Object protocol = protocolVersion.getMethod("getProtocol", int.class).invoke(null, protocolCode);
            if (protocol == null) {
                return null;
            }
            Object name = invokeGetter(protocol, "getName");
            if (!(name instanceof String)) {
                return null;
            }
            String trimmed = ((String) name).trim();
            return trimmed.isEmpty() ? null : trimmed;
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Read the player's client version release name through the relocated PacketEvents API, or
     * null when PacketEvents is absent or has no version for the player.
     */
    static String packetEventsVersion(Object player) {
        try {
            // The class is loaded by name, so a missing PacketEvents ends in
            // ClassNotFoundException and null.
            Object api = Class.forName("uk.co.pridenia.replaycore.libs.packetevents.api.PacketEvents")
                    .getMethod("getAPI").invoke(null);
            if (api == null) {
                return null;
            }
            Object playerManager = invokeGetter(api, "getPlayerManager");
            if (playerManager == null) {
                return null;
            }
            // getMethod needs the exact declared parameter type Object; an overload taking another
            // type is not found.
            Object clientVersion = playerManager.getClass().getMethod("getClientVersion", Object.class)
                    .invoke(playerManager, player);
            if (clientVersion == null) {
                return null;
            }
            Object releaseName = invokeGetter(clientVersion, "getReleaseName");
            if (!(releaseName instanceof String)) {
                return null;
            }
            String trimmed = ((String) releaseName).trim();
            return trimmed.isEmpty() ? null : trimmed;
        } catch (Throwable ex) {
            return null;
        }
    }

    // -- small reflection helper -------------------------------------------------------------

    private static Object invokeGetter(Object target, String method) throws Exception {
        // Only public no-argument methods, including inherited ones, are found. Every reflective
        // failure propagates, and each caller catches Throwable.
        return target.getClass().getMethod(method).invoke(target);
    }
}
