/*
 * Manages a fixed-content marker file in a data folder; its presence with the exact bytes declares
 * managed-configuration authority. markerPresent inspects the file without following links, resets
 * its permissions to owner read and write, and compares its bytes, throwing when a file exists but
 * is wrong. ensureMarker writes a uniquely named temporary file, forces it to disk, moves it into
 * place, and then re-verifies it through markerPresent.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

/** Durable marker that declares managed configuration authority for this data folder. */
public final class ManagedConfigAuthority {
    public static final String FILE_NAME = "managed-config-authority-v1";

    /**
     * A class-wide lock, so that different instances in the same JVM serialise creation, which the
     * per-instance synchronized methods alone would not do.
     */
    private static final Object LOCK = new Object();
    /**
     * The marker is valid only when the file holds exactly these ASCII bytes.
     */
    private static final byte[] MARKER_CONTENT =
            "replaycore-managed-configuration-v1\n".getBytes(StandardCharsets.US_ASCII);
    private static final Set<PosixFilePermission> OWNER_PERMISSIONS = EnumSet.of(
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE);

    private final Path path;

    /**
     * Create a marker for the supplied data folder.
     *
     * @param dataFolder the plugin data folder
     */
    public ManagedConfigAuthority(Path dataFolder) {
        if (dataFolder == null) {
            throw new IllegalArgumentException("dataFolder must not be null");
        }
        this.path = dataFolder.resolve(FILE_NAME);
    }

    /** @return whether this data folder has positively declared managed-config authority */
    public synchronized boolean markerPresent() throws IOException {
        // A missing file is the only case that returns false; a directory, a link or a file of the
        // wrong size throws.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        // The size check runs before reading, so a large file is never loaded.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path)
                || Files.size(path) != MARKER_CONTENT.length) {
            throw invalidMarker();
        }
        // Permissions are reset on every check, and on POSIX file systems a failure to apply them
        // throws.
        securePermissions(path);
        byte[] actual = Files.readAllBytes(path);
        try {
            if (!Arrays.equals(actual, MARKER_CONTENT)) {
                throw invalidMarker();
            }
        } finally {
            // The read copy is cleared whether or not the comparison passes.
            Arrays.fill(actual, (byte) 0);
        }
        return true;
    }

    /** Create the authority marker if it is missing and verify it. */
    public synchronized void ensureMarker() throws IOException {
        synchronized (LOCK) {
            if (markerPresent()) {
                return;
            }
            Path directory = path.getParent();
            Files.createDirectories(directory);
            // A random name keeps concurrent writers from sharing one temporary file.
            Path temp = directory.resolve(FILE_NAME + "." + UUID.randomUUID().toString() + ".tmp");
            try {
                writeFile(temp, MARKER_CONTENT);
                try {
                    // The atomic move installs the complete content in one step; if it is
                    // unsupported, a plain move is tried, and a marker already placed by another
                    // writer is accepted and verified afterwards.
                    Files.move(temp, path, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException unsupported) {
                    try {
                        Files.move(temp, path);
                    } catch (FileAlreadyExistsException alreadyCreated) {
                        // The marker already exists; it is verified below.
                    }
                } catch (FileAlreadyExistsException alreadyCreated) {
                    // The marker already exists; it is verified below.
                } catch (IOException failure) {
                    // Other move failures are tolerated only when a valid marker is already in
                    // place.
                    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS) || !markerPresent()) {
                        throw failure;
                    }
                }
                if (!markerPresent()) {
                    throw invalidMarker();
                }
            } finally {
                // Removes the temporary file after a successful move as well as after a failure.
                Files.deleteIfExists(temp);
            }
        }
    }

    private static void writeFile(Path target, byte[] content) throws IOException {
        try {
            // Creates the file with owner-only permissions where POSIX attributes are supported
            // and with defaults elsewhere; createFile fails if the file already exists.
            Files.createFile(target, PosixFilePermissions.asFileAttribute(OWNER_PERMISSIONS));
        } catch (UnsupportedOperationException unsupported) {
            Files.createFile(target);
        }
        FileChannel channel = FileChannel.open(target, StandardOpenOption.WRITE);
        try {
            ByteBuffer buffer = ByteBuffer.wrap(content);
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            // Forces the content and metadata to storage before the file is moved into place.
            channel.force(true);
        } finally {
            channel.close();
        }
    }

    private static void securePermissions(Path target) throws IOException {
        try {
            Files.setPosixFilePermissions(target, OWNER_PERMISSIONS);
            // Reads the permissions back and throws unless they are exactly owner read and write.
            if (!Files.getPosixFilePermissions(target).equals(OWNER_PERMISSIONS)) {
                throw new IOException("could not secure the managed configuration authority marker");
            }
        } catch (UnsupportedOperationException unsupported) {
            // Non-POSIX file systems keep their default permissions.
        }
    }

    private static IOException invalidMarker() {
        return new IOException("the managed configuration authority marker is invalid; restore the"
                + " plugin data folder from a trusted backup before recording");
    }
}
