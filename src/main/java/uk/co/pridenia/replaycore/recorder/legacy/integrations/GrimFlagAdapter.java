/*
 * Declares the grim integration with two plugin names and a single flag binding that lists three
 * candidate event class names. No refiner can be supplied, so ArenaRegionRefiner.NONE is always
 * passed.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

import java.util.Arrays;

import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;

/** Reflective GrimAC flag adapter. */
public final class GrimFlagAdapter
extends ReflectiveBukkitEventAdapter {
    public GrimFlagAdapter(IntegrationEventSink sink) {
        super("grim", new String[]{"GrimAC", "Grim"}, "2.0", sink, ArenaRegionRefiner.NONE, Arrays.asList(new EventBinding("anticheat_flag", IntegrationBookmark.Severity.RED, "Grim flag", false, "ac.grim.grimac.api.events.FlagEvent", "ac.grim.grimac.api.event.FlagEvent", "ac.grim.grimac.api.events.PlayerFlagEvent")));
    }
}
