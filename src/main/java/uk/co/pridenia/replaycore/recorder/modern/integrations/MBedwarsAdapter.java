/*
 * Declares MBedwars to the reflective Bukkit event adapter under the id mbedwars, accepting either
 * capitalization of the plugin name and a minimum version of 1.0. Four bookmark bindings are
 * defined: arena start, arena end, bed break and final kill. Each binding gives a severity, a
 * label and two candidate event class names.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.Arrays;

public final class MBedwarsAdapter extends ReflectiveBukkitEventAdapter {
    public MBedwarsAdapter(IntegrationEventSink sink) {
        super("mbedwars", new String[]{"MBedwars", "MBedWars"}, "1.0", sink, Arrays.asList(
            new EventBinding("arena_start", IntegrationBookmark.Severity.INFO, "MBedwars arena started", "de.marcely.bedwars.api.event.round.RoundStartEvent", "de.marcely.bedwars.api.event.game.GameStartEvent"),
            new EventBinding("arena_end", IntegrationBookmark.Severity.INFO, "MBedwars arena ended", "de.marcely.bedwars.api.event.round.RoundEndEvent", "de.marcely.bedwars.api.event.game.GameEndEvent"),
            new EventBinding("bed_break", IntegrationBookmark.Severity.RED, "Bed destroyed", "de.marcely.bedwars.api.event.player.PlayerBreakBedEvent", "de.marcely.bedwars.api.event.player.PlayerBedBreakEvent"),
            new EventBinding("final_kill", IntegrationBookmark.Severity.RED, "Final kill", "de.marcely.bedwars.api.event.player.PlayerFinalKillEvent", "de.marcely.bedwars.api.event.player.PlayerKillEvent")));
    }
}
