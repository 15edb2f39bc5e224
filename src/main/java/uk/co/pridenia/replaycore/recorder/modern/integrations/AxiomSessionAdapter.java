/*
 * Configures the reflective event adapter base with one binding, mapping the named Axiom handshake
 * event class to an INFO session_start entry.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.Arrays;

public final class AxiomSessionAdapter extends ReflectiveBukkitEventAdapter {

    public AxiomSessionAdapter(IntegrationEventSink sink) {
        super("axiom", new String[] {"AxiomPaper", "Axiom"}, "1.0", sink, Arrays.asList(
                new EventBinding("session_start", IntegrationBookmark.Severity.INFO, "Axiom session opened", "com.moulberry.axiom.event.AxiomHandshakeEvent")));
    }
}
