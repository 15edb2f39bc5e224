/*
 * Turns a menu's YAML section, or a managed-menu map, into an immutable definition holding the
 * title, slot count, slot-to-item map, optional filler and optional page layout. parse collects
 * readable problems as it goes, skipping bad items or slots with a warning, and returns no
 * definition only for a missing root, out-of-range rows, or enabled pagination that cannot be
 * built. fromManaged is stricter: any value outside the managed contract makes it return null with
 * no message. Both paths share the row limits, the inRange check and MenuItemSpec as the per-item
 * model.
 */
package uk.co.pridenia.replaycore.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

import uk.co.pridenia.replaycore.recorder.contract.ManagedMenuContract;

/** A validated menu definition. */
public final class MenuDefinition {

    /** Slots per inventory row, and the most rows a menu may have. */
    static final int SLOTS_PER_ROW = 9;
    /**
     * Size is rows times nine, so 1 to 6 rows gives 9 to 54 slots; both parsers reject rows
     * outside this range.
     */
    static final int MAX_ROWS = 6;

    /** Result of a parse: a usable definition, or the problems that blocked it. */
    public static final class Result {
        /**
         * Null when parsing failed; ok() tests exactly this, so callers should check it before
         * calling definition().
         */
        private final MenuDefinition definition;
        private final List<String> problems;

        private Result(MenuDefinition definition, List<String> problems) {
            this.definition = definition;
            // The wrapper is a view over the list parse built; parse stops using that list once
            // the Result exists.
            this.problems = Collections.unmodifiableList(problems);
        }

        /** True when a definition was produced. */
        public boolean ok() {
            return definition != null;
        }

        public MenuDefinition definition() {
            return definition;
        }

        /** Human-readable problems (warnings and, on failure, the blocking reasons). */
        public List<String> problems() {
            return problems;
        }
    }

    /** The optional page configuration of a paginated menu. */
    public static final class Page {
        private final List<Integer> contentSlots;
        private final int nextSlot;
        private final int previousSlot;
        private final MenuItemSpec nextButton;
        private final MenuItemSpec previousButton;

        Page(List<Integer> contentSlots, int nextSlot, int previousSlot,
                MenuItemSpec nextButton, MenuItemSpec previousButton) {
            // Copying before wrapping means later changes to the caller's list cannot reach the
            // page.
            this.contentSlots = Collections.unmodifiableList(new ArrayList<>(contentSlots));
            this.nextSlot = nextSlot;
            this.previousSlot = previousSlot;
            this.nextButton = nextButton;
            this.previousButton = previousButton;
        }

        /** The inventory slots holding one page's content, in fill order. */
        public List<Integer> contentSlots() {
            return contentSlots;
        }

        public int nextSlot() {
            return nextSlot;
        }

        public int previousSlot() {
            return previousSlot;
        }

        public MenuItemSpec nextButton() {
            return nextButton;
        }

        public MenuItemSpec previousButton() {
            return previousButton;
        }
    }

    private final String id;
    private final String title;
    private final int size;
    private final Map<Integer, MenuItemSpec> items;
    private final MenuItemSpec filler;
    private final Page page;

    private MenuDefinition(String id, String title, int size, Map<Integer, MenuItemSpec> items,
            MenuItemSpec filler, Page page) {
        this.id = id;
        this.title = title;
        this.size = size;
        // The LinkedHashMap keeps the order in which slots were first assigned; a later overwrite
        // of a slot keeps that slot's original position.
        this.items = Collections.unmodifiableMap(new LinkedHashMap<>(items));
        this.filler = filler;
        this.page = page;
    }

