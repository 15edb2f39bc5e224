/*
 * Builds a ReflectiveBukkitEventAdapter for Vulcan flag events, passing fixed identifiers, the
 * caller's sink and one event binding to the superclass constructor.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.Arrays;

public final class VulcanFlagAdapter extends ReflectiveBukkitEventAdapter
{

    public VulcanFlagAdapter(IntegrationEventSink sink)
    {
        super(
                "vulcan",
                new String[] { "Vulcan" },
                "2.0",
                sink,
                Arrays.asList(new EventBinding(
                        "anticheat_flag",
                        IntegrationBookmark.Severity.RED,
                        "Vulcan flag",
                        "me.frep.vulcan.api.event.VulcanFlagEvent",
                        "me.frep.vulcan.api.event.VulcanViolationEvent"
                ))
        );
    }
}
