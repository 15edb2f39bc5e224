package uk.co.pridenia.replaycore.menu;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import uk.co.pridenia.replaycore.lang.Lang;
import uk.co.pridenia.replaycore.lang.LangManager;
import uk.co.pridenia.replaycore.text.Placeholders;

/**
 * Loads menu definitions from the plugin's {@code menus/*.yml} files and opens them for players.
 *
 * <p>Menu titles and items are rendered through {@link LangManager}. Invalid entries never take a server
 * down: a broken menu file is skipped with a warning, and every problem is logged with its error code.
 * The bundled example menus are written out when the menus folder does not exist yet.</p>
 */
public final class MenuManager {

    /** The bundled menus shipped in the jar, used to seed the {@code menus/} folder on first run. */
    private static final String[] BUNDLED_MENUS = {"example-menu.yml", "example-paginated.yml"};

    private final JavaPlugin plugin;
    private final LangManager lang;
    private final MenuItemFactory itemFactory;
    private final File menusFolder;
    private final Logger logger;

    /** Loaded menus keyed by lower-cased ID. Cleared and refilled on every {@link #load()}. */
    private final Map<String, MenuDefinition> menus = new LinkedHashMap<>();

    /**
     * Menus applied by an authoritative Dashboard revision.
     *
     * Managed menus replace the local menu inventory instead of being merged with it. The manager reaches
     * immutable definitions through a single reference, so a reader always observes one complete revision.
     */
    private volatile ManagedMenus managedMenus = ManagedMenus.local();

    /** An immutable snapshot of managed menu definitions. */
    private static final class ManagedMenus {
        final Map<String, MenuDefinition> definitions;
        /** {@code true} means a revision owns the menu inventory, including an explicit zero-menu set. */
        final boolean authoritative;

        ManagedMenus(Map<String, MenuDefinition> definitions, boolean authoritative) {
            this.definitions = definitions;
            this.authoritative = authoritative;
        }

        static ManagedMenus local() {
            return new ManagedMenus(Collections.emptyMap(), false);
        }
    }

    /**
     * Incremented on every load and every managed revision; inventories from an older generation are
     * re-opened or closed rather than acted on.
     */
    private final AtomicLong generation = new AtomicLong();

    /** Menu definitions captured from local files for Dashboard adoption, plus the paths left out. */
    public static final class ImportInventory {
        private final Map<String, Object> menus;
        private final List<String> omittedPaths;

        ImportInventory(Map<String, Object> menus, List<String> omittedPaths) {
            this.menus = Collections.unmodifiableMap(new LinkedHashMap<>(menus));
            this.omittedPaths = Collections.unmodifiableList(new ArrayList<>(omittedPaths));
        }

        public Map<String, Object> menus() {
            return menus;
        }

        public List<String> omittedPaths() {
            return omittedPaths;
        }
    }

    /** Creates a manager; call {@link #load()} to populate it. */
    public MenuManager(JavaPlugin plugin, LangManager lang) {
        this.plugin = plugin;
        this.lang = lang;
        this.logger = plugin.getLogger();
        this.itemFactory = new MenuItemFactory(lang, this.logger);
        this.menusFolder = new File(plugin.getDataFolder(), "menus");
    }