    /** Parses and validates the YAML root of {@code id}, never throwing on user error. */
    public static Result parse(String id, ConfigurationSection root) {
        List<String> problems = new ArrayList<>();
        if (root == null) {
            problems.add("menu '" + id + "' is empty or not a YAML mapping");
            return new Result(null, problems);
        }

        // A missing title becomes the empty string rather than null.
        String title = root.getString("title", "");
        // A missing rows key reads as 0, which fails the range check; the message then says
        // "nothing" instead of 0 so the user can tell absent from wrong.
        int rows = root.getInt("rows", 0);
        if (rows < 1 || rows > MAX_ROWS) {
            problems.add("menu '" + id + "': 'rows' must be between 1 and " + MAX_ROWS + ", got "
                    + (root.contains("rows") ? String.valueOf(rows) : "nothing"));
            return new Result(null, problems);
        }
        // For example, rows 3 gives size 27 and valid slots 0..26.
        int size = rows * SLOTS_PER_ROW;

        Map<Integer, MenuItemSpec> items = parseItems(id, root, size, problems);

        MenuItemSpec filler = null;
        // Only a mapping is considered; a scalar filler value is ignored without a problem.
        if (root.isConfigurationSection("filler")) {
            filler = MenuItemSpec.parse(root.getConfigurationSection("filler"));
            if (filler == null) {
                problems.add("menu '" + id + "': 'filler' has no usable material; ignoring it");
            }
        }

        Page page = parsePagination(id, root, size, problems);
        // parsePagination returns null both when pagination is off and when it is broken, so
        // enabled is checked again here to tell the two apart: a broken but enabled layout rejects
        // the menu, while a disabled one just leaves page null.
        if (page == null && root.isConfigurationSection("pagination")
                && root.getConfigurationSection("pagination").getBoolean("enabled", false)) {
            // Pagination was asked for but cannot work, so the menu is rejected.
            return new Result(null, problems);
        }

        MenuDefinition definition = new MenuDefinition(id, title, size, items, filler, page);
        return new Result(definition, problems);
    }

    private static Map<Integer, MenuItemSpec> parseItems(String id, ConfigurationSection root,
            int size, List<String> problems) {
        Map<Integer, MenuItemSpec> items = new LinkedHashMap<>();
        ConfigurationSection itemsSection = root.getConfigurationSection("items");
        if (itemsSection == null) {
            return items;
        }
        // Keys are only labels used in messages; each item's position comes from its own slot or
        // slots entries.
        for (String key : itemsSection.getKeys(false)) {
            ConfigurationSection itemSection = itemsSection.getConfigurationSection(key);
            if (itemSection == null) {
                problems.add("menu '" + id + "': item '" + key + "' is not a mapping; skipping it");
                continue;
            }
            MenuItemSpec spec = MenuItemSpec.parse(itemSection);
            if (spec == null) {
                problems.add("menu '" + id + "': item '" + key + "' has no 'material'; skipping it");
                continue;
            }
            List<Integer> slots = readSlots(itemSection);
            if (slots.isEmpty()) {
                problems.add("menu '" + id + "': item '" + key + "' has no valid 'slot'/'slots'; skipping it");
                continue;
            }
            for (int slot : slots) {
                if (slot < 0 || slot >= size) {
                    problems.add("menu '" + id + "': item '" + key + "' slot " + slot
                            + " is outside 0.." + (size - 1) + "; skipping that slot");
                    continue;
                }
                // A later item claiming the same slot silently replaces the earlier one, unlike
                // fromManaged, which rejects the menu.
                items.put(slot, spec);
            }
        }
        return items;
    }

    private static List<Integer> readSlots(ConfigurationSection section) {
        List<Integer> slots = new ArrayList<>();
        if (section.isList("slots")) {
            // Non-numeric entries are dropped silently, and a decimal such as 4.7 becomes slot 4
            // through intValue.
            for (Object value : section.getList("slots")) {
                if (value instanceof Number) {
                    slots.add(((Number) value).intValue());
                }
            }
        }
        // A single `slot` is added alongside any `slots` entries.
        if (section.contains("slot")) {
            // A slot listed in both slots and slot is added twice; this is harmless because
            // parseItems puts the same spec into the map again.
            slots.add(section.getInt("slot"));
        }
        return slots;
    }

