/*
 * Starts the plug-in through TestServer.without, which loads the real runtime classes apart from
 * any named ones it hides. Each test reads the server log to check which capture lane was picked
 * and why start was refused. Every case must leave the plug-in disabled. Two tests also compare
 * live threads before and after to show that nothing started is left running, and one checks that
 * a key the cloud rejects costs exactly one auth-probe request.
 */
package uk.co.pridenia.replaycore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.StandInCloud;
import uk.co.pridenia.replaycore.internal.modern.ReplayKey;

/**
 * The start as ReplayCorePlugin.onEnable routes it, on the stand-in Paper server. The licence
 * settings are read from config.yml unless a REPLAYCORE_* environment variable (for instance
 * REPLAYCORE_LICENSE_KEY or REPLAYCORE_API_BASE_URL) is set, which wins over it.
 */
class StartTest {

    @TempDir
    Path dir;

    /**
     * Matches a line whose start is the bracketed level followed by the [ReplayCore] tag and which
     * contains text anywhere.
     */
    private static boolean logged(final List<String> log, final String level, final String text) {
        return log.stream().anyMatch(line -> line.startsWith("[" + level + "] [ReplayCore] ") && line.contains(text));
    }

    /**
     * Threads started since {@code before} and still alive a moment later, but for the stand-in
     * cloud's and the JDK's HTTP keep-alive timer.
     */
    private static List<String> leftRunning(final Set<Thread> before) throws InterruptedException {
        // The pause gives threads stopped during shutdown time to end before the live set is read.
        Thread.sleep(200);
        // Threads in before are matched by identity, so any thread alive now that was absent at
        // the start is reported, apart from the two excluded names.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t) && t.isAlive())
                .map(Thread::getName).filter(name -> !name.equals("stand-in-cloud") && !name.equals("Keep-Alive-Timer"))
                .collect(Collectors.toList());
    }

    /** A well-formed key for a key id no cloud has issued, built as LicenseTest builds one. */
    private static String keyText() throws ReflectiveOperationException {
        // This is a fixed key id; together with the secret below it feeds the checksum.
        final String id = "3f2a6c1e-8b4d-4e9a-a1c2-5d6e7f809a1b";
        // The secret is KEY_HASH_LENGTH bytes, each 7, encoded with standard Base64.
        final byte[] raw = new byte[ReplayKey.KEY_HASH_LENGTH];
        Arrays.fill(raw, (byte) 7);
        final String secret = Base64.getEncoder().encodeToString(raw);
        // checksum is not public, so it is reached by reflection and invoked as a static method
        // with the id, the secret and the key name.
        final Method checksum = ReplayKey.class.getDeclaredMethod("checksum", String.class, String.class, String.class);
        checksum.setAccessible(true);
        // The JSON has t, s, c and k fields. Its UTF-8 bytes are URL-safe Base64 without padding,
        // placed after ReplayKey.PREFIX.
        final String json = "{\"t\":\"" + id + "\",\"s\":\"" + secret + "\",\"c\":\""
                + checksum.invoke(null, id, secret, "test-server") + "\",\"k\":\"test-server\"}";
        return ReplayKey.PREFIX + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void modernLaneWithoutAKeyRefusesAndLeavesNothingRunning() throws InterruptedException {
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        // With no config written and no classes hidden, the modern lane is chosen and start stops
        // on the missing key.
        try (TestServer host = TestServer.without(dir)) {
            final List<String> log = host.server.log();
            assertTrue(logged(log, "INFO", "-> starting capture lane " + PlatformRouter.MODERN_RUNTIME_CLASS + "."),
                    log::toString);
            assertTrue(logged(log, "SEVERE", "No licence key configured, so recording is DISABLED."), log::toString);
            assertTrue(logged(log, "SEVERE", "[RC-KEY-000]"), log::toString);
            assertFalse(host.plugin.isEnabled());
        }
        // This runs after close, so threads ended by server shutdown are not counted.
        assertEquals(List.of(), leftRunning(before));
    }

    @Test
    void modernLaneWithAKeyTheCloudRefusesProbesOnceAndDisables() throws Exception {
        try (StandInCloud cloud = StandInCloud.start(dir.resolve("cloud"))) {
            // api-base-url points the plug-in at the local cloud, which has not issued this key
            // id.
            TestServer.write(dir, "config.yml", "license-key: '" + keyText() + "'\nserver-name: 'Test Server'\n"
                    + "update-notify: false\ncloud:\n  api-base-url: '" + cloud.baseUri() + "'\n");
            // The snapshot is taken after the cloud has started, so the cloud's own threads are
            // already in before.
            final Set<Thread> before = Thread.getAllStackTraces().keySet();
            try (TestServer host = TestServer.without(dir)) {
                final List<String> log = host.server.log();
                assertTrue(logged(log, "SEVERE", "The cloud REJECTED this recording key (HTTP 401)"), log::toString);
                assertTrue(logged(log, "SEVERE", "[RC-KEY-401]"), log::toString);
                assertFalse(host.plugin.isEnabled());
                // Exactly one request reached the cloud, the auth probe, and there was no retry
                // after the 401.
                assertEquals(List.of("GET /v1/plugin/auth-probe"), cloud.requests().stream()
                        .map(r -> r.method + " " + r.path).collect(Collectors.toList()));
            }
            assertEquals(List.of(), leftRunning(before));
        }
    }

    @Test
    void legacyLaneWithoutAKeyRefusesAndDisables() {
        // Hiding BlockData sends the start down the legacy lane, which refuses the missing key
        // with the same lines.
        try (TestServer host = TestServer.without(dir, "org.bukkit.block.data.BlockData")) {
            final List<String> log = host.server.log();
            assertTrue(logged(log, "INFO", "-> starting capture lane " + PlatformRouter.LEGACY_RUNTIME_CLASS + "."),
                    log::toString);
            assertTrue(logged(log, "SEVERE", "No licence key configured, so recording is DISABLED."), log::toString);
            assertTrue(logged(log, "SEVERE", "[RC-KEY-000]"), log::toString);
            assertFalse(host.plugin.isEnabled());
        }
    }

    @Test
    void missingRuntimeLogsTheBannerAndTheChoiceThenDisables() {
        // With the modern runtime class hidden, the lane is still chosen and logged after the
        // setup banner, but start then fails with RC-ROUTER-001.
        try (TestServer host = TestServer.without(dir, PlatformRouter.MODERN_RUNTIME_CLASS)) {
            final List<String> log = host.server.log();
            assertTrue(logged(log, "INFO", " ReplayCore is installed but not connected yet."), log::toString);
            assertTrue(logged(log, "INFO", "-> starting capture lane " + PlatformRouter.MODERN_RUNTIME_CLASS + "."),
                    log::toString);
            assertTrue(logged(log, "SEVERE", "Recording is DISABLED. [RC-ROUTER-001]"), log::toString);
            assertFalse(host.plugin.isEnabled());
        }
    }

    @Test
    void modernLaneWithoutPaperMarkersDisablesAsSpigot() {
        // Hiding the Paper marker classes refuses start before any lane is chosen, so no 'starting
        // capture lane' line appears.
        try (TestServer host = TestServer.without(dir, PlatformRouter.PAPER_MARKER_CLASSES)) {
            final List<String> log = host.server.log();
            assertTrue(logged(log, "SEVERE", "Recording is DISABLED. [RC-SPIGOT-001]"), log::toString);
            assertFalse(logged(log, "INFO", "starting capture lane"), log::toString);
            assertFalse(host.plugin.isEnabled());
        }
    }
}
