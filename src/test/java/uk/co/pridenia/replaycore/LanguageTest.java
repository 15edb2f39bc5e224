/*
 * Checks how a player's wording is chosen. Locale files under lang are written into the temp
 * folder before the plug-in starts, and /rcmenu output is compared per player. A managed document
 * pushed through managedListener replaces messages and menus until null withdraws it.
 */
package uk.co.pridenia.replaycore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInInventory;
import standin.StandInPlayer;

/** Which wording a player gets: their locale's file, and the managed configuration when one is pushed. */
class LanguageTest {

    @TempDir
    Path dir;

    @Test
    void aPlayersLocalePicksRegionThenLanguageThenBase() throws Exception {
        // fr.yml sets both the header and the entry line, while fr_ca.yml sets only the header, so
        // Canadian French must fall back to fr for entries.
        TestServer.write(dir, "lang/fr.yml", "menu:\n  list-header: 'Menus FR ({count})'\n  list-entry: ' FR {menu}'\n");
        TestServer.write(dir, "lang/fr_ca.yml", "menu:\n  list-header: 'Menus CA ({count})'\n");
        try (TestServer host = TestServer.started(dir)) {
            final StandInPlayer pierre = host.player("Pierre", false);
            pierre.setLocale("fr_CA");
            // The header comes from fr_ca, the entries from fr, and the usage line, which neither
            // file sets, from the base wording.
            assertEquals(List.of("[ReplayCore] Menus CA (2)", " FR example-menu", " FR example-paginated"),
                    host.run(pierre, "rcmenu list"));
            assertEquals(List.of("[ReplayCore] Usage: /rcmenu <open <name> [page]|list|reload>"),
                    host.run(pierre, "rcmenu"));
            final StandInPlayer hans = host.player("Hans", false);
            // No German file exists, so the base header is used.
            hans.setLocale("de_de");
            assertEquals("[ReplayCore] Loaded menus (2):", host.run(hans, "rcmenu list").get(0));
        }
    }

    @Test
    void managedConfigurationReplacesMessagesAndMenusUntilWithdrawn() throws Exception {
        try (TestServer host = TestServer.started(dir)) {
            final Map<String, Object> lobby = Map.of("enabled", true, "rows", 1, "title", "Lobby",
                    "items", List.of(Map.of("material", "COMPASS", "name", "&aGo", "slots", List.of(0),
                            "action", Map.of("type", "close"))));
            // Messages are keyed by locale and then by message key; the menus section holds one
            // menu named lobby.
            final Map<String, Object> document = Map.of(
                    "messages", Map.of("en_gb", Map.of("plugin.menu.list-header", Map.of("text", "&bManaged ({count})"))),
                    "menus", Map.of("lobby", lobby));
            host.managedListener().accept(document);

            final StandInPlayer steve = host.player("Steve", false);
            // Only the managed lobby menu is listed, under the managed header, and the &b code
            // does not appear in the output.
            assertEquals(List.of("[ReplayCore] Managed (1)", " - lobby"), host.run(steve, "rcmenu list"));
            host.run(steve, "rcmenu open lobby");
            assertEquals("Lobby", ((StandInInventory) steve.openedInventory()).getTitle());
            assertEquals(Material.COMPASS, steve.openedInventory().getItem(0).getType());

            // Null withdraws the document, bringing back the two file menus and the default
            // header.
            host.managedListener().accept(null);
            assertEquals("[ReplayCore] Loaded menus (2):", host.run(steve, "rcmenu list").get(0));
        }
    }
}
