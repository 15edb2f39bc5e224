package uk.co.pridenia.replaycore;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start as ReplayCorePlugin.onEnable routes it, on the stand-in Paper server. */
class StartTest {

    @TempDir
    Path dir;

    private static boolean logged(final List<String> log, final String level, final String text) {
        return log.stream().anyMatch(line -> line.startsWith("[" + level + "] [ReplayCore] ") && line.contains(text));
    }

    @Test
    void missingRuntimeLogsTheBannerAndTheChoiceThenDisables() {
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
        try (TestServer host = TestServer.without(dir, PlatformRouter.PAPER_MARKER_CLASSES)) {
            final List<String> log = host.server.log();
            assertTrue(logged(log, "SEVERE", "Recording is DISABLED. [RC-SPIGOT-001]"), log::toString);
            assertFalse(logged(log, "INFO", "starting capture lane"), log::toString);
            assertFalse(host.plugin.isEnabled());
        }
    }
}
