// Stand-in of the PlaceholderAPI plug-in's API for this project's tests and runs (see stubs/standin).
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

import me.clip.placeholderapi.PlaceholderAPI;

/** Answers the {@code %<identifier>_<params>%} tokens once {@link #register registered}. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across a PlaceholderAPI reload. */
    public boolean persist() {
        return false;
    }

    /** The value of {@code params} for {@code player}; {@code null} leaves the token as written. */
    public String onRequest(final OfflinePlayer player, final String params) {
        return null;
    }

    /** {@code false} when another expansion holds this identifier. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }

    public boolean unregister() {
        return PlaceholderAPI.unregisterExpansion(this);
    }
}
