/*
 * Turns placeholder identifiers into display strings for one player. It reads recording state from
 * the sink, permission answers from the checker, and the player's latest kill replay from the
 * replay API. Matching is by exact lower-cased name. A null or unknown identifier, or a missing
 * sink, replay API or player, gives an empty string, "false" or "0" rather than an exception.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.entity.Player;

public final class PlaceholderValues {
    public static final String DEFAULT_LABEL = "[Click to view replay]";

    private final IntegrationEventSink sink;
    private final RuntimePermissionChecker permissions;
    private final KillReplayApi killReplays;
    private final String killReplayLabel;

    public PlaceholderValues(IntegrationEventSink sink, RuntimePermissionChecker permissions) {
        this(sink, permissions, null, DEFAULT_LABEL);
    }

    public PlaceholderValues(
            IntegrationEventSink sink,
            RuntimePermissionChecker permissions,
            KillReplayApi killReplays,
            String killReplayLabel) {
        this.sink = sink;
        this.permissions = permissions == null ? new BukkitPermissionChecker() : permissions;
        this.killReplays = killReplays;
        String trimmed = killReplayLabel == null ? "" : killReplayLabel.trim();
        // A null or whitespace-only label falls back to DEFAULT_LABEL. For example, "  " trims to
        // "" and becomes "[Click to view replay]", so kill_replay never shows blank text when a
        // replay exists.
        this.killReplayLabel = trimmed.isEmpty() ? DEFAULT_LABEL : trimmed;
    }

    public String resolve(Player player, String identifier) {
        if (identifier == null) {
            return "";
        }
        // Lower-casing with Locale.ROOT makes matching case-insensitive and independent of the
        // server locale, so "Current_Tick" matches current_tick.
        String value = identifier.toLowerCase(Locale.ROOT);
        if (value.equals("recording_active")) {
            return Boolean.toString(sink != null && sink.isRecordingActive());
        }
        if (value.equals("current_tick")) {
            // Negative ticks are clamped, so a sink reporting -5 renders as "0". With no sink, the
            // result is also "0".
            return Integer.toString(sink == null ? 0 : Math.max(0, sink.currentTick()));
        }
        if (value.equals("can_watch")) {
            return Boolean.toString(permissions.has(player, RuntimePermissionChecker.WATCH_REPLAY));
        }
        if (value.equals("permission_source")) {
            return permissions.source();
        }
        if (value.equals("kill_replay")) {
            return killReplay(player).isPresent() ? killReplayLabel : "";
        }
        if (value.equals("kill_replay_command")) {
            Optional<KillReplay> replay = killReplay(player);
            // Gives an empty string both when there is no replay and when the replay has no
            // command. The placeholder therefore never renders the text "null".
            return replay.isEmpty() ? "" : replay.get().command() == null ? "" : replay.get().command();
        }
        if (value.equals("kill_replay_link")) {
            Optional<KillReplay> replay = killReplay(player);
            return replay.isEmpty() ? "" : replay.get().webUrl() == null ? "" : replay.get().webUrl();
        }
        if (value.equals("kill_replay_available")) {
            return Boolean.toString(killReplay(player).isPresent());
        }
        return "";
    }

    /**
     * Each kill_replay* identifier calls this afresh. Without a replay API or an online player, it
     * returns empty without asking the API.
     */
    private Optional<KillReplay> killReplay(Player player) {
        return killReplays == null || player == null
                ? Optional.empty()
                : killReplays.latestKillReplayWithWebUrl(player.getUniqueId());
    }
}
