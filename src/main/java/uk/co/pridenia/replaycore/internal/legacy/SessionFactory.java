/*
 * Opens a new recording session; cutAtMatchBoundary passes a null segment.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;

public interface SessionFactory {
  RecordingSession openSession(ReplayHeader.ReplaySegment segment) throws IOException;
}
