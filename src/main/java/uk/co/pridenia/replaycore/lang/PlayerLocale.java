package uk.co.pridenia.replaycore.lang;

import java.lang.reflect.Method;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Reads a player's client locale by reflection, so servers whose API lacks an
 * accessor still work.
 *
 * <p>Everything here is static and stateless: a viewer can be console or
 * non-player, and the lookup never throws into a message path.</p>
 */
public final class PlayerLocale {

    /** {@code Player#getLocale()}, resolved once; null where the API lacks it. */
    private static final Method PLAYER_GET_LOCALE = resolvePlayerGetLocale();

    /**
     * This class has only static members and is never instantiated.
     */
    private PlayerLocale() {
    }

    /**
     * The lowercase locale code the player's client reported, or an empty
     * string when it cannot be read. Never null.
     */
    public static String of(CommandSender sender) {
        // A non-player gets "" here, which makes LangManager use the base wording.
        if (!(sender instanceof Player)) {
            return "";
        }
        Player player = (Player) sender;
        String locale = readModern(player);
        // An empty modern result also falls back to the legacy accessor.
        if (locale == null || locale.isEmpty()) {
            locale = readLegacy(player);
        }
        // Locale.ROOT avoids locale-specific case rules. For example, "en_GB" becomes "en_gb",
        // matching the lowercase overlay keys.
        return locale == null ? "" : locale.toLowerCase(Locale.ROOT);
    }

    /**
     * The language part of a locale code ({@code fr_ca -> fr}), used to fall
     * back from a region-specific file to its broader one.
     */
    public static String language(String locale) {
        if (locale == null) {
            return "";
        }
        int underscore = locale.indexOf('_');
        // "underscore > 0" means a leading underscore returns the code unchanged. A code without
        // an underscore is also returned as is, which lets callers skip a duplicate lookup.
        return underscore > 0 ? locale.substring(0, underscore) : locale;
    }

    /** Reads the locale through {@code Player#getLocale()}, when available. */
    private static String readModern(Player player) {
        if (PLAYER_GET_LOCALE == null) {
            return null;
        }
        try {
            Object result = PLAYER_GET_LOCALE.invoke(player);
            return result instanceof String ? (String) result : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    /**
     * The fallback through {@code Player#spigot().getLocale()}; null rather
     * than throwing when it is unavailable.
     */
    private static String readLegacy(Player player) {
        try {
            // Both methods are looked up on every call, and getLocale is found on the declared
            // public return type of spigot(), not on its runtime class.
            Method spigotMethod = Player.class.getMethod("spigot");
            Object spigot = spigotMethod.invoke(player);
            Object result = spigotMethod.getReturnType().getMethod("getLocale").invoke(spigot);
            return result instanceof String ? (String) result : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    /**
     * This runs once during class initialisation. A missing method leaves the field null, so
     * readModern returns null at once.
     */
    private static Method resolvePlayerGetLocale() {
        try {
            return Player.class.getMethod("getLocale");
        } catch (NoSuchMethodException | LinkageError missing) {
            return null;
        }
    }
}
