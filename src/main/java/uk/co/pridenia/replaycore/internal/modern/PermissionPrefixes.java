/*
 * Reads a player's prefix, suffix and primary group from LuckPerms through reflection, so there is
 * no compile-time dependency on it. The results are packed into a "pf=..;sf=..;pg=..;" string with
 * backslash escaping. PrefixCache keeps results per UUID in a concurrent map and stores "" for a
 * lookup that found nothing, so misses are not repeated until invalidate is called. Any failure,
 * including LuckPerms not being on the classpath, gives null.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflective LuckPerms lookup of a player's prefix, suffix and primary group.
 */
public final class PermissionPrefixes {

    /**
     * A longer summary is cut to its first 512 chars.
     */
    private static final int MAX_SUMMARY_LENGTH = 512;

    /** Per-player cache of lookup results; an empty string marks a lookup that found nothing. */
    public static final class PrefixCache {
        private static final String EMPTY = "";
        private final Map<UUID, String> cache = new ConcurrentHashMap<>();

        /**
         * A null UUID returns null and is not cached. This is a plain get followed by put, so two
         * first calls for the same UUID can each run the lookup, and the later put wins.
         */
        public String getPrefixSummary(UUID uuid) {
            if (uuid == null) {
                return null;
            }
            String cached = cache.get(uuid);
            if (cached != null) {
                return cached.isEmpty() ? null : cached;
            }
            String loaded = lookupPrefixSummary(uuid);
            cache.put(uuid, loaded == null ? EMPTY : loaded);
            return loaded;
        }

        /**
         * Invalidation is the only way to refresh a cached value or a cached miss. A null UUID
         * throws, because ConcurrentHashMap rejects null keys.
         */
        public void invalidate(UUID uuid) {
            cache.remove(uuid);
        }
    }

    private PermissionPrefixes() {
    }

    /** Performs the LuckPerms lookup, without ever throwing to the caller. */
    static String lookupPrefixSummary(UUID uuid) {
        try {
            // When LuckPerms is absent, this line throws ClassNotFoundException, which the catch
            // below turns into null. The static get is then invoked with a null target.
            Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
            Object api = providerClass.getMethod("get").invoke(null);
            if (api == null) {
                return null;
            }

            Object userManager = invokeNoArg(api, "getUserManager");
            if (userManager == null) {
                return null;
            }
            Method getUser = userManager.getClass().getMethod("getUser", UUID.class);
            Object user = getUser.invoke(userManager, uuid);
            if (user == null) {
                return null;
            }

            Object cachedData = invokeNoArg(user, "getCachedData");
            Object metaData = cachedData == null ? null : getMetaData(cachedData);
            String prefix = metaData == null ? null : asNonEmptyString(invokeNoArg(metaData, "getPrefix"));
            String suffix = metaData == null ? null : asNonEmptyString(invokeNoArg(metaData, "getSuffix"));
            // The primary group is read from the user directly, so it can still appear when the
            // metadata lookup gives null.
            String group = asNonEmptyString(invokeNoArg(user, "getPrimaryGroup"));

            StringBuilder summary = new StringBuilder(48);
            appendEntry(summary, "pf", prefix);
            appendEntry(summary, "sf", suffix);
            appendEntry(summary, "pg", group);
            // Entries keep the order pf, sf, pg, and absent ones are skipped. For example, if only
            // the group "admin" is found, the result is "pg=admin;". If nothing is found, the
            // result is null rather than "".
            if (summary.length() == 0) {
                return null;
            }
            if (summary.length() > MAX_SUMMARY_LENGTH) {
                return summary.substring(0, MAX_SUMMARY_LENGTH);
            }
            return summary.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * First tries a no-argument getMetaData. Only if that method does not exist does it fall back
     * to getMetaData(QueryOptions.nonContextual()). Any other failure on either path gives null.
     */
    private static Object getMetaData(Object cachedData) {
        try {
            Method nonContextual = cachedData.getClass().getMethod("getMetaData");
            return nonContextual.invoke(cachedData);
        } catch (NoSuchMethodException ignored) {
            try {
                Class<?> queryOptionsClass = Class.forName("net.luckperms.api.query.QueryOptions");
                Object queryOptions = queryOptionsClass.getMethod("nonContextual").invoke(null);
                Method getMetaData = cachedData.getClass().getMethod("getMetaData", queryOptionsClass);
                return getMetaData.invoke(cachedData, queryOptions);
            } catch (Throwable ignoredAgain) {
                return null;
            }
        } catch (Throwable ignoredAgain) {
            return null;
        }
    }

    private static void appendEntry(StringBuilder summary, String key, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        summary.append(key).append('=').append(escapeValue(value)).append(';');
    }

    /**
     * Escapes '\\', ';' and '=' with a backslash, so "a=b;" becomes "a\\=b\\;".
     */
    private static String escapeValue(String value) {
        StringBuilder escaped = new StringBuilder(value.length() + 4);
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\\' || ch == ';' || ch == '=') {
                escaped.append('\\');
            }
            escaped.append(ch);
        }
        return escaped.toString();
    }

    /**
     * A non-String result, including null, is treated as absent.
     */
    private static String asNonEmptyString(Object value) {
        if (!(value instanceof String)) {
            return null;
        }
        String string = (String) value;
        return string.isEmpty() ? null : string;
    }

    /**
     * Looks up public methods on the target's runtime class. Any exception is passed to the
     * caller's catch block.
     */
    private static Object invokeNoArg(Object target, String methodName) throws Exception {
        Method method = target.getClass().getMethod(methodName);
        return method.invoke(target);
    }
}