    /**
     * Scans the {@code menus/} folder, parsing every {@code *.yml} file into a menu. Bundled example menus
     * are written out first if the folder does not exist.
     */
    public synchronized void load() {
        // The folder is checked and seeded before the map is cleared, so on a first run this same
        // pass reads the freshly written example files.
        ensureFolder();
        // Clearing up front means a file removed since the last load disappears, and a failed
        // listing below leaves no menus rather than old ones.
        menus.clear();

        File[] files = menusFolder.listFiles();
        if (files == null) {
            logger.warning("could not read the menus folder at " + menusFolder + "; no menus loaded. [RC-MENU-001]");
            return;
        }

        int loaded = 0;
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            String fileName = file.getName();
            if (!fileName.toLowerCase(Locale.ROOT).endsWith(".yml")) {
                continue;
            }
            if (loadFile(file)) {
                loaded++;
            }
        }
        logger.info("ReplayCore menus: loaded " + loaded + " menu(s) from " + menusFolder.getName() + ".");
        // Bumped only after the map is refilled, so every inventory rendered from the previous map
        // counts as stale on its next click.
        generation.incrementAndGet();
    }

    /** Loads one file. Returns {@code true} if a menu was registered. */
    private boolean loadFile(File file) {
        String fileName = file.getName();
        // The extension test in load() ignores case and every spelling of ".yml" has four
        // characters, so "Shop.YML" yields the ID "Shop".
        String id = fileName.substring(0, fileName.length() - ".yml".length());

        YamlConfiguration yaml;
        try {
            yaml = YamlConfiguration.loadConfiguration(file);
        } catch (RuntimeException broken) {
            logger.warning("menu file '" + fileName + "' is not valid YAML; skipping it ("
                    + broken.getClass().getSimpleName() + "). [RC-MENU-002]");
            return false;
        }

        MenuDefinition.Result result = MenuDefinition.parse(id, yaml);
        for (String problem : result.problems()) {
            logger.warning(problem + " [RC-MENU-003]");
        }
        if (!result.ok()) {
            logger.warning("menu '" + id + "' was skipped because of the problem(s) above. [RC-MENU-004]");
            return false;
        }
        // Two files whose names differ only in case share one key, and whichever the listing
        // returns last replaces the other.
        menus.put(id.toLowerCase(Locale.ROOT), result.definition());
        return true;
    }

    /** Creates the {@code menus/} folder and seeds it from the bundled defaults on first run. */
    private void ensureFolder() {
        if (menusFolder.isDirectory()) {
            return;
        }
        // If the folder cannot be created, no examples are written and load() then logs that the
        // folder could not be read.
        if (!menusFolder.mkdirs()) {
            logger.warning("could not create the menus folder at " + menusFolder + ". [RC-MENU-005]");
            return;
        }
        for (String name : BUNDLED_MENUS) {
            // A missing bundled resource is logged and ignored rather than fatal.
            try {
                // Passing false leaves an existing file in place instead of overwriting it.
                plugin.saveResource("menus/" + name, false);
            } catch (IllegalArgumentException missingResource) {
                logger.warning("bundled menu resource 'menus/" + name + "' is missing from the jar. [RC-MENU-006]");
            }
        }
    }

    /** @return the available menu IDs, sorted. */
    public synchronized List<String> menuIds() {
        // The volatile field is read once so the authority flag and the definitions come from the
        // same snapshot.
        ManagedMenus remote = this.managedMenus;
        // A fresh list is returned, so callers can edit it without touching either map.
        List<String> ids = new ArrayList<>(remote.authoritative ? remote.definitions.keySet() : menus.keySet());
        Collections.sort(ids);
        return ids;
    }

    /** @return {@code true} if a menu with that ID exists. */
    public synchronized boolean has(String id) {
        return definition(id) != null;
    }

    /**
     * Opens a menu for {@code player}.
     *
     * @param player the viewer
     * @param id     the menu ID
     * @param page   the initial page index (0-based); ignored for non-paginated menus
     * @return {@code true} if the menu opened, {@code false} if no such menu exists or it failed to render
     */
    public synchronized boolean open(Player player, String id, int page) {
        if (player == null || id == null) {
            return false;
        }
        MenuDefinition definition = definition(id);
        if (definition == null) {
            return false;
        }
        try {
            // Any page number is accepted here because rendering clamps it, and failures from both
            // rendering and opening land in the catch below.
            Inventory inventory = render(definition, player, page);
            player.openInventory(inventory);
            return true;
        } catch (RuntimeException failure) {
            logger.log(Level.WARNING, "failed to open menu '" + id + "' for " + player.getName()
                    + ". [RC-MENU-007]", failure);
            return false;
        }
    }

    /**
     * Applies one complete authoritative managed-menu revision atomically. Definitions are fully parsed
     * before the live manager is replaced, so a malformed revision cannot partially alter player-visible
     * menu state.
     *
     * @param rawMenus the Dashboard payload keyed by menu id; {@code null} restores local-menu ownership
     * @throws IllegalArgumentException when any entry is not a mapping or an enabled definition is incompatible
     */
    public synchronized void applyManaged(Map<String, Object> rawMenus) {
        // A null payload hands ownership back to the local files without reloading them, and the
        // generation bump makes open managed inventories stale.
        if (rawMenus == null) {
            this.managedMenus = ManagedMenus.local();
            generation.incrementAndGet();
            return;
        }
        // Entries are parsed into a private map first, so a throw anywhere below leaves the
        // previous revision and generation untouched.
        Map<String, MenuDefinition> candidate = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : rawMenus.entrySet()) {
            // One non-mapping entry rejects the whole revision instead of being skipped.
            if (!(entry.getValue() instanceof Map)) {
                throw new IllegalArgumentException("managed menu is not a mapping");
            }
            // Keys are lower-cased to match definition(), and two keys differing only in case
            // collapse into one, with the later entry winning.
            String id = entry.getKey().toLowerCase(Locale.ROOT);
            @SuppressWarnings("unchecked")
            Map<String, Object> raw = (Map<String, Object>) entry.getValue();
            // Only a Boolean true enables a menu, so a missing flag or the string "true" leaves it
            // out; leaving out every entry still yields an authoritative empty set.
            if (!Boolean.TRUE.equals(raw.get("enabled"))) {
                continue;
            }
            MenuDefinition definition = MenuDefinition.fromManaged(id, raw);
            if (definition == null) {
                throw new IllegalArgumentException("managed menu '" + id
                        + "' is not compatible with this Minecraft server");
            }
            candidate.put(id, definition);
        }
        // The copy is published only after every entry parsed, and one volatile write swaps in the
        // whole revision at once.
        this.managedMenus = new ManagedMenus(Collections.unmodifiableMap(new LinkedHashMap<>(candidate)), true);
        generation.incrementAndGet();
    }

    /**
     * Captures local menu files for Dashboard adoption. On failure a warning is logged and an empty inventory
     * that marks the menus as invalid is returned.
     */
    public synchronized ImportInventory managedImportInventory() {
        try {
            ManagedMenuImporter.Result result = ManagedMenuImporter.capture(menusFolder,
                    new ManagedMenuImporter.ResourceSource() {
                        @Override
                        public InputStream open(String path) {
                            return plugin.getResource(path);
                        }
                    });
            return new ImportInventory(result.menus(), result.omittedPaths());
        } catch (RuntimeException failure) {
            logger.log(Level.WARNING, "could not inspect local menus for Dashboard adoption; recording will "
                    + "continue and the local menu inventory will stay local. [RC-MENU-009]", failure);
            // The "menus.invalid" entry in the omitted paths is what tells this empty capture
            // apart from a folder that simply has no menus.
            return new ImportInventory(Collections.emptyMap(), Collections.singletonList("menus.invalid"));
        }
    }

    /** @return the managed definition when authority is active, otherwise the local definition. */
    private MenuDefinition definition(String id) {
        if (id == null) {
            return null;
        }
        // Lookups ignore case because both maps are keyed by lower-cased IDs.
        String key = id.toLowerCase(Locale.ROOT);
        ManagedMenus remote = this.managedMenus;
        // While a revision is authoritative, local menus are never consulted, even for IDs the
        // revision lacks.
        return remote.authoritative ? remote.definitions.get(key) : menus.get(key);
    }

    /** Re-renders an already-open paginated menu on a new page (used by the next/previous buttons). */
    synchronized void openPage(Player player, MenuHolder holder, int page) {
        // The definition is looked up again by ID so a page turn always uses the current one, and
        // a menu removed in the meantime is closed instead.
        MenuDefinition definition = definition(holder.definition().id());
        if (definition == null) {
            player.closeInventory();
            return;
        }
        try {
            Inventory inventory = render(definition, player, page);
            player.openInventory(inventory);
        } catch (RuntimeException failure) {
            logger.log(Level.WARNING, "failed to page menu '" + definition.id() + "' for "
                    + player.getName() + ". [RC-MENU-008]", failure);
        }
    }

    /**
     * Handles an inventory that predates the most recent load or revision and never lets its items act: it
     * is re-opened from the current definition, or closed if the menu no longer exists.
     *
     * @return {@code true} if the inventory was stale
     */
    synchronized boolean refreshIfStale(Player player, MenuHolder holder) {
        // The generation only grows, so any difference means this inventory was rendered before
        // the latest load or revision.
        if (holder.generation() == generation.get()) {
            return false;
        }
        MenuDefinition current = definition(holder.definition().id());
        if (current == null) {
            player.closeInventory();
        } else {
            // Re-opening from the current generation replaces the stale inventory with a fresh one.
            open(player, current.id(), holder.page());
        }
        return true;
    }

    /** Runs a declared action for {@code player}. Unknown actions are logged and otherwise ignored. */
    synchronized void runAction(Player player, MenuHolder holder, String action) {
        // Staleness is checked before anything else, so a click on an old inventory only refreshes
        // it and never runs its action.
        if (refreshIfStale(player, holder)) {
            return; // The menu changed while the player was reading it; do not act on old data.
        }
        // A null action behaves like "nothing".
        String trimmed = action == null ? "nothing" : action.trim();
        // Keywords are matched on the lower-cased form, while menu targets and commands are cut
        // from the trimmed text so their case survives.
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.equals("nothing") || trimmed.isEmpty()) {
            return;
        }
        if (lower.equals("close")) {
            player.closeInventory();
            return;
        }
        if (lower.equals("page:next")) {
            openPage(player, holder, holder.page() + 1);
            return;
        }
        if (lower.equals("page:prev") || lower.equals("page:previous")) {
            openPage(player, holder, holder.page() - 1);
            return;
        }
        if (lower.startsWith("menu:")) {
            String target = trimmed.substring("menu:".length()).trim();
            // The target always opens on its first page, and open() lower-cases the ID itself.
            if (!open(player, target, 0)) {
                lang.send(player, Lang.MENU_UNKNOWN, Placeholders.of("menu", target));
            }
            return;
        }
        if (lower.startsWith("command:")) {
            String command = trimmed.substring("command:".length()).trim();
            if (!command.isEmpty()) {
                // The command runs as the player, so it is subject to that player's own
                // permissions.
                player.performCommand(command);
            }
            return;
        }
        // Unknown actions are logged at FINE, so they stay silent at the default log level.
        lang.log(Level.FINE, Lang.MENU_UNKNOWN_ACTION, Placeholders.of("action", trimmed));
    }

    // --- rendering ---------------------------------------------------------------------------------

    /** Builds the inventory for {@code definition} as seen by {@code viewer} on {@code requestedPage}. */
    private Inventory render(MenuDefinition definition, Player viewer, int requestedPage) {
        Placeholders viewerPlaceholders = Placeholders.of("player", viewer.getName());
        // Non-paginated menus always render as page 0, and for paginated ones an out-of-range page
        // is clamped instead of rejected.
        int page = definition.paginated() ? paginationFor(definition).clampPage(requestedPage) : 0;

        // The holder records the generation at render time for refreshIfStale to compare against.
        // It is created before the inventory because createInventory takes it, and it is linked
        // back afterwards.
        MenuHolder holder = new MenuHolder(definition, page, generation.get());
        String title = lang.renderRaw(definition.title(), viewer, viewerPlaceholders);
        Inventory inventory = Bukkit.createInventory(holder, definition.size(), title);
        holder.setInventory(inventory);

        // The filler is painted first so the placed items render over it.
        if (definition.filler() != null) {
            // One item is built once and reused for every slot, so the viewer placeholders are
            // resolved a single time.
            ItemStack fillerItem = itemFactory.build(definition.filler(), viewer, viewerPlaceholders);
            for (int slot = 0; slot < definition.size(); slot++) {
                inventory.setItem(slot, fillerItem);
            }
        }

        // Placed items, keyed by slot.
        for (Map.Entry<Integer, MenuItemSpec> entry : definition.items().entrySet()) {
            // Placed items overwrite the filler in their slots.
            inventory.setItem(entry.getKey(),
                    itemFactory.build(entry.getValue(), viewer, viewerPlaceholders));
        }

        if (definition.paginated()) {
            // Page buttons are drawn last, so they win over both the filler and placed items in
            // their slots.
            renderPage(definition, viewer, viewerPlaceholders, inventory, page);
        }

        return inventory;
    }

    /** Renders the prev/next buttons (their placeholders can see the current page) onto {@code inventory}. */
    private void renderPage(MenuDefinition definition, Player viewer, Placeholders viewerPlaceholders,
                            Inventory inventory, int page) {
        MenuDefinition.Page layout = definition.page();
        Pagination pagination = paginationFor(definition);
        // The page placeholder is 1-based for display, so internal page 0 shows as "1".
        Placeholders pageInfo = Placeholders.of("player", viewer.getName())
                .and("page", page + 1)
                .and("pages", pagination.pageCount());

        if (pagination.hasPrevious(page)) {
            inventory.setItem(layout.previousSlot(),
                    itemFactory.build(layout.previousButton(), viewer, pageInfo));
        }
        if (pagination.hasNext(page)) {
            inventory.setItem(layout.nextSlot(),
                    itemFactory.build(layout.nextButton(), viewer, pageInfo));
        }
    }

    /** The pagination for a paginated menu: one page holds one item per content slot. */
    private Pagination paginationFor(MenuDefinition definition) {
        int pageSize = definition.page().contentSlots().size();
        return new Pagination(pageSize, 0);
    }

    /** The language manager used to render menus. */
    LangManager lang() {
        return lang;
    }
}
