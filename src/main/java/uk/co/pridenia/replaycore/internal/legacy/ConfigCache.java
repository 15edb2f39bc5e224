package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import uk.co.pridenia.replaycore.internal.modern.DurableFiles;
import uk.co.pridenia.replaycore.internal.modern.ConfigCredentialStore;

/**
 * The last-known-good managed configuration and the record of the last local import the cloud
 * stored. Each file holds a marker line, an HMAC-SHA256 of its content keyed by the configuration
 * credential, then the content; a file whose HMAC does not verify was written under another
 * credential (the connection was reset) or altered, and is refused.
 */
public final class ConfigCache {
    static final String CACHE_FILE = "managed-config-cache-v1";
    static final String IMPORT_FILE = "managed-config-import-v1";
    private static final String CACHE_MAGIC = "replaycore-managed-config-cache-v1";
    private static final String IMPORT_MAGIC = "replaycore-managed-config-import-v1";

    private final Path dataFolder;
    private final ConfigCredentialStore credential;

    public ConfigCache(Path dataFolder, ConfigCredentialStore credential) {
        if (dataFolder == null || credential == null) {
            throw new IllegalArgumentException("dataFolder and credential must not be null");
        }
        this.dataFolder = dataFolder;
        this.credential = credential;
    }

    /**
     * Re-validates the cached envelope for this installation without the expiry check, since the
     * copy exists for outages.
     *
     * @return the cached configuration, or null when none is stored
     */
    ManagedConfig loadLastKnownGood(ManagedConfigValidator validator, String tenantId, String serverId,
                                    String pluginVersion, long nowMillis) throws IOException {
        final String envelope = readSealed(dataFolder.resolve(CACHE_FILE), CACHE_MAGIC);
        if (envelope == null) {
            return null;
        }
        return validator.validateIncludingExpired(envelope, tenantId, serverId, pluginVersion, nowMillis);
    }

    /**
     * Stages the configuration's envelope beside the cache file. The last-known-good copy is
     * replaced only by {@link CacheTransaction#commit()}; closing an uncommitted stage discards it.
     */
    CacheTransaction beginWrite(ManagedConfig config) throws IOException {
        if (config == null || config.getRawSource() == null) {
            throw new IOException("ReplayCore cannot cache a configuration without its source");
        }
        Files.createDirectories(dataFolder);
        final Path staged = dataFolder.resolve(CACHE_FILE + "." + UUID.randomUUID() + ".tmp");
        if (!DurableFiles.writeDurably(staged, seal(CACHE_MAGIC, config.getRawSource()))) {
            Files.deleteIfExists(staged);
            throw new IOException("ReplayCore could not stage its managed configuration cache");
        }
        return new CacheTransaction(staged, dataFolder.resolve(CACHE_FILE));
    }

    /** Whether the cloud already stored the local import with this hash for this server. */
    boolean hasRecordedImport(String tenantId, String serverId, String hash) throws IOException {
        final String record = readSealed(dataFolder.resolve(IMPORT_FILE), IMPORT_MAGIC);
        return record != null && record.equals(importRecord(tenantId, serverId, hash));
    }

    /** Remembers that the cloud stored the local import with this hash. */
    void recordImport(String tenantId, String serverId, String hash) throws IOException {
        Files.createDirectories(dataFolder);
        if (!DurableFiles.writeDurably(dataFolder.resolve(IMPORT_FILE),
                seal(IMPORT_MAGIC, importRecord(tenantId, serverId, hash)))) {
            throw new IOException("ReplayCore could not record its stored configuration import");
        }
    }

    private static String importRecord(String tenantId, String serverId, String hash) {
        return tenantId + "\n" + serverId + "\n" + hash;
    }

    private byte[] seal(String magic, String content) {
        return (magic + "\n" + mac(content) + "\n" + content).getBytes(StandardCharsets.UTF_8);
    }

    /** @return the content, or null when the file does not exist */
    private String readSealed(Path file, String magic) throws IOException {
        final String raw;
        try {
            raw = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (NoSuchFileException missing) {
            return null;
        }
        final int first = raw.indexOf('\n');
        final int second = first < 0 ? -1 : raw.indexOf('\n', first + 1);
        if (second < 0 || !magic.equals(raw.substring(0, first))) {
            throw new IOException("ReplayCore cached managed configuration is invalid");
        }
        final String content = raw.substring(second + 1);
        // Constant-time, so the comparison reveals nothing about how much of the HMAC matched.
        if (!MessageDigest.isEqual(mac(content).getBytes(StandardCharsets.US_ASCII),
                raw.substring(first + 1, second).getBytes(StandardCharsets.US_ASCII))) {
            throw new ConfigCredentialException(
                    "ReplayCore cached managed configuration does not match this server's configuration credential");
        }
        return content;
    }

    private String mac(String content) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(credential.getCredential().getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
            return RequestSigner.toHex(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 is unavailable", e);
        }
    }

    /** A staged cache write, committed only after the new configuration was applied. */
    final class CacheTransaction implements AutoCloseable {
        private final Path staged;
        private final Path target;
        private boolean committed;

        private CacheTransaction(Path staged, Path target) {
            this.staged = staged;
            this.target = target;
        }

        /** Replaces the last-known-good copy with the staged one. */
        void commit() throws IOException {
            if (committed) {
                return;
            }
            try {
                Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
            }
            committed = true;
        }

        /** Discards an uncommitted stage. */
        @Override
        public void close() throws IOException {
            if (!committed) {
                Files.deleteIfExists(staged);
            }
        }
    }
}
