package uk.co.pridenia.replaycore.recorder.modern;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.slf4j.Logger;

import uk.co.pridenia.replaycore.internal.modern.DurableFiles;
import uk.co.pridenia.replaycore.internal.modern.EntryListener;
import uk.co.pridenia.replaycore.internal.modern.ReplayIndex;

/**
 * Entry listener for recovered WAL segments.
 *
 * <p>Emits a warning describing what unclean-shutdown recovery found, then moves the
 * recovered segment into the backstop directory.</p>
 */
final class RecoveredSegmentHandler implements EntryListener {

    private final Logger logger;
    private final Path recoveredDirectory;

    RecoveredSegmentHandler(Logger logger, Path recoveredDirectory) {
        if (logger == null) {
            throw new IllegalArgumentException("logger must not be null");
        }
        if (recoveredDirectory == null) {
            throw new IllegalArgumentException("recoveredDirectory must not be null");
        }
        this.logger = logger;
        this.recoveredDirectory = recoveredDirectory;
    }

    @Override
    public void onEntry(ReplayIndex index) {
        StringBuilder subjects = new StringBuilder();
        // The subjects are joined with ", " and no trailing separator. An empty subject set logs
        // as "[]".
        for (UUID subject : index.getSubjects()) {
            if (subjects.length() > 0) {
                subjects.append(", ");
            }
            subjects.append(subject);
        }
        logger.warn("ReplayCore crash recovery: recovered {} WAL record(s) for recording(s) "
                        + "[{}] from a previous unclean shutdown{}. The recording was rebuilt into "
                        + "an uploadable archive (spec 6.5); the raw segment is preserved under "
                        + "wal/recovered/ as a backstop.",
                index.getLimit(), subjects,
                index.isPartial()
                        ? " (with a torn final write, which was discarded)" : "");
        // Preservation runs after the warning, so the recovery is reported even if moving the
        // segment fails.
        preserveSegment(index.getPath());
    }

    /** Moves the recovered segment into the backstop directory, best-effort. */
    void preserveSegment(Path segment) {
        try {
            // This is a no-op when the directory already exists.
            Files.createDirectories(recoveredDirectory);
            Path destination = recoveredDirectory.resolve(segment.getFileName().toString());
            // A hard link, not a move. Both names exist until the source is deleted, so a crash
            // anywhere before that delete leaves a duplicate rather than losing the segment. An
            // existing file of the same name makes createLink throw. A file system without link
            // support throws UnsupportedOperationException. Both are caught below, and the source
            // stays in place.
            Files.createLink(destination, segment);
            // Persist the recovered backstop's directory entry before the source is unlinked;
            // otherwise a power loss in that window could remove the source without durably
            // preserving the recovered copy.
            if (!DurableFiles.fsync(destination)) {
                throw new IOException("could not fsync recovered backstop directory");
            }
            // Remove the source only once the hard link has been durably recorded. If the
            // directory fsync fails, the source remains and a duplicate is safer than loss.
            Files.delete(segment);
            if (!DurableFiles.fsync(segment)) {
                logger.warn("ReplayCore crash recovery: preserved {} durably at {}, but could not "
                                + "fsync the source-directory deletion. The original may reappear "
                                + "after power loss; that duplicate is safe and recovery remains "
                                + "idempotent.",
                        segment.getFileName(), destination.toAbsolutePath());
            } else {
                logger.info("ReplayCore crash recovery: preserved {} at {}.",
                        segment.getFileName(), destination.toAbsolutePath());
            }
        } catch (IOException | UnsupportedOperationException e) {
            // Any failure from here up leaves the source in its original location, so a later
            // recovery pass can retry.
            logger.warn("ReplayCore crash recovery: could not move recovered segment {} into {} "
                            + "({}); leaving it in place for retry.",
                    segment.getFileName(), recoveredDirectory, e.getMessage());
        }
    }
}
