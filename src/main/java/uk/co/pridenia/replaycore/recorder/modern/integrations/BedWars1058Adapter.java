/*
 * Configures the reflective event adapter base for BedWars1058 with four bindings: arena start and
 * end at INFO, and bed destruction and final kills at RED.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.Arrays;

public final class BedWars1058Adapter extends ReflectiveBukkitEventAdapter {

    public BedWars1058Adapter(IntegrationEventSink sink) {
        // All class names listed under one binding share its id, severity and label; bed_break,
        // for example, names three classes under a single RED entry, while arena_end names only
        // one.
        super("bedwars1058", new String[] {"BedWars1058"}, "1.0", sink, Arrays.asList(
                new EventBinding("arena_start", IntegrationBookmark.Severity.INFO, "BedWars arena started",
                        "com.andrei1058.bedwars.api.events.gameplay.GameStartEvent",
                        "com.andrei1058.bedwars.api.events.gameplay.GameStateChangeEvent"),
                new EventBinding("arena_end", IntegrationBookmark.Severity.INFO, "BedWars arena ended",
                        "com.andrei1058.bedwars.api.events.gameplay.GameEndEvent"),
                new EventBinding("bed_break", IntegrationBookmark.Severity.RED, "Bed destroyed",
                        "com.andrei1058.bedwars.api.events.player.PlayerBedBreakEvent",
                        "com.andrei1058.bedwars.api.events.player.PlayerDestroyBedEvent",
                        "com.andrei1058.bedwars.api.events.gameplay.BedDestroyEvent"),
                new EventBinding("final_kill", IntegrationBookmark.Severity.RED, "Final kill",
                        "com.andrei1058.bedwars.api.events.player.PlayerFinalKillEvent",
                        "com.andrei1058.bedwars.api.events.player.PlayerKillEvent")));
    }
}
