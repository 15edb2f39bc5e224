package uk.co.pridenia.replaycore.internal.legacy;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import uk.co.pridenia.replaycore.internal.modern.DurableFiles;

/**
 * Publishes a finished archive under its final name. The body is written to a sibling temporary
 * file, forced to disk and then moved into place, so the recordings directory never shows a
 * half-written {@code .replaycore} file to the uploader or the spool scan.
 */
public final class ArchivePublisher {

    /** Writes the archive's bytes; the stream is closed by the publisher, not by the body. */
    public interface ArchiveBody {
        void writeTo(OutputStream output) throws IOException;
    }

    private ArchivePublisher() {
    }

    /** Same as {@link #writeDurably(File, ArchiveBody)}. */
    public static boolean publish(File target, ArchiveBody body) throws IOException {
        return writeDurably(target, body);
    }

    /**
     * Writes {@code body} to {@code target} through a temporary sibling. A failure while writing
     * removes the temporary file and throws, leaving any earlier {@code target} untouched.
     *
     * @return true when the archive is in place and its directory entry was forced to disk; false
     *         when it is in place but the directory could not be forced (not power-loss durable)
     */
    public static boolean writeDurably(File target, ArchiveBody body) throws IOException {
        final Path destination = target.toPath();
        // "id.replaycore" is staged as "id.replaycore.tmp", which the spool scan skips.
        final Path temporary = destination.resolveSibling(destination.getFileName() + ".tmp");
        try {
            try (FileOutputStream file = new FileOutputStream(temporary.toFile())) {
                final OutputStream out = new BufferedOutputStream(file, 64 * 1024);
                body.writeTo(out);
                out.flush();
                file.getFD().sync();
            }
            try {
                Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException notAtomic) {
                Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException failure) {
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
                // The original failure is the one reported.
            }
            throw failure;
        }
        return DurableFiles.syncParentDirectory(destination);
    }
}
