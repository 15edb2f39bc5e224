package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflective LuckPerms lookup of a player's prefix, suffix and primary group.
 *
 * All LuckPerms references are resolved through {@link Class#forName} so the plugin classpath
 * does not need to compile against {@code net.luckperms.api.*}. If LuckPerms is absent or the
 * API surface differs (missing methods, etc.) every code path returns {@code null}.
 */
public final class LuckPermsMetaLookup {

    private static final int MAX_LENGTH = 512;

    /** In-memory cache. Detection only runs once per UUID until the entry is evicted. */
    public static final class MetaCache {

        /**
         * Misses are cached as "" because ConcurrentHashMap rejects null values. lookup maps ""
         * back to null, so a failed detection is not retried until evict.
         */
        private static final String EMPTY = "";

        private final Map<UUID, String> cache = new ConcurrentHashMap<>();

        /** Return the meta string for the UUID, detecting once if needed. {@code null} means "no event". */
        public String lookup(final UUID uuid) {
            if (uuid == null) {
                return null;
            }
            // Get and put are separate steps, so two threads can both detect the same UUID; the
            // later put wins.
            final String existing = cache.get(uuid);
            if (existing != null) {
                return existing.isEmpty() ? null : existing;
            }
            final String detected = LuckPermsMetaLookup.lookupMeta(uuid);
            cache.put(uuid, detected == null ? EMPTY : detected);
            return detected;
        }

        /** Drop the cache entry for a UUID. */
        public void evict(final UUID uuid) {
            cache.remove(uuid);
        }
    }

    private LuckPermsMetaLookup() {
        // utility class
    }

    /**
     * Entries come in the order pf, sf, pg, and absent ones are skipped. Prefix "[A;B]" with group
     * "default" gives "pf=[A\;B];pg=default;". Returns null when nothing is present or any step
     * fails.
     */
    static String lookupMeta(final UUID uuid) {
        try {
            final Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
            final Object api = providerClass.getMethod("get").invoke(null);
            if (api == null) {
                return null;
            }
            final Object userManager = invokeNoArg(api, "getUserManager");
            if (userManager == null) {
                return null;
            }
            final Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, uuid);
            if (user == null) {
                return null;
            }
            final Object cachedData = invokeNoArg(user, "getCachedData");
            // Prefix and suffix need the cached meta data, but the primary group is read from the
            // user directly, so it can appear alone.
            final Object metaData = cachedData == null ? null : getMetaData(cachedData);
            final String prefix = metaData == null ? null : asNonEmptyString(invokeNoArg(metaData, "getPrefix"));
            final String suffix = metaData == null ? null : asNonEmptyString(invokeNoArg(metaData, "getSuffix"));
            final String primaryGroup = asNonEmptyString(invokeNoArg(user, "getPrimaryGroup"));

            final StringBuilder out = new StringBuilder(48);
            appendEntry(out, "pf", prefix);
            appendEntry(out, "sf", suffix);
            appendEntry(out, "pg", primaryGroup);

            if (out.length() == 0) {
                return null;
            }
            // The cut counts chars and can end inside an entry or right after an escape backslash.
            if (out.length() > MAX_LENGTH) {
                return out.substring(0, MAX_LENGTH);
            }
            return out.toString();
        } catch (final Throwable error) {
            // LuckPerms not present, API mismatch, or any runtime failure: no event is better than a corrupt one.
            return null;
        }
    }

    /**
     * Tries the no-argument getMetaData first, then getMetaData(QueryOptions.nonContextual()).
     */
    private static Object getMetaData(final Object cachedData) {
        try {
            return cachedData.getClass().getMethod("getMetaData").invoke(cachedData);
        } catch (final NoSuchMethodException ignored) {
            try {
                final Class<?> queryOptionsClass = Class.forName("net.luckperms.api.query.QueryOptions");
                final Object nonContextual = queryOptionsClass.getMethod("nonContextual").invoke(null);
                return cachedData.getClass().getMethod("getMetaData", queryOptionsClass).invoke(cachedData, nonContextual);
            } catch (final Throwable ignoredAgain) {
                return null;
            }
        } catch (final Throwable other) {
            return null;
        }
    }

    private static void appendEntry(final StringBuilder out, final String key, final String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        out.append(key).append('=').append(escape(value)).append(';');
    }

    /**
     * Backslash is escaped too, so "a\b" becomes "a\\b" and an escaped ';' or '=' stays
     * distinguishable from a literal backslash.
     */
    private static String escape(final String raw) {
        final StringBuilder sb = new StringBuilder(raw.length() + 4);
        for (int index = 0; index < raw.length(); index++) {
            final char current = raw.charAt(index);
            if (current == '\\' || current == ';' || current == '=') {
                sb.append('\\');
            }
            sb.append(current);
        }
        return sb.toString();
    }

    /**
     * Any non-String result, including null, counts as absent.
     */
    private static String asNonEmptyString(final Object value) {
        if (!(value instanceof String)) {
            return null;
        }
        final String s = (String) value;
        return s.isEmpty() ? null : s;
    }

    private static Object invokeNoArg(final Object target, final String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }
}
