package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import uk.co.pridenia.replaycore.internal.modern.DurableFiles;
import uk.co.pridenia.replaycore.internal.modern.ConfigCredentialStore;

/**
 * Remembers the server id the cloud registered for this installation, so a verified binding
 * survives restarts and lets startup continue on the last-known-good configuration while
 * registration retries. A binding belongs to one connection (API address, tenant, key id and
 * configuration credential); a stored binding of another connection is not returned.
 */
public final class ServerBindingStore {
    static final String FILE_NAME = "server-binding-v1";
    private static final String MAGIC = "replaycore-server-binding-v1";

    private final Path file;

    public ServerBindingStore(Path dataFolder) {
        if (dataFolder == null) {
            throw new IllegalArgumentException("dataFolder must not be null");
        }
        this.file = dataFolder.resolve(FILE_NAME);
    }

    /** Stores the registered server id for this connection, replacing any earlier binding. */
    public synchronized void bind(UploadConfig cloud, ConfigCredentialStore credential, String serverId)
            throws IOException {
        if (serverId == null || serverId.trim().isEmpty() || serverId.indexOf('\n') >= 0
                || serverId.indexOf('\r') >= 0) {
            throw new IOException("ReplayCore cannot store an invalid server binding");
        }
        final String content = MAGIC + "\n" + scope(cloud, credential) + "\n" + serverId.trim() + "\n";
        Files.createDirectories(file.getParent());
        if (!DurableFiles.writeDurably(file, content.getBytes(StandardCharsets.UTF_8))) {
            throw new IOException("ReplayCore could not persist its server binding");
        }
    }

    /**
     * @return the binding of this connection, or null when none is stored for it
     * @throws IOException when the file cannot be read or is not a server binding
     */
    public synchronized Binding find(UploadConfig cloud, ConfigCredentialStore credential) throws IOException {
        final String content;
        try {
            content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (NoSuchFileException missing) {
            return null;
        }
        final String[] lines = content.split("\n", -1);
        if (lines.length < 3 || !MAGIC.equals(lines[0]) || lines[2].trim().isEmpty()) {
            throw new IOException("ReplayCore server binding is invalid");
        }
        return lines[1].equals(scope(cloud, credential)) ? new Binding(lines[2].trim()) : null;
    }

    private static String scope(UploadConfig cloud, ConfigCredentialStore credential) throws IOException {
        if (cloud == null || credential == null) {
            throw new IOException("ReplayCore server binding needs the cloud connection and its credential");
        }
        final String joined = cloud.getApiBaseUri() + "\n" + cloud.getTenantId() + "\n"
                + cloud.getKeyId() + "\n" + credential.sha256Hex();
        return RequestSigner.sha256Hex(joined.getBytes(StandardCharsets.UTF_8));
    }

    /** A remembered binding. */
    public static final class Binding {
        private final String serverId;

        Binding(String serverId) {
            this.serverId = serverId;
        }

        public String serverId() {
            return serverId;
        }
    }
}
