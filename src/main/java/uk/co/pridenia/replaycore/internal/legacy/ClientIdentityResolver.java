/*
 * Resolves a player's skin textures, client brand and client version from an untyped player object
 * by calling public methods through reflection, so no platform or plugin classes are needed at
 * compile time. resolve gathers the three fields independently, and a failed lookup leaves only
 * that field null. The client version comes from ViaVersion (current package, then legacy) and
 * falls back to PacketEvents. IdentityCache stores one result per UUID and returns it unchanged
 * until forget is called.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves a player's skin textures, client brand and client version.
 *
 * <p>Every lookup goes through reflection and yields {@code null} when the
 * relevant API is absent at runtime.
 */
public final class ClientIdentityResolver {

    /**
     * Only static members are used, so no instances are created.
     */
    private ClientIdentityResolver() {
    }

    /**
     * Caches the resolved {@link ClientIdentity} per player UUID.
     */
    public static final class IdentityCache {
        /**
         * ConcurrentHashMap rejects null keys, so callers must pass a non-null playerUuid to
         * getOrResolve and forget or a NullPointerException is thrown.
         */
        private final Map<UUID, ClientIdentity> identities = new ConcurrentHashMap<>();

        /**
         * The first call for a UUID resolves and stores the result. Later calls return that stored
         * value and ignore the new data and clientVersion until forget removes it. Empty results
         * are stored too, so a player whose lookups all failed is not retried.
         */
        public ClientIdentity getOrResolve(UUID playerUuid, Object data, String clientVersion) {
            ClientIdentity cached = identities.get(playerUuid);
            if (cached != null) {
                return cached;
            }
            // With null data, resolve returns the shared EMPTY instance, and the check below still
            // applies.
            ClientIdentity fresh = resolve(data);
            // Use the supplied version only when none was resolved.
            if (fresh.clientVersion == null && clientVersion != null && !clientVersion.isEmpty()) {
                // For example, a resolved identity of (textures, "vanilla", null) with a supplied
                // "1.20.4" becomes (textures, "vanilla", "1.20.4"). A blank supplied string is
                // ignored.
                fresh = new ClientIdentity(fresh.skinTextures, fresh.clientBrand, clientVersion);
            }
            identities.put(playerUuid, fresh);
            return fresh;
        }

        /**
         * After removal, the next getOrResolve for this UUID resolves again from whatever data it
         * is given.
         */
        public void forget(UUID playerUuid) {
            identities.remove(playerUuid);
        }
    }

    /** Immutable bundle of the three captured identity fields. */
    public static final class ClientIdentity {
        public final String skinTextures;
        public final String clientBrand;
        public final String clientVersion;

        ClientIdentity(String skinTextures, String clientBrand, String clientVersion) {
            this.skinTextures = skinTextures;
            this.clientBrand = clientBrand;
            this.clientVersion = clientVersion;
        }
    }

    /**
     * Returned both for null data and when all three lookups come back null, so these cases share
     * one instance.
     */
    private static final ClientIdentity EMPTY = new ClientIdentity(null, null, null);

    /**
     * Each extractor catches its own failures and returns null, so one missing API does not stop
     * the other two fields from resolving.
     */
    static ClientIdentity resolve(Object data) {
        if (data == null) {
            return EMPTY;
        }
        String skinTextures = extractTextures(data);
        String clientBrand = getClientBrand(data);
        String clientVersion = getClientVersion(data);
        if (skinTextures == null && clientBrand == null && clientVersion == null) {
            return EMPTY;
        }
        return new ClientIdentity(skinTextures, clientBrand, clientVersion);
    }

