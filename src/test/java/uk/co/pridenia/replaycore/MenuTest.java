/*
 * Exercises the menu command and click handling on a started plug-in. Each test writes menu YAML
 * into the temp folder and starts a TestServer. It then opens a menu for a player with /rcmenu and
 * clicks slots through host.server.click, checking the open inventory, its items and what the
 * player was told. actionsOpen builds the shared fixture, an actions menu with one item per action
 * kind plus a plain Other menu, so each click test probes one action.
 */
package uk.co.pridenia.replaycore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInInventory;
import standin.StandInPlayer;

/** {@code /rcmenu} and clicks in an open menu, run on a started plug-in. */
class MenuTest {

    /** One item per action kind, and page buttons; written before the start, so no examples are seeded. */
    private static final String ACTIONS = "title: 'Actions of {player}'\n"
            + "rows: 2\n"
            + "items:\n"
            + "  idle: {slot: 0, material: STONE, action: nothing}\n"
            + "  shut: {slot: 1, material: BARRIER, action: close}\n"
            + "  other: {slot: 2, material: BOOK, action: 'menu:Other'}\n"
            + "  nowhere: {slot: 3, material: BOOK, action: 'menu:nowhere'}\n"
            + "  run: {slot: 4, material: PAPER, action: 'command:rcmenu list'}\n"
            + "pagination:\n"
            + "  enabled: true\n"
            + "  content-slots: [9, 10, 11]\n"
            + "  previous-button: {slot: 16, material: ARROW, action: 'page:previous'}\n"
            + "  next-button: {slot: 17, material: ARROW, action: 'page:next'}\n";

    @TempDir
    Path dir;

    /**
     * Casts to StandInInventory to read the title and passes it through TestServer.plain, so
     * colour formatting does not affect the comparisons.
     */
    private static String title(final Inventory inventory) {
        return TestServer.plain(((StandInInventory) inventory).getTitle());
    }

    @Test
    void openShowsTheMenuToThePlayer() throws Exception {
        try (TestServer host = TestServer.started(dir)) {
            final StandInPlayer steve = host.player("Steve", false);
            // The seeded example-menu has three rows (27 slots), a title filled with the player's
            // name, a book at slot 4, glass at 0 and a barrier at 22.
            assertEquals(List.of("[ReplayCore] Opened menu example-menu."), host.run(steve, "rcmenu open example-menu"));
            final Inventory open = steve.openedInventory();
            assertEquals("Hello, Steve", title(open));
            assertEquals(27, open.getSize());
            final ItemStack book = open.getItem(4);
            assertEquals(Material.BOOK, book.getType());
            assertEquals("ReplayCore", TestServer.plain(book.getItemMeta().getDisplayName()));
            assertEquals(Material.GLASS, open.getItem(0).getType());
            assertEquals(Material.BARRIER, open.getItem(22).getType());

            assertEquals(List.of("[ReplayCore] There is no menu called nope. Try /rcmenu list."),
                    host.run(steve, "rcmenu open nope"));
            // The console is refused because opening a menu needs a player.
            assertEquals(List.of("[ReplayCore] Only players can run that."),
                    host.run(host.server.console(), "rcmenu open example-menu"));
        }
    }

    @Test
    void listNamesTheLoadedMenus() throws Exception {
        try (TestServer host = TestServer.started(dir)) {
            // With no menu files written first, the two example menus are seeded and listed in
            // this order.
            assertEquals(List.of("[ReplayCore] Loaded menus (2):", " - example-menu", " - example-paginated"),
                    host.run(host.player("Steve", false), "rcmenu list"));
        }
    }

    @Test
    void reloadRereadsTheFilesAndOldInventoriesNoLongerAct() throws Exception {
        try (TestServer host = TestServer.started(dir)) {
            // Steve is made with true and may reload; Alex, made with false, is refused below.
            final StandInPlayer steve = host.player("Steve", true);
            host.run(steve, "rcmenu open example-menu");
            final Inventory before = steve.openedInventory();
            // The new file makes the reload count three menus.
            TestServer.write(dir, "menus/extra.yml", "title: Extra\nrows: 1\n");
            assertEquals(List.of("[ReplayCore] Reloaded 3 menu(s)."), host.run(steve, "rcmenu reload"));

            // The close button of the inventory drawn before the reload re-opens the menu instead.
            host.server.click(steve, 22);
            assertNotNull(steve.openedInventory());
            assertNotSame(before, steve.openedInventory());
            assertEquals(List.of("[ReplayCore] You do not have permission to do that."),
                    host.run(host.player("Alex", false), "rcmenu reload"));
        }
    }

    /** A started plug-in with the actions menu open for Steve. */
    private TestServer actionsOpen() throws Exception {
        // Both files exist before the start, so only these two menus load.
        TestServer.write(dir, "menus/actions.yml", ACTIONS);
        TestServer.write(dir, "menus/other.yml", "title: 'Other menu'\nrows: 1\n");
        final TestServer host = TestServer.started(dir);
        host.run(host.player("Steve", false), "rcmenu open actions");
        // The {player} placeholder in the title becomes the viewer's name.
        assertEquals("Actions of Steve", title(host.server.player("Steve").openedInventory()));
        return host;
    }

    @Test
    void nothingIsCancelledAndKeepsTheMenu() throws Exception {
        try (TestServer host = actionsOpen()) {
            final StandInPlayer steve = host.server.player("Steve");
            final Inventory open = steve.openedInventory();
            // The click event must come back cancelled with nothing said; the same inventory stays
            // open with its stone in place and nothing on the cursor.
            assertEquals(List.of(), host.saidDuring(steve, () -> assertTrue(host.server.click(steve, 0).isCancelled())));
            assertSame(open, steve.openedInventory());
            assertEquals(Material.STONE, open.getItem(0).getType());
            assertNull(steve.cursor());
        }
    }

    @Test
    void closeClosesTheMenu() throws Exception {
        try (TestServer host = actionsOpen()) {
            final StandInPlayer steve = host.server.player("Steve");
            host.server.click(steve, 1);
            assertNull(steve.openedInventory());
        }
    }

    @Test
    void pageButtonsRedrawTheMenu() throws Exception {
        try (TestServer host = actionsOpen()) {
            final StandInPlayer steve = host.server.player("Steve");
            // Slot 17 is the next-page button and 16 the previous one; each click must open a new
            // inventory with the same title.
            for (final int button : new int[] {17, 16}) {
                final Inventory before = steve.openedInventory();
                host.server.click(steve, button);
                assertNotSame(before, steve.openedInventory());
                assertEquals("Actions of Steve", title(steve.openedInventory()));
            }
        }
    }

    @Test
    void menuOpensTheNamedMenuOrSaysThereIsNone() throws Exception {
        try (TestServer host = actionsOpen()) {
            final StandInPlayer steve = host.server.player("Steve");
            // An unknown menu target is reported with the same wording as /rcmenu open.
            assertEquals(List.of("[ReplayCore] There is no menu called nowhere. Try /rcmenu list."),
                    host.saidDuring(steve, () -> host.server.click(steve, 3)));
            host.server.click(steve, 2);
            assertEquals("Other menu", title(steve.openedInventory()));
        }
    }

    @Test
    void commandRunsAsThePlayer() throws Exception {
        try (TestServer host = actionsOpen()) {
            final StandInPlayer steve = host.server.player("Steve");
            // The command runs as Steve, so the list reply goes to him and names only the two
            // menus loaded in this fixture.
            assertEquals(List.of("[ReplayCore] Loaded menus (2):", " - actions", " - other"),
                    host.saidDuring(steve, () -> host.server.click(steve, 4)));
        }
    }
}
