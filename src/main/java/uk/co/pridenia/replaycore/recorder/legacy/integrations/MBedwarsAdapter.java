/*
 * Declares the mbedwars integration with two capitalisations of the plugin name and four bindings
 * for round start, round end, bed break and final kill. Each binding lists two candidate fully
 * qualified event class names as strings.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

import java.util.Arrays;

import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;

/** Reflective MBedwars event adapter with tolerant API-name fallbacks. */
public final class MBedwarsAdapter
extends ReflectiveBukkitEventAdapter {
    /**
     * Uses ArenaRegionRefiner.NONE, leaving arena regions untouched.
     */
    public MBedwarsAdapter(IntegrationEventSink sink) {
        this(sink, ArenaRegionRefiner.NONE);
    }

    public MBedwarsAdapter(IntegrationEventSink sink, ArenaRegionRefiner arenaRegionRefiner) {
        // The refiner is passed through as given; a null one is not replaced here.
        super("mbedwars", new String[]{"MBedwars", "MBedWars"}, "1.0", sink, arenaRegionRefiner, Arrays.asList(new EventBinding("arena_start", IntegrationBookmark.Severity.INFO, "MBedwars arena started", true, "de.marcely.bedwars.api.event.round.RoundStartEvent", "de.marcely.bedwars.api.event.game.GameStartEvent"), new EventBinding("arena_end", IntegrationBookmark.Severity.INFO, "MBedwars arena ended", false, "de.marcely.bedwars.api.event.round.RoundEndEvent", "de.marcely.bedwars.api.event.game.GameEndEvent"), new EventBinding("bed_break", IntegrationBookmark.Severity.RED, "Bed destroyed", false, "de.marcely.bedwars.api.event.player.PlayerBreakBedEvent", "de.marcely.bedwars.api.event.player.PlayerBedBreakEvent"), new EventBinding("final_kill", IntegrationBookmark.Severity.RED, "Final kill", false, "de.marcely.bedwars.api.event.player.PlayerFinalKillEvent", "de.marcely.bedwars.api.event.player.PlayerKillEvent")));
    }
}
