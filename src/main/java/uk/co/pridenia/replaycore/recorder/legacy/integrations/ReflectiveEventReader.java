/*
 * Pulls bookmark fields out of an event object of unknown type by trying lists of conventional
 * no-argument getter names in order through reflection. Each lookup takes the first getter that
 * exists and returns non-null. Missing methods and getter exceptions become null, so callers get
 * null or the given fallback. metadata requires a non-null event, since it reads the event's class
 * name.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

final class ReflectiveEventReader {
    private ReflectiveEventReader() {
    }

    /**
     * The actor getter is tried first. A Player yields its UUID directly, and any other non-null
     * object is asked for getUniqueId. If that fails, event-level UUID getters are tried,
     * accepting a UUID or a UUID-formatted string. An unparseable string gives null.
     */
    static UUID playerUuid(Object event) {
        Object direct = firstObject(event, "getPlayer", "getKiller", "getAttacker",
                "getDamager", "getVictim");
        if (direct instanceof Player player) {
            return player.getUniqueId();
        }
        Object uuid = call(direct, "getUniqueId");
        if (uuid instanceof UUID) {
            return (UUID) uuid;
        }
        uuid = firstObject(event, "getPlayerUUID", "getPlayerUuid", "getUuid", "getUniqueId");
        if (uuid instanceof UUID) {
            return (UUID) uuid;
        }
        if (uuid instanceof String) {
            try {
                return UUID.fromString((String) uuid);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return null;
    }

    static String playerName(Object event) {
        Object direct = firstObject(event, "getPlayer", "getKiller", "getAttacker",
                "getDamager", "getVictim");
        // Uses the same actor getters as playerUuid, so the name and UUID normally come from the
        // same object.
        if (direct instanceof Player player) {
            return player.getName();
        }
        Object name = call(direct, "getName");
        // A blank name from the actor is ignored in favour of the event's own getPlayerName or
        // getName.
        if (name instanceof String && !((String) name).trim().isEmpty()) {
            return (String) name;
        }
        name = firstObject(event, "getPlayerName", "getName");
        return name instanceof String ? (String) name : null;
    }

    static String arenaId(Object event) {
        Object arena = firstObject(event, "getArena", "getGame", "getMatch", "getRound");
        // Looks for an id on the nested arena, game, match or round object first. If none is
        // found, flat id getters on the event are used. String.valueOf turns numeric ids into
        // text.
        Object id = firstObject(arena, "getId", "getName", "getDisplayName");
        if (id != null) {
            return String.valueOf(id);
        }
        Object flat = firstObject(event, "getArenaName", "getArenaId", "getGameId",
                "getMatchId", "getKitName");
        return flat == null ? null : String.valueOf(flat);
    }

    static String message(Object event, String fallback) {
        // The first non-null check, flag, reason or cause value is rendered with toString. The
        // binding's fallback message is used only when every getter is absent or returns null.
        Object message = firstObject(event, "getCheckName", "getCheck", "getHackType",
                "getFlag", "getReason", "getCause");
        return message == null ? fallback : String.valueOf(message);
    }

    static Map<String, String> metadata(Object event) {
        // The LinkedHashMap keeps entries in insertion order: event, team, bed, kit, check, vl,
        // experimental. A key is omitted when its getters are missing or its value is blank.
        LinkedHashMap<String, String> metadata = new LinkedHashMap<>();
        add(metadata, "event", event.getClass().getName());
        add(metadata, "team", firstObject(event, "getTeam", "getTeamName"));
        add(metadata, "bed", firstObject(event, "getBed", "getBedLocation"));
        add(metadata, "kit", firstObject(event, "getKit", "getKitName"));
        add(metadata, "check", firstObject(event, "getCheckName", "getCheck"));
        add(metadata, "vl", firstObject(event, "getViolations", "getViolationLevel", "getVl"));
        add(metadata, "experimental", firstObject(event, "isExperimental"));
        return metadata;
    }

    static Object arenaObject(Object event) {
        return firstObject(event, "getArena", "getGame", "getMatch", "getRound");
    }

    /**
     * Values are trimmed, and blank results are dropped. Keys are lower-cased with Locale.ROOT.
     */
    private static void add(Map<String, String> metadata, String key, Object value) {
        if (value == null) {
            return;
        }
        String string = String.valueOf(value).trim();
        if (!string.isEmpty()) {
            metadata.put(key.toLowerCase(Locale.ROOT), string);
        }
    }

    private static Object firstObject(Object owner, String... methods) {
        if (owner == null) {
            return null;
        }
        for (String method : methods) {
            Object value = call(owner, method);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static Object call(Object owner, String method) {
        if (owner == null) {
            return null;
        }
        try {
            Method candidate = owner.getClass().getMethod(method);
            if (candidate.getParameterTypes().length != 0) {
                return null;
            }
            return candidate.invoke(owner);
        } catch (ReflectiveOperationException ignored) {
            return null;
        } catch (LinkageError ignored) {
            return null;
        }
    }
}
