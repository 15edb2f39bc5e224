package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

/**
 * Remembers which server id the cloud registered for this installation, so a verified binding
 * survives a restart and can be used while registration is retried during an outage.
 *
 * <p>The binding is scoped to the cloud connection: API address, tenant, key id and the
 * installation's configuration credential. A stored binding for any other connection is not
 * returned.
 */
public final class ConfigStateStore {
    static final String FILE_NAME = "server-binding-v1";
    private static final String MAGIC = "replaycore-server-binding-v1";

    private final Path file;

    public ConfigStateStore(Path dataFolder) {
        if (dataFolder == null) {
            throw new IllegalArgumentException("dataFolder must not be null");
        }
        this.file = dataFolder.resolve(FILE_NAME);
    }

    /** Stores the registered server id for this connection, replacing any earlier binding. */
    public synchronized void persist(ReplayUploadConfig cloud, ConfigCredentialStore credential,
            String serverId) throws IOException {
        if (serverId == null || serverId.trim().isEmpty() || serverId.indexOf('\n') >= 0
                || serverId.indexOf('\r') >= 0) {
            throw new IOException("ReplayCore cannot store an invalid server binding");
        }
        String content = MAGIC + "\n" + scope(cloud, credential) + "\n" + serverId.trim() + "\n";
        Files.createDirectories(file.getParent());
        if (!DurableFiles.writeDurably(file, content.getBytes(StandardCharsets.UTF_8))) {
            throw new IOException("ReplayCore could not persist its server binding");
        }
    }

    /**
     * @return the remembered binding for this connection, or null when none is stored for it
     * @throws IOException when the stored file cannot be read or is not a server binding
     */
    public synchronized Snapshot loadLastKnownGood(ReplayUploadConfig cloud, ConfigCredentialStore credential)
            throws IOException {
        final String content;
        try {
            content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (NoSuchFileException missing) {
            return null;
        }
        String[] lines = content.split("\n", -1);
        if (lines.length < 3 || !MAGIC.equals(lines[0]) || lines[2].trim().isEmpty()) {
            throw new IOException("ReplayCore server binding is invalid");
        }
        return lines[1].equals(scope(cloud, credential)) ? new Snapshot(lines[2].trim()) : null;
    }

    /** Hash of the connection the binding belongs to. */
    private static String scope(ReplayUploadConfig cloud, ConfigCredentialStore credential) {
        String joined = String.valueOf(cloud.getApiBaseUri()) + "\n" + cloud.getTenantId() + "\n"
                + cloud.getKeyId() + "\n" + credential.sha256Hex();
        return RequestSigner.sha256Hex(joined.getBytes(StandardCharsets.UTF_8));
    }

    /** A remembered binding. */
    public static final class Snapshot {
        private final String serverId;

        Snapshot(String serverId) {
            this.serverId = serverId;
        }

        /** The server id the binding remembers. */
        public String getServerId() {
            return serverId;
        }
    }
}
