/*
 * Declares the duels integration with three event bindings for match start, match end and match
 * death, each naming its event class in two candidate packages as strings. The parent adapter also
 * receives the sink, a name array holding Duels, a version string and the arena refiner.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

import java.util.Arrays;

import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;

/**
 * Reflective Duels/DuelsPractice event adapter. Event classes are referenced
 * by name only, so optional API classes are not loaded unless present.
 */
public final class DuelsPracticeAdapter
extends ReflectiveBukkitEventAdapter {
    /**
     * Falls back to ArenaRegionRefiner.NONE, so arenas are left unchanged.
     */
    public DuelsPracticeAdapter(IntegrationEventSink sink) {
        this(sink, ArenaRegionRefiner.NONE);
    }

    public DuelsPracticeAdapter(IntegrationEventSink sink, ArenaRegionRefiner arenaRegionRefiner) {
        super("duels", new String[]{"Duels"}, "3.5", sink, arenaRegionRefiner, Arrays.asList(new EventBinding("duel_start", IntegrationBookmark.Severity.INFO, "Duel started", true, "me.realized.duels.api.event.match.MatchStartEvent", "me.realized.duels.api.event.MatchStartEvent"), new EventBinding("duel_end", IntegrationBookmark.Severity.INFO, "Duel ended", false, "me.realized.duels.api.event.match.MatchEndEvent", "me.realized.duels.api.event.MatchEndEvent"), new EventBinding("death_cam", IntegrationBookmark.Severity.RED, "Death-cam marker", false, "me.realized.duels.api.event.match.MatchDeathEvent", "me.realized.duels.api.event.MatchDeathEvent")));
    }
}
