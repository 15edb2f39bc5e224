/*
 * Computes the text for each ReplayCore placeholder from the recording sink, the permission
 * checker and the kill-replay lookup. An unknown or null identifier resolves to an empty string.
 * Kill-replay placeholders each perform their own lookup against the registry.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.entity.Player;

public final class PlaceholderValues {
    private final IntegrationEventSink sink;
    private final RuntimePermissionChecker permissions;
    private final KillReplayApi killReplays;
    private final String killReplayLabel;
    public PlaceholderValues(IntegrationEventSink sink, RuntimePermissionChecker permissions) {
        // This constructor has no kill-replay source, so every kill_replay placeholder resolves to
        // empty or false.
        this(sink, permissions, null, "[Click to view replay]");
    }
    public PlaceholderValues(IntegrationEventSink sink, RuntimePermissionChecker permissions,
                             KillReplayApi killReplays, String killReplayLabel) {
        this.sink = sink;
        // A null checker is replaced with the Bukkit checker, so can_watch and permission_source
        // never dereference null.
        this.permissions = permissions == null ? new BukkitPermissionChecker() : permissions;
        this.killReplays = killReplays;
        String label = killReplayLabel == null ? "" : killReplayLabel.trim();
        // A null or blank label falls back to the default text, and other labels are used trimmed.
        this.killReplayLabel = label.isEmpty() ? "[Click to view replay]" : label;
    }

    public String resolve(Player player, String identifier) {
        if (identifier == null) return "";
        // Matching ignores case and uses Locale.ROOT, so "Current_Tick" matches and locale rules
        // cannot change the letters.
        String key = identifier.toLowerCase(Locale.ROOT);
        if (key.equals("recording_active")) return Boolean.toString(sink != null && sink.isRecordingActive());
        // A missing sink reads as 0, and a negative tick is clamped, so -5 becomes "0".
        if (key.equals("current_tick")) return Integer.toString(sink == null ? 0 : Math.max(0, sink.currentTick()));
        if (key.equals("can_watch")) return Boolean.toString(permissions.has(player, "replaycore.command.watch"));
        if (key.equals("permission_source")) return permissions.source();
        // Shows the configured label when a valid replay exists, else an empty string.
        if (key.equals("kill_replay")) return killReplay(player).isPresent() ? killReplayLabel : "";
        // The lookup does not require a command, so this can be empty even when
        // kill_replay_available is true.
        if (key.equals("kill_replay_command")) return killReplay(player).map(value -> value.command() == null ? "" : value.command()).orElse("");
        if (key.equals("kill_replay_link")) return killReplay(player).map(value -> value.webUrl() == null ? "" : value.webUrl()).orElse("");
        if (key.equals("kill_replay_available")) return Boolean.toString(killReplay(player).isPresent());
        return "";
    }

    /**
     * Each call re-queries the registry, so expiry is checked again for every placeholder
     * resolved.
     */
    private Optional<KillReplay> killReplay(Player player) {
        if (killReplays == null || player == null) return Optional.empty();
        // Uses the web-URL variant, which skips the non-blank-command filter that latestKillReplay
        // applies.
        return killReplays.latestKillReplayWithWebUrl(player.getUniqueId());
    }
}