    /**
     * {@code data} is left untyped ({@code Object}) and resolved entirely via
     * reflection.
     */
    static String extractTextures(Object data) {
        try {
            // If data has no public getProfile method, invokeGetter throws and the method returns
            // null without trying getHandle. The handle path runs only when getProfile exists and
            // returns null.
            Object wrappedProfileObj = invokeGetter(data, "getProfile");
            if (wrappedProfileObj == null) {
                Object handle = invokeGetter(data, "getHandle");
                if (handle != null) {
                    wrappedProfileObj = invokeGetter(handle, "getProfile");
                }
            }
            if (wrappedProfileObj == null) {
                return null;
            }

            Object propertyMap = invokeGetter(wrappedProfileObj, "getProperties");
            if (propertyMap == null) {
                return null;
            }

            // The property map's get is looked up by its exact Object parameter, and its result
            // must be a Collection of property objects for the "textures" key.
            Method get = propertyMap.getClass().getMethod("get", Object.class);
            Object textures = get.invoke(propertyMap, "textures");
            if (!(textures instanceof Collection)) {
                return null;
            }

            Collection<?> values = (Collection<?>) textures;
            // Null entries are skipped, and the first property with a non-empty value wins. A
            // value of "" moves on to the next property.
            for (Object property : values) {
                if (property == null) {
                    continue;
                }
                String value = readTextureValue(property);
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Tries both {@code getValue()} and {@code value()} accessors. */
    private static String readTextureValue(Object property) {
        try {
            // getValue() is tried first. If it is missing, throws or returns a non-String, the
            // record-style value() accessor is tried.
            Object value = invokeGetter(property, "getValue");
            if (value instanceof String) {
                return (String) value;
            }
        } catch (Throwable ignored) {
        }

        try {
            Object value = invokeGetter(property, "value");
            return value instanceof String ? (String) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads {@code getClientBrandName()} from {@code data}; blank or missing
     * brands yield {@code null}.
     */
    static String getClientBrand(Object data) {
        try {
            Object brand = invokeGetter(data, "getClientBrandName");
            if (!(brand instanceof String)) {
                return null;
            }
            // Surrounding whitespace is removed, so a brand of "  " yields null and " vanilla "
            // yields "vanilla".
            String trimmed = ((String) brand).trim();
            return trimmed.isEmpty() ? null : trimmed;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Looks the version up through ViaVersion by the player's UUID, then falls
     * back to PacketEvents. Returns {@code null} when neither yields a name.
     */
    static String getClientVersion(Object data) {
        // Without a UUID from getUniqueId, neither source is tried, including PacketEvents, which
        // itself only needs data.
        UUID uuid = getPlayerUuid(data);
        if (uuid == null) {
            return null;
        }

        String viaName = getViaVersionName(uuid);
        if (viaName != null) {
            return viaName;
        }
        return getPacketEventsVersion(data);
    }

    private static UUID getPlayerUuid(Object data) {
        try {
            Object uuid = invokeGetter(data, "getUniqueId");
            return uuid instanceof UUID ? (UUID) uuid : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Tries the current ViaVersion API package first, then the legacy one. */
    static String getViaVersionName(UUID uuid) {
        // If the current Via class is absent, Class.forName throws inside lookupViaVersionName,
        // null comes back, and the legacy package names are tried next.
        String viaName = lookupViaVersionName(uuid,
                "com.viaversion.viaversion.api.Via",
                "com.viaversion.viaversion.api.protocol.version.ProtocolVersion");
        if (viaName != null) {
            return viaName;
        }
        return lookupViaVersionName(uuid,
                "us.myles.ViaVersion.api.Via",
                "us.myles.ViaVersion.api.protocol.ProtocolVersion");
    }

    private static String lookupViaVersionName(UUID uuid, String viaClassName, String protocolVersionClassName) {
        try {
            // getAPI is called as a static method, so the null target is ignored.
            Object api = Class.forName(viaClassName).getMethod("getAPI").invoke(null);
            if (api == null) {
                return null;
            }
            Object version = api.getClass().getMethod("getPlayerVersion", UUID.class).invoke(api, uuid);
            if (!(version instanceof Number)) {
                return null;
            }
            // The protocol number is read as an int, and negative values are treated as an unknown
            // version.
            int ordinal = ((Number) version).intValue();
            if (ordinal < 0) {
                return null;
            }

            Class<?> versionClass = Class.forName(protocolVersionClassName);
            // ProtocolVersion.getProtocol(int) is also static, and its result's getName supplies
            // the readable name.
            Object protocol = versionClass.getMethod("getProtocol", int.class).invoke(null, ordinal);
            if (protocol == null) {
                return null;
            }
            Object name = invokeGetter(protocol, "getName");
            if (!(name instanceof String)) {
                return null;
            }
            String trimmed = ((String) name).trim();
            return trimmed.isEmpty() ? null : trimmed;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * {@code data} is left as an untyped {@code Object} and resolved entirely
     * via reflection.
     */
    static String getPacketEventsVersion(Object data) {
        try {
            Class<?> apiClass = Class.forName("com.github.retrooper.packetevents.PacketEvents");
            Object api = apiClass.getMethod("getAPI").invoke(null);
            if (api == null) {
                return null;
            }

            Object playerManager = invokeGetter(api, "getPlayerManager");
            if (playerManager == null) {
                return null;
            }

            // The method is looked up with an exact Object parameter, so an overload that takes a
            // narrower type is not found.
            Method getClientVersion = playerManager.getClass().getMethod("getClientVersion", Object.class);
            Object clientVersion = getClientVersion.invoke(playerManager, data);
            if (clientVersion == null) {
                return null;
            }

            Object releaseName = invokeGetter(clientVersion, "getReleaseName");
            if (!(releaseName instanceof String)) {
                return null;
            }
            String trimmed = ((String) releaseName).trim();
            return trimmed.isEmpty() ? null : trimmed;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * getMethod finds only public no-argument methods, including inherited ones. A missing method
     * throws NoSuchMethodException and a null target throws NullPointerException, and every caller
     * catches these.
     */
    private static Object invokeGetter(Object target, String methodName) throws Exception {
        Method method = target.getClass().getMethod(methodName);
        return method.invoke(target);
    }
}
