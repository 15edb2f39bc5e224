/*
 * Builds a gold, clickable chat line with a yellow hover text for a player's latest kill replay,
 * fetched through KillReplayApi with a web URL where available. The label and hover text are fixed
 * at construction; forPlayer then looks up the replay and converts it.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

/** Renders a clickable chat line that opens or runs a player's latest kill replay. */
public final class KillReplayMessage {
    public static final String DEFAULT_LABEL = "[Click to view replay]";
    public static final String DEFAULT_HOVER = "Watch this death-cam replay";

    private final KillReplayApi api;
    private final String label;
    private final String hover;

    public KillReplayMessage(KillReplayApi api, String label) {
        this(api, label, DEFAULT_HOVER);
    }

    public KillReplayMessage(KillReplayApi api, String label, String hover) {
        this.api = Objects.requireNonNull(api, "api");
        // The label is trimmed, and a null or blank value falls back to DEFAULT_LABEL, so "  "
        // becomes "[Click to view replay]"; the hover text follows the same rule with
        // DEFAULT_HOVER.
        String l = label == null ? "" : label.trim();
        this.label = l.isEmpty() ? DEFAULT_LABEL : l;
        String h = hover == null ? "" : hover.trim();
        this.hover = h.isEmpty() ? DEFAULT_HOVER : h;
    }

    public String label() { return label; }
    public String hover() { return hover; }

    public Optional<Component> forPlayer(UUID playerId) {
        // Empty when the API has no replay; otherwise present, though the component may be empty.
        return api.latestKillReplayWithWebUrl(playerId).map(this::toComponent);
    }

    private Component toComponent(KillReplay replay) {
        // A web URL takes priority over the command; with neither, there is no click action.
        ClickEvent click = replay.webUrl() != null
                ? ClickEvent.openUrl(replay.webUrl())
                : replay.command() != null ? ClickEvent.runCommand(replay.command()) : null;
        // Yields an empty component instead of unclickable text, so forPlayer then returns a
        // present but blank Optional.
        if (click == null) return Component.empty();
        return Component.text(label, NamedTextColor.GOLD)
                .clickEvent(click)
                .hoverEvent(HoverEvent.showText(Component.text(hover, NamedTextColor.YELLOW)));
    }
}
