/*
 * Combines RecordSink and IntegrationEventSink into one type, adding addListener and trySend;
 * currentTick is declared once for both.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import uk.co.pridenia.replaycore.internal.modern.BinaryRecord;
import uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationEventSink;

interface ModernEventSink extends RecordSink, IntegrationEventSink {

    @Override

    int currentTick();

    void addListener(BinaryRecord record);

    boolean trySend(String eventName, int level, int durationTicks);
}
