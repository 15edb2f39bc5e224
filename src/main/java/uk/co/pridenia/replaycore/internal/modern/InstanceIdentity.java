/*
 * Derives a stable server identity string, either from an operator-configured value or from UUIDs
 * kept in the plugin data folder. resolveInstanceId hashes the server name, the absolute data
 * folder path and a legacy UUID with SHA-256, so its result changes if any of the three changes.
 * resolvePrefixedId hashes only a separate v2 UUID and adds the rcs2_ prefix. In both, a non-blank
 * configured value wins and is returned trimmed, without hashing. A legacy file that is missing or
 * not a UUID is regenerated, while the v2 file is created once and an invalid one raises an
 * UncheckedIOException instead of being replaced.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.UUID;

public final class InstanceIdentity {
    /** Legacy v1 identity file. */
    public static final String LEGACY_ID_FILE = "instance-id";

    /** Immutable v2 identity file. */
    public static final String ID_FILE = "instance-id-v2";

    public static final String ID_PREFIX = "rcs2_";

    private InstanceIdentity() {
    }

    public static String resolveInstanceId(final String configuredInstanceId,
                                           final String bukkitServerName,
                                           final Path pluginDataFolder) {
        // Whitespace-only values count as unset; the null checks below run only when no override
        // is given, so null arguments are accepted alongside an override.
        if (configuredInstanceId != null && configuredInstanceId.trim().length() > 0) {
            return configuredInstanceId.trim();
        }
        Objects.requireNonNull(bukkitServerName, "serverName");
        Objects.requireNonNull(pluginDataFolder, "dataFolder");
        final String legacyId = loadOrCreateInstanceId(pluginDataFolder);
        // Produces 64 lowercase hex characters of SHA-256 over name:absolutePath:uuid, for example
        // "lobby:/srv/data:" followed by the UUID text.
        return sha256Hex(bukkitServerName + ":"
                + pluginDataFolder.toAbsolutePath() + ":" + legacyId);
    }

    public static String resolvePrefixedId(final String configuredInstanceId,
                                           final Path pluginDataFolder) {
        if (configuredInstanceId != null && configuredInstanceId.trim().length() > 0) {
            return configuredInstanceId.trim();
        }
        Objects.requireNonNull(pluginDataFolder, "dataFolder");
        final String immutableId = loadOrCreateImmutableId(pluginDataFolder);
        // The result is "rcs2_" plus 64 hex characters, 69 in total.
        return ID_PREFIX + sha256Hex(immutableId);
    }

    static String loadOrCreateImmutableId(final Path pluginDataFolder) {
        final Path idFile = pluginDataFolder.resolve(ID_FILE);
        try {
            Files.createDirectories(pluginDataFolder);
            if (Files.exists(idFile)) {
                return readImmutableId(idFile);
            }
            final String created = UUID.randomUUID().toString();
            try {
                // CREATE_NEW fails if the file appeared after the exists check, so a concurrent
                // creator reads the existing value instead of overwriting it.
                Files.write(idFile,
                        created.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                return created;
            } catch (final FileAlreadyExistsException alreadyExists) {
                // Another startup won the race; accept its complete value.
                return readImmutableId(idFile);
            }
        } catch (final IOException ioe) {
            throw new UncheckedIOException(
                    "ReplayCore could not persist the immutable cloud identity at "
                            + idFile + "; the data folder must be writable so replays keep"
                            + " the correct server identity.", ioe);
        }
    }

    private static String readImmutableId(final Path idFile) throws IOException {
        final UUID parsed = parseUuid(new String(
                Files.readAllBytes(idFile), StandardCharsets.UTF_8).trim());
        if (parsed == null) {
            throw new IOException("the existing immutable identity file is invalid; restore it"
                    + " from backup or remove it only if this is intentionally a new server");
        }
        // Returning the parsed UUID's toString normalizes the stored text; for example, upper-case
        // hex comes back in lower case.
        return parsed.toString();
    }

    static String loadOrCreateInstanceId(final Path pluginDataFolder) {
        final Path idFile = pluginDataFolder.resolve(LEGACY_ID_FILE);
        try {
            // An empty, unparsable or missing legacy file falls through to creating a new UUID,
            // and TRUNCATE_EXISTING overwrites any bad content in place.
            if (Files.exists(idFile)) {
                final UUID parsed = parseUuid(new String(
                        Files.readAllBytes(idFile), StandardCharsets.UTF_8).trim());
                if (parsed != null) {
                    return parsed.toString();
                }
            }
            // Directories are created only on this path; Files.exists above reports false when the
            // folder does not exist yet.
            Files.createDirectories(pluginDataFolder);
            final String created = UUID.randomUUID().toString();
            Files.write(idFile,
                    created.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
            return created;
        } catch (final IOException ioe) {
            throw new UncheckedIOException(
                    "ReplayCore could not persist the cloud instance id at " + idFile
                            + "; the data folder must be writable so this server keeps"
                            + " a stable identity.", ioe);
        }
    }

    /**
     * Returns null for null, blank or unparsable input, so each caller decides whether to
     * regenerate or fail.
     */
    private static UUID parseUuid(final String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(raw.trim());
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String sha256Hex(final String value) {
        try {
            final byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder(hash.length * 2);
            for (final byte b : hash) {
                // The signed shift gives the same digit as an unsigned one because the 0x0F mask
                // drops the sign-extended bits.
                hex.append(Character.forDigit((b >> 4) & 0x0F, 16))
                        .append(Character.forDigit(b & 0x0F, 16));
            }
            return hex.toString();
        } catch (final NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 unavailable", ex);
        }
    }
}
