package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Last-known copies of cloud responses (capture controls, chat-trigger categories), so the
 * recorder can apply them at startup while the cloud copy is refreshed. Each copy lives in its own
 * file, named after the entry and a hash of the namespace (tenant and, where server-scoped, the
 * server label), so copies of different connections never mix. Failures are reported through the
 * warning sink and never thrown.
 */
public final class ConfigCache {
    /** Copies larger than this are ignored on read. */
    static final int MAX_ENTRY_BYTES = 1024 * 1024;

    private final Path directory;
    private final String namespaceHash;
    private final Consumer<String> warningSink;

    public ConfigCache(Path directory, String namespace, Consumer<String> warningSink) {
        if (directory == null) {
            throw new IllegalArgumentException("directory must not be null");
        }
        this.directory = directory;
        // 16 hex characters of the namespace hash keep file names short and free of odd characters.
        this.namespaceHash = RequestSigner.sha256Hex(
                (namespace == null ? "" : namespace).getBytes(StandardCharsets.UTF_8)).substring(0, 16);
        this.warningSink = warningSink == null ? message -> { } : warningSink;
    }

    /** @return the stored copy, or null when there is none or it cannot be read */
    public String readCache(String entry) {
        Path file = fileFor(entry);
        try {
            if (Files.size(file) > MAX_ENTRY_BYTES) {
                warningSink.accept("ReplayCore ignored an oversized cached copy of " + entry + ".");
                return null;
            }
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (NoSuchFileException missing) {
            return null;
        } catch (IOException | RuntimeException failure) {
            warningSink.accept("ReplayCore could not read its cached copy of " + entry + " ("
                    + failure.getMessage() + "); waiting for the cloud copy.");
            return null;
        }
    }

    /** Replaces the stored copy durably; a null text is ignored. */
    public void writeCache(String entry, String text) {
        if (text == null) {
            return;
        }
        try {
            Files.createDirectories(directory);
        } catch (IOException failure) {
            warningSink.accept("ReplayCore could not create its cache folder (" + failure.getMessage() + ").");
            return;
        }
        if (!DurableFiles.writeDurably(fileFor(entry), text.getBytes(StandardCharsets.UTF_8))) {
            warningSink.accept("ReplayCore could not cache the latest copy of " + entry
                    + "; the live configuration is unaffected.");
        }
    }

    /** Entry names are reduced to lower-case letters, digits and '-', e.g. "capture-config". */
    private Path fileFor(String entry) {
        String safe = (entry == null ? "" : entry).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "_");
        return directory.resolve(safe + "-" + namespaceHash + ".json");
    }
}
