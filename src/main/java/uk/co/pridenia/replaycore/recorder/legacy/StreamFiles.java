/*
 * Bridges a local functional interface to ArchivePublisher: writeFile wraps the given StreamWriter
 * in an ArchiveBody and returns whatever publish reports for the file.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import uk.co.pridenia.replaycore.internal.legacy.ArchivePublisher;

/** Legacy adapter for the shared archive stream publishing helper. */
final class StreamFiles {
    private StreamFiles() {}

    /**
     * The writer's writeTo is called with whatever output stream publish supplies to the body.
     */
    static boolean writeFile(File f, final StreamWriter writer) throws IOException {
        return ArchivePublisher.publish(f, new ArchivePublisher.ArchiveBody() {
            @Override
            public void writeTo(OutputStream output) throws IOException {
                writer.writeTo(output);
            }
        });
    }

    @FunctionalInterface
    interface StreamWriter {
        void writeTo(OutputStream output) throws IOException;
    }
}
