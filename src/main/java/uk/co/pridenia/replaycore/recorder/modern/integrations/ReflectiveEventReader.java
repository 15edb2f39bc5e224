/*
 * Reads player, arena, reason, check and violation data from event objects of unknown type by
 * calling public no-argument getters by name. Each lookup tries a fixed list of getter names in
 * order and keeps the first non-null result, falling back to nested objects or further getter
 * lists when that fails. Missing methods and reflection failures give null rather than an
 * exception, so a getter an event lacks simply contributes no value.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class ReflectiveEventReader {

    private ReflectiveEventReader() {
    }

    /**
     * Tries an actor getter first, getPlayer before getKiller and so on. A Player gives its id
     * directly; any other returned object is asked for getUniqueId. Only then are id getters on
     * the event read, accepting a UUID or a parseable UUID string, with malformed text giving
     * null.
     */
    static UUID playerUuid(Object event) {
        Object direct = firstObject(event, "getPlayer", "getKiller", "getAttacker", "getDamager", "getVictim");
        if (direct instanceof Player) {
            return ((Player)direct).getUniqueId();
        }
        Object nestedId = call(direct, "getUniqueId");
        if (nestedId instanceof UUID) {
            return (UUID)nestedId;
        }
        Object uuid = firstObject(event, "getPlayerUUID", "getPlayerUuid", "getUuid", "getUniqueId");
        if (uuid instanceof UUID) {
            return (UUID)uuid;
        }
        if (uuid instanceof String) {
            try {
                return UUID.fromString((String)uuid);
            }
            catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Uses the same actor order as playerUuid; a blank name from a non-Player actor is skipped in
     * favour of getPlayerName or getName on the event itself, whose value is returned even if
     * blank.
     */
    static String playerName(Object event) {
        Object direct = firstObject(event, "getPlayer", "getKiller", "getAttacker", "getDamager", "getVictim");
        if (direct instanceof Player) {
            return ((Player)direct).getName();
        }
        Object nestedName = call(direct, "getName");
        if (nestedName instanceof String && !((String)nestedName).trim().isEmpty()) {
            return (String)nestedName;
        }
        Object name = firstObject(event, "getPlayerName", "getName");
        return name instanceof String ? (String)name : null;
    }

    /**
     * The arena-like object's id, name or display name is preferred; only when none is found are
     * the flat id getters on the event consulted, with values turned into text through
     * String.valueOf.
     */
    static String arenaId(Object event) {
        Object arena = firstObject(event, "getArena", "getGame", "getMatch", "getRound");
        Object arenaName = firstObject(arena, "getId", "getName", "getDisplayName");
        if (arenaName != null) {
            return String.valueOf(arenaName);
        }
        Object fallback = firstObject(event, "getArenaName", "getArenaId", "getGameId", "getMatchId", "getKitName");
        return fallback == null ? null : String.valueOf(fallback);
    }

    /**
     * The first reason-like getter wins, so an event with both getCheckName and getReason reports
     * the check name; with none, the binding's fallback message is used.
     */
    static String message(Object event, String fallback) {
        Object reason = firstObject(event, "getCheckName", "getCheck", "getHackType", "getFlag", "getReason", "getCause");
        return reason == null ? fallback : String.valueOf(reason);
    }

    /**
     * Falls back to Bukkit.getPlayer on the UUID from playerUuid, which yields null for a player
     * who is not online.
     */
    static Player resolvePlayer(Object event) {
        Object player = firstObject(event, "getPlayer", "getUser", "getViolator", "getAttacker");
        if (player instanceof Player) {
            return (Player)player;
        }
        Object nested = firstObject(player, "getBukkitPlayer", "getPlayer");
        if (nested instanceof Player) {
            return (Player)nested;
        }
        UUID uuid = playerUuid(event);
        return uuid == null ? null : Bukkit.getPlayer(uuid);
    }

    /**
     * A String value is returned as is; another object, such as an enum or a check instance, is
     * asked for getName, and its String.valueOf text is used when that gives no String.
     */
    static String checkName(Object event) {
        Object value = firstObject(event,
                "getCheckName", "getCheck", "getHackType", "getCheckType", "getType");
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String)value;
        }
        Object nestedName = call(value, "getName");
        return nestedName instanceof String ? (String)nestedName : String.valueOf(value);
    }

    /**
     * Returns -1 when no getter matches or the value is neither a number nor parseable text; text
     * such as " 12.9 " is trimmed, parsed and floored to 12.
     */
    static int violationLevel(Object event) {
        Object value = firstObject(event, "getViolations", "getViolationLevel", "getVl", "getVL", "getViolationLevels");
        if (value instanceof Number) {
            double d = ((Number)value).doubleValue();
            // Floor rather than truncate, so negatives round downward (e.g. -2.3 -> -3).
            return (int)Math.floor(d);
        }
        if (value instanceof String) {
            try {
                return (int)Math.floor(Double.parseDouble(((String)value).trim()));
            }
            catch (NumberFormatException ignored) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Keys keep insertion order, beginning with the event's class name, and a key is left out when
     * its getter returns null or blank text.
     */
    static Map<String, String> metadata(Object event) {
        LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
        add(values, "event", event.getClass().getName());
        add(values, "team", firstObject(event, "getTeam", "getTeamName"));
        add(values, "bed", firstObject(event, "getBed", "getBedLocation"));
        add(values, "kit", firstObject(event, "getKit", "getKitName"));
        add(values, "check", firstObject(event, "getCheckName", "getCheck"));
        add(values, "vl", firstObject(event, "getViolations", "getViolationLevel", "getVl"));
        add(values, "experimental", firstObject(event, "isExperimental"));
        return values;
    }

    private static void add(Map<String, String> values, String key, Object value) {
        if (value == null) {
            return;
        }
        String text = String.valueOf(value).trim();
        if (!text.isEmpty()) {
            values.put(key.toLowerCase(Locale.ROOT), text);
        }
    }

    /**
     * Returns the first non-null result, so a getter that exists but returns null lets the next
     * name be tried.
     */
    private static Object firstObject(Object target, String ... methods) {
        if (target == null) {
            return null;
        }
        for (String method : methods) {
            Object value = ReflectiveEventReader.call(target, method);
            if (value == null) continue;
            return value;
        }
        return null;
    }

    /**
     * getMethod finds public methods only, including inherited ones; a missing method, an access
     * failure or an exception thrown by the getter all come back as null.
     */
    private static Object call(Object target, String method) {
        if (target == null) {
            return null;
        }
        try {
            Method reflected = target.getClass().getMethod(method, new Class[0]);
            if (reflected.getParameterCount() != 0) {
                return null;
            }
            return reflected.invoke(target, new Object[0]);
        }
        catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }
}
