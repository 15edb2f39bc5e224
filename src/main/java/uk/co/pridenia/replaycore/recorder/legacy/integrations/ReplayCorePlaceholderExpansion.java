/*
 * Registers the "replaycore" placeholder namespace with PlaceholderAPI and forwards every request
 * to PlaceholderValues.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class ReplayCorePlaceholderExpansion extends PlaceholderExpansion {
    private final String version;
    private final PlaceholderValues values;

    public ReplayCorePlaceholderExpansion(String version, PlaceholderValues values) {
        // A null or blank version is reported as "unknown".
        this.version = version == null || version.trim().isEmpty() ? "unknown" : version;
        this.values = values;
    }

    @Override
    public String getIdentifier() {
        return "replaycore";
    }

    @Override
    public String getAuthor() {
        return "ReplayCore";
    }

    @Override
    public String getVersion() {
        return version;
    }

    /**
     * Returning true keeps the expansion registered across PlaceholderAPI reloads.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String identifier) {
        // Offline players are passed on as null, so kill-replay lookups resolve to empty for them.
        Player online = player != null && player.isOnline() ? player.getPlayer() : null;
        return values.resolve(online, identifier);
    }
}