    private static Page parsePagination(String id, ConfigurationSection root, int size,
            List<String> problems) {
        ConfigurationSection section = root.getConfigurationSection("pagination");
        // Absent or disabled pagination is not an error, so no problem is recorded.
        if (section == null || !section.getBoolean("enabled", false)) {
            return null;
        }
        List<Integer> contentSlots = readContentSlots(section, size);
        if (contentSlots.isEmpty()) {
            problems.add("menu '" + id + "': pagination is enabled but has no valid 'content-slots'");
            return null;
        }
        ConfigurationSection nextSection = section.getConfigurationSection("next-button");
        ConfigurationSection prevSection = section.getConfigurationSection("previous-button");
        MenuItemSpec nextButton = MenuItemSpec.parse(nextSection);
        MenuItemSpec prevButton = MenuItemSpec.parse(prevSection);
        if (nextButton == null || prevButton == null) {
            problems.add("menu '" + id + "': pagination needs a 'next-button' and a 'previous-button', "
                    + "each with a material");
            return null;
        }
        // A missing slot defaults to -1, which inRange rejects, so each button must name its slot.
        int nextSlot = nextSection.getInt("slot", -1);
        int prevSlot = prevSection.getInt("slot", -1);
        if (!inRange(nextSlot, size) || !inRange(prevSlot, size)) {
            problems.add("menu '" + id + "': pagination button slots must be within 0.." + (size - 1));
            return null;
        }
        // Button slots are not checked against content slots or each other; MenuListener resolves
        // configured items first, then the next slot, then the previous slot.
        return new Page(contentSlots, nextSlot, prevSlot, nextButton, prevButton);
    }

    private static List<Integer> readContentSlots(ConfigurationSection section, int size) {
        List<Integer> slots = new ArrayList<>();
        // An explicit list takes priority over page-size even when it yields nothing. Out-of-range
        // and repeated entries are dropped and order is kept: with size 27, [10, 11, 10, 99] gives
        // [10, 11].
        if (section.isList("content-slots")) {
            for (Object value : section.getList("content-slots")) {
                if (value instanceof Number) {
                    int slot = ((Number) value).intValue();
                    if (inRange(slot, size) && !slots.contains(slot)) {
                        slots.add(slot);
                    }
                }
            }
            return slots;
        }
        // No explicit list: derive a run of consecutive slots from `page-size`.
        int pageSize = section.getInt("page-size", 0);
        if (pageSize > 0) {
            // Slots are filled from 0 and capped by the menu size: page-size 7 in a 27-slot menu
            // gives 0..6, and page-size 40 gives 0..26.
            for (int slot = 0; slot < pageSize && slot < size; slot++) {
                slots.add(slot);
            }
        }
        return slots;
    }

    private static boolean inRange(int slot, int size) {
        // With size 27, slot 26 passes while 27 and -1 fail.
        return slot >= 0 && slot < size;
    }

    /**
     * Builds a definition from a managed-menu record, enforcing the managed contract
     * strictly. Returns {@code null} for anything outside it — unknown action, unsafe
     * title, unsupported material — so it is skipped, never opened.
     */
    @SuppressWarnings("unchecked")
    static MenuDefinition fromManaged(String id, Map<String, Object> raw) {
        // enabled must be an actual Boolean true; the string "true" or a missing key makes the
        // menu skipped.
        if (id == null || raw == null || !Boolean.TRUE.equals(raw.get("enabled"))) {
            return null;
        }
        Object rowsRaw = raw.get("rows");
        // A non-numeric rows value rejects the menu; a decimal such as 2.9 truncates to 2 rows.
        if (!(rowsRaw instanceof Number)) {
            return null;
        }
        int rows = ((Number) rowsRaw).intValue();
        if (rows < 1 || rows > MAX_ROWS) {
            return null;
        }
        int size = rows * SLOTS_PER_ROW;
        // A non-string title becomes empty and must still pass the contract's title check.
        String title = raw.get("title") instanceof String ? (String) raw.get("title") : "";
        if (!ManagedMenuContract.isSafeStaticTitle(title)) {
            return null;
        }

        Map<Integer, MenuItemSpec> items = new LinkedHashMap<>();
        Object rawItems = raw.get("items");
        // Unlike parse, a missing items key rejects the menu; an empty list is accepted and gives
        // a menu with no items.
        if (!(rawItems instanceof java.util.List)) {
            return null;
        }
        for (Object itemRaw : (java.util.List<?>) rawItems) {
            // One malformed entry rejects the whole menu instead of skipping just that entry.
            if (!(itemRaw instanceof Map)) {
                return null;
            }
            Map<String, Object> item = (Map<String, Object>) itemRaw;
            MenuItemSpec spec = managedItem(item);
            List<Integer> slots = managedSlots(item.get("slots"), size);
            if (spec == null || slots.isEmpty()) {
                return null;
            }
            for (int slot : slots) {
                // put returns the previous spec, which catches a slot shared between two items;
                // managedSlots already rejects repeats within one item.
                if (items.put(slot, spec) != null) {
                    // A slot assigned twice means one action would silently shadow the other.
                    return null;
                }
            }
        }

        MenuItemSpec filler = null;
        // A filler key present with a null or non-map value rejects the menu rather than being
        // ignored.
        if (raw.containsKey("filler")) {
            if (!(raw.get("filler") instanceof Map)) {
                return null;
            }
            filler = managedItem((Map<String, Object>) raw.get("filler"));
            if (filler == null) {
                return null;
            }
        }
        // Managed menus are never paginated, so paginated() is false for every definition built
        // here.
        return new MenuDefinition(id, title, size, items, filler, null);
    }

