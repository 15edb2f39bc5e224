package uk.co.pridenia.replaycore.lang;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * {@code PlaceholderAPI} expansion for message text, reached by reflection so
 * the absence or version of that plugin can never break the messaging flow.
 */
public final class PlaceholderApiHook {

    /** {@code PlaceholderAPI.setPlaceholders(OfflinePlayer, String)}, or null when absent. */
    private final Method setPlaceholders;

    private PlaceholderApiHook(Method setPlaceholders) {
        this.setPlaceholders = setPlaceholders;
    }

    /**
     * Attach to {@code PlaceholderAPI} when it is enabled on this server and
     * its expansion entry point resolves. Otherwise the hook leaves every
     * string untouched.
     */
    public static PlaceholderApiHook detect() {
        // Before a server exists, the hook is inactive rather than throwing.
        if (Bukkit.getServer() == null || Bukkit.getPluginManager() == null
                || !Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return new PlaceholderApiHook(null);
        }
        try {
            // The class is looked up by name, so this compiles and loads without PlaceholderAPI
            // present.
            Class<?> api = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            Method method = api.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
            return new PlaceholderApiHook(method);
        } catch (ReflectiveOperationException | LinkageError absent) {
            return new PlaceholderApiHook(null);
        }
    }

    /** Whether {@code PlaceholderAPI} expansions will be applied. */
    public boolean active() {
        return setPlaceholders != null;
    }

    /**
     * Expand {@code text} for {@code player}. Returns the input unchanged when
     * the hook is inactive, there is no player, there are no placeholder
     * tokens, or the expansion fails.
     */
    public String expand(OfflinePlayer player, String text) {
        // PlaceholderAPI tokens are wrapped in percent signs. Text without a '%' skips the
        // reflective call.
        if (setPlaceholders == null || player == null || text == null || text.indexOf('%') < 0) {
            return text;
        }
        try {
            // The method is static, so the call uses a null receiver.
            Object result = setPlaceholders.invoke(null, player, text);
            // A non-string result leaves the original text in place.
            return result instanceof String ? (String) result : text;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError faulty) {
            return text;
        }
    }
}
