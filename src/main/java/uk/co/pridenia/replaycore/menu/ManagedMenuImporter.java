package uk.co.pridenia.replaycore.menu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import uk.co.pridenia.replaycore.recorder.contract.ManagedMenuContract;

/**
 * Captures the local {@code menus/*.yml} files in the managed-menu shape, so the Dashboard can
 * adopt them.
 *
 * <p>A managed menu is static: no pagination, no custom model data, materials and titles within
 * {@link ManagedMenuContract}, and only the {@code nothing}, {@code close} and {@code menu}
 * actions. A local menu that cannot be carried over whole is left out and reported as
 * {@code menus.<id>}; a file whose name is not a valid menu ID is reported as
 * {@code menus.invalid}. A bundled example menu still exactly as shipped is not a local
 * customisation and is neither captured nor reported.</p>
 */
public final class ManagedMenuImporter {

    /** Menu and item IDs: 1 to 48 characters, starting with a lower-case letter or digit. */
    private static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9][a-z0-9_-]{0,47}");

    /** Where the bundled menus sit among the plugin's resources. */
    private static final String RESOURCE_FOLDER = "menus/";

    /** Reads the plugin's bundled resources. */
    public interface ResourceSource {
        /** @return the resource at {@code path}, or null when there is none */
        InputStream open(String path);
    }

    /** The captured menus keyed by menu ID, and the paths left out. */
    public static final class Result {
        private final Map<String, Object> menus;
        private final List<String> omittedPaths;

        Result(Map<String, Object> menus, List<String> omittedPaths) {
            this.menus = Collections.unmodifiableMap(menus);
            this.omittedPaths = Collections.unmodifiableList(omittedPaths);
        }

        public Map<String, Object> menus() {
            return menus;
        }

        public List<String> omittedPaths() {
            return omittedPaths;
        }
    }

    private ManagedMenuImporter() {
    }

    /**
     * Reads every {@code *.yml} file in {@code menusFolder}, in file-name order.
     *
     * @param menusFolder the local menus folder; a missing folder gives an empty result
     * @param resources   the bundled resources, to recognise unedited example menus
     */
    public static Result capture(File menusFolder, ResourceSource resources) {
        Map<String, Object> menus = new LinkedHashMap<>();
        Set<String> omitted = new LinkedHashSet<>();
        File[] files = menusFolder == null ? null : menusFolder.listFiles();
        if (files == null) {
            return new Result(menus, new ArrayList<>(omitted));
        }
        Arrays.sort(files);
        for (File file : files) {
            String fileName = file.getName();
            if (!file.isFile() || !fileName.toLowerCase(Locale.ROOT).endsWith(".yml")) {
                continue;
            }
            // The ID is the file name lower-cased, as MenuManager keys it.
            String id = fileName.substring(0, fileName.length() - ".yml".length()).toLowerCase(Locale.ROOT);
            if (!ID_PATTERN.matcher(id).matches()) {
                omitted.add("menus.invalid");
                continue;
            }
            if (isUneditedBundledMenu(file, resources)) {
                continue;
            }
            Map<String, Object> menu = convert(id, file);
            if (menu == null) {
                omitted.add("menus." + id);
            } else {
                menus.put(id, menu);
            }
        }
        return new Result(menus, new ArrayList<>(omitted));
    }

    /** Whether {@code file} holds exactly the bundled resource of the same name. */
    private static boolean isUneditedBundledMenu(File file, ResourceSource resources) {
        if (resources == null) {
            return false;
        }
        try (InputStream bundled = resources.open(RESOURCE_FOLDER + file.getName())) {
            if (bundled == null) {
                return false;
            }
            ByteArrayOutputStream shipped = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = bundled.read(buffer)) > 0; ) {
                shipped.write(buffer, 0, read);
            }
            return Arrays.equals(shipped.toByteArray(), Files.readAllBytes(file.toPath()));
        } catch (IOException unreadable) {
            // An unreadable file is not known to be the example, so it goes through conversion.
            return false;
        }
    }

    /** Converts one menu file, or returns null when it cannot be carried over whole. */
    private static Map<String, Object> convert(String id, File file) {
        YamlConfiguration yaml;
        try {
            yaml = YamlConfiguration.loadConfiguration(file);
        } catch (RuntimeException broken) {
            return null;
        }
        // The local parser decides validity; a menu it had to trim is not captured in part.
        MenuDefinition.Result parsed = MenuDefinition.parse(id, yaml);
        if (!parsed.ok() || !parsed.problems().isEmpty() || parsed.definition().paginated()) {
            return null;
        }
        MenuDefinition definition = parsed.definition();
        if (!ManagedMenuContract.isSafeStaticTitle(definition.title())) {
            return null;
        }

        List<Object> items = new ArrayList<>();
        Set<Long> usedSlots = new LinkedHashSet<>();
        ConfigurationSection itemsSection = yaml.getConfigurationSection("items");
        if (itemsSection != null) {
            for (String key : itemsSection.getKeys(false)) {
                ConfigurationSection itemSection = itemsSection.getConfigurationSection(key);
                List<Long> slots = slots(itemSection);
                // Two items on one slot would hide one of them, which a managed menu refuses.
                for (Long slot : slots) {
                    if (!usedSlots.add(slot)) {
                        return null;
                    }
                }
                Map<String, Object> item = item(key, slots, MenuItemSpec.parse(itemSection));
                if (item == null) {
                    return null;
                }
                items.add(item);
            }
        }

        Map<String, Object> menu = new LinkedHashMap<>();
        menu.put("enabled", Boolean.TRUE);
        menu.put("title", definition.title());
        menu.put("rows", (long) (definition.size() / MenuDefinition.SLOTS_PER_ROW));
        if (definition.filler() != null) {
            // Filler slots are inert locally, so the filler is captured as decoration only.
            MenuItemSpec filler = definition.filler();
            Map<String, Object> managedFiller = item("filler", Collections.<Long>emptyList(),
                    new MenuItemSpec(filler.material(), filler.name(), filler.lore(),
                            filler.customModelData(), filler.amount(), filler.glow(), "nothing"));
            if (managedFiller == null) {
                return null;
            }
            menu.put("filler", managedFiller);
        }
        menu.put("items", items);
        return menu;
    }

    /**
     * The item's slots as listed, then its single {@code slot}, as the local parser reads them;
     * a slot named twice counts once.
     */
    private static List<Long> slots(ConfigurationSection section) {
        Set<Long> slots = new LinkedHashSet<>();
        if (section.isList("slots")) {
            for (Object value : section.getList("slots")) {
                if (value instanceof Number) {
                    slots.add(((Number) value).longValue());
                }
            }
        }
        if (section.contains("slot")) {
            slots.add((long) section.getInt("slot"));
        }
        return new ArrayList<>(slots);
    }

    /** One item in the managed shape, or null when it falls outside the managed contract. */
    private static Map<String, Object> item(String key, List<Long> slots, MenuItemSpec spec) {
        if (spec == null || !ID_PATTERN.matcher(key).matches() || spec.customModelData() != null
                || spec.amount() < 1 || spec.amount() > 64 || spec.lore().size() > 32) {
            return null;
        }
        String material = spec.material().trim().toUpperCase(Locale.ROOT);
        if (!ManagedMenuContract.supportsMaterial(material)) {
            return null;
        }
        Map<String, Object> action = action(spec.action());
        if (action == null) {
            return null;
        }
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", key);
        item.put("slots", new ArrayList<Object>(slots));
        item.put("material", material);
        item.put("name", spec.name());
        item.put("lore", new ArrayList<Object>(spec.lore()));
        item.put("amount", (long) spec.amount());
        item.put("glow", spec.glow());
        item.put("action", action);
        return item;
    }

    /** The managed form of a local action, or null for one a managed menu cannot run. */
    private static Map<String, Object> action(String raw) {
        // Matched as MenuManager.runAction matches it: trimmed, keywords in any case.
        String trimmed = raw == null ? "" : raw.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        Map<String, Object> action = new LinkedHashMap<>();
        if (lower.isEmpty() || lower.equals("nothing")) {
            action.put("type", "nothing");
        } else if (lower.equals("close")) {
            action.put("type", "close");
        } else if (lower.startsWith("menu:")) {
            // The target is lower-cased, as MenuManager.open looks it up.
            String target = trimmed.substring("menu:".length()).trim().toLowerCase(Locale.ROOT);
            if (!ID_PATTERN.matcher(target).matches()) {
                return null;
            }
            action.put("type", "menu");
            action.put("target", target);
        } else {
            // Commands and page turns run nothing a managed menu may run.
            return null;
        }
        return action;
    }
}