    private static MenuItemSpec managedItem(Map<String, Object> raw) {
        if (raw == null || !(raw.get("material") instanceof String)) {
            return null;
        }
        // The name is trimmed and uppercased before both checks, so " stone " is tested as
        // "STONE".
        String material = ((String) raw.get("material")).trim().toUpperCase(java.util.Locale.ROOT);
        if (!ManagedMenuContract.supportsMaterial(material)) {
            return null;
        }
        org.bukkit.Material matched = org.bukkit.Material.matchMaterial(material);
        // AIR is rejected even when the contract allows the name.
        if (matched == null || matched == org.bukkit.Material.AIR) {
            return null;
        }
        String name = raw.get("name") instanceof String ? (String) raw.get("name") : "";
        java.util.List<String> lore = new java.util.ArrayList<>();
        if (raw.get("lore") instanceof java.util.List) {
            for (Object line : (java.util.List<?>) raw.get("lore")) {
                // A single non-string lore line rejects the item; a lore value that is not a list
                // is ignored and leaves the lore empty.
                if (!(line instanceof String)) {
                    return null;
                }
                lore.add((String) line);
            }
        }
        // amount defaults to 1 when absent or non-numeric and is otherwise taken as given.
        int amount = raw.get("amount") instanceof Number ? ((Number) raw.get("amount")).intValue() : 1;
        boolean glow = Boolean.TRUE.equals(raw.get("glow"));
        String action = managedAction(raw.get("action"));
        if (action == null) {
            return null;
        }
        // Custom model data is always null for managed items.
        return new MenuItemSpec(material, name, lore, null, amount, glow, action);
    }

    /** Accepts only the no-execution action set; anything else is a reason to skip. */
    @SuppressWarnings("unchecked")
    private static String managedAction(Object raw) {
        // The result is an encoded action string: "nothing", "close", or "menu:" followed by the
        // target, so a target of "shop" gives "menu:shop". Null means the item is rejected.
        if (!(raw instanceof Map)) {
            return null;
        }
        Map<String, Object> action = (Map<String, Object>) raw;
        Object typeRaw = action.get("type");
        if (!(typeRaw instanceof String)) {
            return null;
        }
        String type = (String) typeRaw;
        if ("nothing".equals(type)) {
            return "nothing";
        }
        if ("close".equals(type)) {
            return "close";
        }
        // The target is only required to be a string; it is not checked here.
        if ("menu".equals(type) && action.get("target") instanceof String) {
            return "menu:" + action.get("target");
        }
        return null;
    }

    private static List<Integer> managedSlots(Object raw, int size) {
        List<Integer> slots = new ArrayList<>();
        // A missing or non-list value gives an empty list, which fromManaged treats as a reason to
        // reject the item.
        if (!(raw instanceof List)) {
            return slots;
        }
        for (Object value : (List<?>) raw) {
            if (!(value instanceof Number)) {
                // Any bad entry empties the whole result instead of keeping the valid slots; with
                // size 9, [1, 1] and [3, 12] both give an empty list.
                return Collections.emptyList();
            }
            int slot = ((Number) value).intValue();
            if (!inRange(slot, size) || slots.contains(slot)) {
                return Collections.emptyList();
            }
            slots.add(slot);
        }
        return slots;
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    public int size() {
        return size;
    }

    /**
     * The map is unmodifiable, and slots absent from it hold either the filler or nothing.
     */
    public Map<Integer, MenuItemSpec> items() {
        return items;
    }

    public MenuItemSpec filler() {
        return filler;
    }

    /** True when the menu is paginated; see {@link #page()}. */
    public boolean paginated() {
        // Only parse can produce a page, so this is always false for managed menus.
        return page != null;
    }

    public Page page() {
        return page;
    }
}
