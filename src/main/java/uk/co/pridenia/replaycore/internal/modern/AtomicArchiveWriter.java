/*
 * Publishes an archive atomically: the body is written and synced into a sibling ".part" file,
 * which is then hard-linked to the target name, a step that never overwrites an existing file.
 * writeAtomically runs these steps in order and returns whether the sync steps succeeded. When the
 * target name is already taken, publishLink compares bytes through sameContent and readFully,
 * accepting identical content and refusing different content.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class AtomicArchiveWriter {

    /**
     * Files.createLink receives its arguments in the same order, so the first Path becomes the new
     * link and the second is the existing file; the two checks return whatever the DurableFiles
     * call reports.
     */
    private static final FileOperations DEFAULT_FILE_OPERATIONS = new FileOperations() {
        @Override
        public void createLink(Path target, Path link) throws IOException {
            Files.createLink(target, link);
        }

        @Override
        public boolean isSafeTarget(Path target) {
            return DurableFiles.syncFile(target);
        }

        @Override
        public boolean isSafeSource(Path source) {
            return DurableFiles.syncParentDirectory(source);
        }
    };

    /**
     * Writes the archive bytes into the .part stream; the caller flushes, syncs and closes that
     * stream afterwards.
     */
    @FunctionalInterface
    public interface ArchiveBody {
        void writeTo(OutputStream outputStream) throws IOException;
    }

    private AtomicArchiveWriter() {
    }

    public static boolean writeAtomically(File targetFile, ArchiveBody archiveBody) throws IOException {
        return writeAtomically(targetFile, archiveBody, DEFAULT_FILE_OPERATIONS);
    }

    /**
     * Returns false, with the archive still published, when the .part fsync failed or a
     * FileOperations check returned false; when an identical target already existed, the
     * isSafeTarget result replaces the fsync result.
     */
    static boolean writeAtomically(File targetFile, ArchiveBody archiveBody,
                                   FileOperations fileOperations) throws IOException {
        if (targetFile == null) {
            throw new IllegalArgumentException("target must not be null");
        }
        if (archiveBody == null) {
            throw new IllegalArgumentException("body must not be null");
        }
        if (fileOperations == null) {
            throw new IllegalArgumentException("fileOperations must not be null");
        }
        boolean flushed;
        File parent = targetFile.getParentFile();
        File partFile = new File(parent, targetFile.getName() + ".part");
        // A stale .part is deleted first; if that deletion fails, nothing is written.
        if (partFile.exists() && !partFile.delete()) {
            throw new IOException("could not remove stale partial archive "
                    + partFile.getAbsolutePath());
        }
        try {
            try (FileOutputStream outputStream = new FileOutputStream(partFile)) {
                archiveBody.writeTo(outputStream);
                outputStream.flush();
                try {
                    // An fsync failure does not abort the write; it only makes the result false.
                    outputStream.getFD().sync();
                    flushed = true;
                } catch (IOException fsyncFailed) {
                    flushed = false;
                }
            }
        } catch (IOException | RuntimeException | Error primaryFailure) {
            if (partFile.exists() && !partFile.delete()) {
                primaryFailure.addSuppressed(new IOException("also failed to delete partial archive "
                        + partFile.getAbsolutePath()));
            }
            throw primaryFailure;
        }
        // False here means the target already held identical bytes, so the redundant .part is
        // removed.
        if (!publishLink(partFile.toPath(), targetFile.toPath(), fileOperations)) {
            flushed = fileOperations.isSafeTarget(targetFile.toPath());
            Files.delete(partFile.toPath());
        }
        flushed &= fileOperations.isSafeSource(targetFile.toPath());
        return flushed;
    }

    private static boolean publishLink(Path temporary, Path target,
                                       FileOperations fileOperations) throws IOException {
        try {
            fileOperations.createLink(target, temporary);
            Files.delete(temporary);
            return true;
        } catch (FileAlreadyExistsException alreadyExists) {
            return requireSameContent(temporary, target);
        } catch (UnsupportedOperationException unsupported) {
            throw publishFailure(target, unsupported);
        } catch (IOException publishFailure) {
            if (Files.exists(target)) {
                return requireSameContent(temporary, target);
            }
            throw publishFailure(target, publishFailure);
        }
    }

    private static IOException publishFailure(Path target, Throwable cause) {
        return new IOException(
                "could not publish " + target
                        + " with the required atomic no-clobber hard-link primitive; complete .part retained",
                cause);
    }

    private static boolean requireSameContent(Path temporary, Path target) throws IOException {
        if (sameContent(temporary, target)) {
            return false;
        }
        // Different bytes are refused, and because this exception propagates out of
        // writeAtomically, the .part is kept.
        throw new FileAlreadyExistsException(target.toString(), temporary.toString(),
                "refusing to replace an existing archive with different bytes");
    }

    /**
     * For two 10000-byte files the loop compares 8192 bytes, then 1808, then both reads return -1
     * and the result is true; a non-regular path on either side counts as different.
     */
    private static boolean sameContent(Path first, Path second) throws IOException {
        if (!Files.isRegularFile(first) || !Files.isRegularFile(second)) {
            return false;
        }
        if (Files.size(first) != Files.size(second)) {
            return false;
        }
        byte[] firstBuffer = new byte[8192];
        byte[] secondBuffer = new byte[8192];
        try (InputStream firstInput = Files.newInputStream(first);
             InputStream secondInput = Files.newInputStream(second)) {
            int firstCount;
            int secondCount;
            do {
                firstCount = readFully(firstInput, firstBuffer);
                secondCount = readFully(secondInput, secondBuffer);
                if (firstCount != secondCount) {
                    return false;
                }
                if (firstCount < 0) {
                    return true;
                }
                for (int index = 0; index < firstCount; index++) {
                    if (firstBuffer[index] != secondBuffer[index]) {
                        return false;
                    }
                }
            } while (true);
        }
    }

    /**
     * Returns the number of bytes read, which is short only at stream end, or -1 when nothing was
     * left to read.
     */
    private static int readFully(InputStream input, byte[] buffer) throws IOException {
        int read = 0;
        while (read < buffer.length) {
            int count = input.read(buffer, read, buffer.length - read);
            if (count < 0) {
                return read == 0 ? -1 : read;
            }
            if (count == 0) {
                continue;
            }
            read += count;
        }
        return read;
    }

    interface FileOperations {
        void createLink(Path target, Path link) throws IOException;

        boolean isSafeTarget(Path target);

        boolean isSafeSource(Path source);
    }
}
