package uk.co.pridenia.replaycore.internal.modern;

/**
 * Session metadata returned by recording lifecycle methods.
 */
public interface ReplaySessionInfo {

    /** Returns the protocol version this recording targets. */
    ProtocolVersion getProtocolVersion();

    /** Returns the recording writer. */
    RecordingWriter getWriter();
}
