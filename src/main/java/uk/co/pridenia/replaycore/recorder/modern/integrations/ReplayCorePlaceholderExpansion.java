/*
 * Exposes ReplayCore values to PlaceholderAPI under the replaycore identifier, passing each
 * request to PlaceholderValues with the online player or null.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI expansion registered under the {@code replaycore} identifier. Tokens are
 * resolved by {@link PlaceholderValues}.
 */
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

    /** Stay registered across {@code /papi reload}. */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Offline or null players reach PlaceholderValues.resolve as null, so it never receives an
        // offline player object.
        Player online = (player != null && player.isOnline()) ? player.getPlayer() : null;
        return values.resolve(online, params);
    }
}
