/*
 * Builds a ReflectiveBukkitEventAdapter for Grim flag events by passing fixed identifiers, the
 * caller's sink and a single event binding to the superclass constructor.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.Arrays;

public final class GrimFlagAdapter extends ReflectiveBukkitEventAdapter
{

    public GrimFlagAdapter(IntegrationEventSink sink)
    {
        super(
                "grim",
                new String[] { "GrimAC", "Grim" },
                "2.0",
                sink,
                Arrays.asList(new EventBinding(
                        "anticheat_flag",
                        IntegrationBookmark.Severity.RED,
                        "Grim flag",
                        "ac.grim.grimac.api.events.FlagEvent",
                        "ac.grim.grimac.api.event.FlagEvent",
                        "ac.grim.grimac.api.events.PlayerFlagEvent"
                ))
        );
    }
}
