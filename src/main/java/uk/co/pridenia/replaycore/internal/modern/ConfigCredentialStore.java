/*
 * Keeps one random 32-byte key, stored as unpadded URL-safe Base64 text in a file in the given
 * data folder, and hands it out as a string with its SHA-256 hex digest and an eight-character
 * fingerprint. loadOrCreate reads and validates an existing file. Otherwise it writes a fresh key
 * to a uniquely named temporary file, flushes it, and moves it to the final name. On POSIX
 * filesystems owner read and write are forced and then verified on both paths; elsewhere setting
 * permissions is skipped. Every I/O failure, including a file that fails validation, surfaces as
 * an UncheckedIOException.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Owner-only random configuration credential, persisted in the plugin data
 * folder and reused across restarts.
 */
public final class ConfigCredentialStore {
    public static final String CREDENTIAL_FILE_NAME = "config-credential-v1";

    private static final int KEY_BYTES = 32;
    /**
     * Unpadded Base64 length of KEY_BYTES: 32 bytes are 256 bits, and 256 / 6 rounds up to 43
     * characters.
     */
    private static final int ENCODED_KEY_LENGTH = 43;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Exactly owner read and write; enforceOwnerOnly compares the file's permissions to this set
     * for equality, so any extra bit fails the check.
     */
    private static final Set<PosixFilePermission> OWNER_ONLY_PERMISSIONS =
            EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);

    private final String credential;

    private ConfigCredentialStore(final String credential) {
        this.credential = credential;
    }

    /**
     * Synchronized so that concurrent callers in this class loader cannot both generate a key; a
     * competing process is handled by the FileAlreadyExistsException branch below.
     */
    public static synchronized ConfigCredentialStore loadOrCreate(final Path dataFolder) {
        if (dataFolder == null) {
            throw new IllegalArgumentException("dataFolder must not be null");
        }
        final Path credentialFile = dataFolder.resolve(CREDENTIAL_FILE_NAME);
        try {
            Files.createDirectories(dataFolder);
            // An existing file is tightened to owner-only before it is read, and a file that fails
            // validation is reported rather than replaced.
            if (Files.exists(credentialFile)) {
                enforceOwnerOnly(credentialFile);
                return new ConfigCredentialStore(readCredential(credentialFile));
            }
            final byte[] keyBytes = new byte[KEY_BYTES];
            RANDOM.nextBytes(keyBytes);
            final String encoded =
                    Base64.getUrlEncoder().withoutPadding().encodeToString(keyBytes);
            // The random suffix makes the temporary name unique, so createFile in
            // writeOwnerOnlyFile does not collide with a leftover from an interrupted run.
            final Path tempFile =
                    dataFolder.resolve(CREDENTIAL_FILE_NAME + '.' + UUID.randomUUID() + ".tmp");
            try {
                writeOwnerOnlyFile(tempFile, encoded.getBytes(StandardCharsets.US_ASCII));
                // Without REPLACE_EXISTING the move fails with FileAlreadyExistsException if
                // another process created the credential first; that process's key is then read
                // and used instead of this one.
                Files.move(tempFile, credentialFile);
                enforceOwnerOnly(credentialFile);
                return new ConfigCredentialStore(encoded);
            } catch (FileAlreadyExistsException alreadyExists) {
                enforceOwnerOnly(credentialFile);
                return new ConfigCredentialStore(readCredential(credentialFile));
            } finally {
                // Runs on every path: after a successful move the temporary file is gone and this
                // does nothing, after a failure it removes the leftover; the raw key bytes are
                // zeroed either way.
                Files.deleteIfExists(tempFile);
                Arrays.fill(keyBytes, (byte) 0);
            }
        } catch (final IOException ioe) {
            throw new UncheckedIOException(
                    "ReplayCore could not read or persist its private configuration credential; the plugin data folder must be writable and preserved across restarts.",
                    ioe);
        }
    }

    public String getCredential() {
        return credential;
    }

    /**
     * Hex-encodes the SHA-256 of the credential's ASCII bytes into 64 lowercase characters; for
     * byte 0xAB, value >>> 4 on the sign-extended int gives 0x0FFFFFFA, the mask leaves 0xA and
     * forDigit gives 'a', then the low nibble gives 'b'.
     */
    public String sha256Hex() {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(credential.getBytes(StandardCharsets.US_ASCII));
            final StringBuilder builder = new StringBuilder(digest.length * 2);
            for (final byte value : digest) {
                builder.append(Character.forDigit((value >>> 4) & 0x0F, 16));
                builder.append(Character.forDigit(value & 0x0F, 16));
            }
            return builder.toString();
        } catch (final NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 unavailable", ex);
        }
    }

    /**
     * First 8 hex characters of the digest in upper case, so a digest starting 3a9f07c2 yields
     * 3A9F07C2.
     */
    public String shortFingerprint() {
        return sha256Hex().substring(0, 8).toUpperCase(Locale.ROOT);
    }

    /**
     * Rejects a file larger than 128 bytes, then reads up to 129 bytes so that a file that grew
     * after the size check is still caught by the length test below.
     */
    private static String readCredential(final Path credentialFile) throws IOException {
        if (Files.size(credentialFile) > 128L) {
            throw invalidCredentialException();
        }
        final byte[] buffer = new byte[129];
        int length = 0;
        try (InputStream stream =
                Files.newInputStream(credentialFile, StandardOpenOption.READ)) {
            int read;
            while (length < buffer.length
                    && (read = stream.read(buffer, length, buffer.length - length)) != -1) {
                length += read;
            }
        }
        if (length > 128) {
            throw invalidCredentialException();
        }
        // Trimming tolerates surrounding whitespace such as a trailing newline.
        final String value =
                new String(buffer, 0, length, StandardCharsets.US_ASCII).trim();
        if (value.length() != ENCODED_KEY_LENGTH) {
            throw invalidCredentialException();
        }
        try {
            // The decoder's IllegalArgumentException for characters outside the URL-safe alphabet
            // becomes the invalid-credential error, and the 43 characters must also decode to
            // exactly 32 bytes.
            final byte[] decoded = Base64.getUrlDecoder().decode(value);
            if (decoded.length != KEY_BYTES) {
                throw invalidCredentialException();
            }
            // The decoded bytes serve only as a format check; the text form is what the store
            // keeps.
            Arrays.fill(decoded, (byte) 0);
            return value;
        } catch (final IllegalArgumentException ex) {
            throw invalidCredentialException();
        }
    }

    private static IOException invalidCredentialException() {
        return new IOException(
                "the existing configuration credential is invalid; restore the plugin data folder from backup or reset this server connection in the dashboard");
    }

    /**
     * Reads the permissions back after setting them and fails if they differ from owner read and
     * write.
     */
    private static void enforceOwnerOnly(final Path credentialFile) throws IOException {
        try {
            Files.setPosixFilePermissions(credentialFile, OWNER_ONLY_PERMISSIONS);
            if (!OWNER_ONLY_PERMISSIONS.equals(Files.getPosixFilePermissions(credentialFile))) {
                throw new IOException("could not secure configuration credential permissions");
            }
        } catch (final UnsupportedOperationException ignored) {
            // Non-POSIX filesystems cannot apply POSIX permissions.
        }
    }

    /**
     * Creates the file with owner-only permissions from the start where POSIX attributes are
     * supported, otherwise plainly; createFile fails if the path already exists.
     */
    private static void writeOwnerOnlyFile(final Path file, final byte[] bytes)
            throws IOException {
        try {
            Files.createFile(file, PosixFilePermissions.asFileAttribute(OWNER_ONLY_PERMISSIONS));
        } catch (final UnsupportedOperationException ignored) {
            Files.createFile(file);
        }
        try (FileChannel channel =
                FileChannel.open(file, StandardOpenOption.WRITE)) {
            final ByteBuffer buffer = ByteBuffer.wrap(bytes);
            // One channel write may write fewer bytes than remain, so the loop runs until the
            // buffer is drained.
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            // Forces content and metadata to storage before the caller moves the file to its final
            // name.
            channel.force(true);
        }
    }
}
