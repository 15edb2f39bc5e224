/*
 * Configures the reflective event adapter base for the Duels plugin with three bindings: duel
 * start and end at INFO, and a RED death-cam entry.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.Arrays;

public final class DuelsPracticeAdapter extends ReflectiveBukkitEventAdapter {

    public DuelsPracticeAdapter(IntegrationEventSink sink) {
        // Each binding lists two class names, one under the api.event.match package and one
        // directly under api.event. Both names share one id, severity and label.
        super("duels", new String[] {"Duels"}, "3.5", sink, Arrays.asList(
                new EventBinding("duel_start", IntegrationBookmark.Severity.INFO, "Duel started",
                        "me.realized.duels.api.event.match.MatchStartEvent",
                        "me.realized.duels.api.event.MatchStartEvent"),
                new EventBinding("duel_end", IntegrationBookmark.Severity.INFO, "Duel ended",
                        "me.realized.duels.api.event.match.MatchEndEvent",
                        "me.realized.duels.api.event.MatchEndEvent"),
                new EventBinding("death_cam", IntegrationBookmark.Severity.RED, "Death-cam marker",
                        "me.realized.duels.api.event.match.MatchDeathEvent",
                        "me.realized.duels.api.event.MatchDeathEvent")));
    }
}
