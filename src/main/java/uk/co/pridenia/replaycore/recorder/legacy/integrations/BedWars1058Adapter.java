/*
 * Declares the bedwars1058 integration by handing its parent adapter an id, a name array, a
 * version string, the sink, an arena refiner and four event bindings. Each binding pairs a
 * bookmark key, a severity and a label with one or more fully qualified event class names written
 * as strings, so no BedWars1058 class is referenced at compile time.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

import java.util.Arrays;

import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;

/** Reflective BedWars1058 Event API adapter. */
public final class BedWars1058Adapter
extends ReflectiveBukkitEventAdapter {
    /**
     * Without a refiner, ArenaRegionRefiner.NONE is used, which leaves arenas unchanged.
     */
    public BedWars1058Adapter(IntegrationEventSink sink) {
        this(sink, ArenaRegionRefiner.NONE);
    }

    public BedWars1058Adapter(IntegrationEventSink sink, ArenaRegionRefiner arenaRegionRefiner) {
        super("bedwars1058", new String[]{"BedWars1058"}, "1.0", sink, arenaRegionRefiner, Arrays.asList(new EventBinding("arena_start", IntegrationBookmark.Severity.INFO, "BedWars arena started", true, "com.andrei1058.bedwars.api.events.gameplay.GameStartEvent", "com.andrei1058.bedwars.api.events.gameplay.GameStateChangeEvent"), new EventBinding("arena_end", IntegrationBookmark.Severity.INFO, "BedWars arena ended", false, "com.andrei1058.bedwars.api.events.gameplay.GameEndEvent"), new EventBinding("bed_break", IntegrationBookmark.Severity.RED, "Bed destroyed", false, "com.andrei1058.bedwars.api.events.player.PlayerBedBreakEvent", "com.andrei1058.bedwars.api.events.player.PlayerDestroyBedEvent", "com.andrei1058.bedwars.api.events.gameplay.BedDestroyEvent"), new EventBinding("final_kill", IntegrationBookmark.Severity.RED, "Final kill", false, "com.andrei1058.bedwars.api.events.player.PlayerFinalKillEvent", "com.andrei1058.bedwars.api.events.player.PlayerKillEvent")));
    }
}
