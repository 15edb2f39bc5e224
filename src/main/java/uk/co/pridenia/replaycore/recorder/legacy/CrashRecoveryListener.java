/*
 * Handles a recovery candidate by logging a warning that names the recovered record count and the
 * recording UUIDs, then moving the raw segment file into the recovered directory. The move is done
 * as hard link, directory sync, delete the source, directory sync, so at every step at least one
 * name for the segment exists on disk. Any I/O or unsupported-link failure is logged and the
 * segment is left where it was for a later attempt.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.logging.Logger;

import uk.co.pridenia.replaycore.internal.modern.DurableFiles;
import uk.co.pridenia.replaycore.internal.legacy.RecoveryCandidate;
import uk.co.pridenia.replaycore.internal.legacy.ReplayListener;

final class CrashRecoveryListener implements ReplayListener {

    private final Logger logger;
    private final Path recoveredDirectory;

    CrashRecoveryListener(Logger logger, Path recoveredDirectory) {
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
    public void onEvent(RecoveryCandidate candidate) {
        StringBuilder ids = new StringBuilder();
        // Joins the UUIDs with ", " and puts the separator before every UUID but the first; with
        // no UUIDs the message shows "[]".
        for (UUID uuid : candidate.getUuids()) {
            if (ids.length() > 0) {
                ids.append(", ");
            }
            ids.append(uuid);
        }

        logger.warning("ReplayCore crash recovery: recovered "
                + candidate.getCount() + " WAL record(s) for recording(s) ["
                + ids + "] from a previous unclean shutdown"
                + (candidate.isTruncated() ? " (with a torn final write, which was discarded)" : "")
                + ". The recording was rebuilt into an uploadable archive (spec 6.5); the raw segment is preserved under wal/recovered/ as a backstop.");

        // Runs after the warning, so the log entry exists even if the segment cannot be moved.
        preserveSegment(candidate.getPath());
    }

    void preserveSegment(Path segmentFile) {
        try {
            Files.createDirectories(recoveredDirectory);
            Path target = recoveredDirectory.resolve(segmentFile.getFileName().toString());
            // Fails with an IOException if a file with the same name already exists in the
            // recovered directory, and with UnsupportedOperationException if the file system has
            // no hard links; both reach the catch and leave the source untouched.
            Files.createLink(target, segmentFile);
            // A false result becomes an IOException so the source is never deleted before the new
            // link is reported durable.
            if (!DurableFiles.syncDirectory(target)) {
                throw new IOException("could not fsync recovered backstop directory");
            }
            Files.delete(segmentFile);
            // A failure here is only logged, because the backstop link has already been made
            // durable.
            if (!DurableFiles.syncDirectory(segmentFile)) {
                logger.warning("ReplayCore crash recovery: preserved " + segmentFile.getFileName()
                        + " durably at " + target.toAbsolutePath()
                        + ", but could not fsync the source-directory deletion. The original may reappear after power loss; that duplicate is safe and recovery remains idempotent.");
                return;
            }
            logger.info("ReplayCore crash recovery: preserved " + segmentFile.getFileName()
                    + " at " + target.toAbsolutePath() + ".");
        } catch (IOException | UnsupportedOperationException e) {
            logger.warning("ReplayCore crash recovery: could not move recovered segment "
                    + segmentFile.getFileName() + " into " + recoveredDirectory
                    + " (" + e.getMessage() + "); leaving it in place for retry.");
        }
    }
}
