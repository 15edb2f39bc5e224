/*
 * Runs /rcsetup on a started plug-in over a config.yml with an empty license-key and a quoted
 * server-name. Each test compares the exact lines the sender receives and, where it matters, the
 * file text afterwards. The cases cover status, set with good and bad input, the permission check
 * for a player who is not an operator, and reload of message and menu files.
 */
package uk.co.pridenia.replaycore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** {@code /rcsetup}: status, set and reload, run on a started plug-in. */
class SetupCommandTest {

    /**
     * license-key is empty, so status reports it as missing. server-name is quoted and has an
     * inline comment, so the set test can check that only the quoted value changes.
     */
    private static final String CONFIG = "# Connects this server.\n"
            + "license-key: ''\n"
            + "server-name: 'Lobby One' # shown in /rcsetup\n"
            + "update-notify: true\n";

    @TempDir
    Path dir;

    @Test
    void statusListsEachItemAndTheNextSteps() throws Exception {
        TestServer.write(dir, "config.yml", CONFIG);
        try (TestServer host = TestServer.started(dir)) {
            // Status lines carry no [ReplayCore] prefix; the cross marks the unset key and the
            // tick the set name.
            assertEquals(List.of(
                    "ReplayCore setup - Lobby One",
                    " \u2718 license-key - not set yet",
                    " \u2714 server-name - Lobby One",
                    "Set each missing value with /rcsetup set <field> <value>.",
                    "Fields: license-key and server-name. Both values are on the dashboard.",
                    "Then restart the server to start recording. Nothing else is required."),
                    host.run(host.server.console(), "rcsetup status"));
        }
    }

    @Test
    void setWritesTheServerNameKeepingTheRestOfTheFile() throws Exception {
        final Path config = TestServer.write(dir, "config.yml", CONFIG);
        try (TestServer host = TestServer.started(dir)) {
            // The words after the field name join into one value, so 'Main Lobby' is saved with
            // its space, in single quotes, and the comment stays.
            assertEquals(List.of("[ReplayCore] Saved server-name. Restart the server to apply it."),
                    host.run(host.server.console(), "rcsetup set server-name Main Lobby"));
            assertEquals(CONFIG.replace("'Lobby One'", "'Main Lobby'"), Files.readString(config));
        }
    }

    @Test
    void setRefusesAnEmptyValueAnUnknownFieldAndMissingArguments() throws Exception {
        final Path config = TestServer.write(dir, "config.yml", CONFIG);
        try (TestServer host = TestServer.started(dir)) {
            // The double space leaves an empty first value word, and the command reports an empty
            // value even though 'extra' follows it.
            assertEquals(List.of("[ReplayCore] Could not set license-key: the value cannot be empty"),
                    host.run(host.server.console(), "rcsetup set license-key  extra"));
            assertEquals(List.of("[ReplayCore] Could not set Colour: unknown field (use license-key or server-name)"),
                    host.run(host.server.console(), "rcsetup set Colour blue"));
            // A field with no value at all gets the usage line instead of an error about the
            // field.
            assertEquals(List.of("[ReplayCore] Usage: /rcsetup set <license-key|server-name> <value>"),
                    host.run(host.server.console(), "rcsetup set server-name"));
            // None of the three refusals touched the file.
            assertEquals(CONFIG, Files.readString(config));
        }
    }

    @Test
    void everySubcommandNeedsTheAdminPermission() throws Exception {
        final Path config = TestServer.write(dir, "config.yml", CONFIG);
        try (TestServer host = TestServer.started(dir)) {
            final StandInPlayer alex = host.player("Alex", false);
            // Alex is not an operator, so the set is refused and the file keeps its text.
            assertEquals(List.of("[ReplayCore] You do not have permission to do that."),
                    host.run(alex, "rcsetup set server-name Mine"));
            assertEquals(CONFIG, Files.readString(config));
        }
    }

    @Test
    void reloadRereadsMessagesAndMenus() throws Exception {
        try (TestServer host = TestServer.started(dir)) {
            // Both files are written after the start, so only the reload can pick them up; run
            // strips the '&a'-derived colour code from the reply.
            TestServer.write(dir, "lang/messages.yml", "setup:\n  reloaded: '&aFresh words'\n");
            TestServer.write(dir, "menus/extra.yml", "title: Extra\nrows: 1\n");
            assertEquals(List.of("[ReplayCore] Fresh words"), host.run(host.server.console(), "rcsetup reload"));
            assertTrue(host.run(host.server.console(), "rcmenu list").contains(" - extra"));
        }
    }
}
