/*
 * Records anti-cheat flag events as RED "anticheat_flag" bookmarks, requiring the plugin at
 * version 2.0 or later. It tries the flag event class first and the violation event class only if
 * the first is absent, and it never refines arenas.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

import java.util.Arrays;

import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;

public final class VulcanFlagAdapter extends ReflectiveBukkitEventAdapter {
    public VulcanFlagAdapter(IntegrationEventSink sink) {
        super("vulcan", new String[]{"Vulcan"}, "2.0", sink, ArenaRegionRefiner.NONE, Arrays.asList(
                new EventBinding("anticheat_flag", IntegrationBookmark.Severity.RED, "Vulcan flag",
                        false,
                        "me.frep.vulcan.api.event.VulcanFlagEvent",
                        "me.frep.vulcan.api.event.VulcanViolationEvent")
        ));
    }
}
