package uk.co.pridenia.replaycore.internal.legacy;

/**
 * Factory interface for creating protocol‑specific {@link Recorder}
 * instances.
 */
public interface RecorderFactory {
    /**
     * @return the {@link ProtocolVersion} this factory supports
     */
    ProtocolVersion getVersion();

    /**
     * Create a new {@code Recorder} instance for the supported protocol
     * version.
     *
     * @return a recorder
     */
    Recorder newRecorder();
}
