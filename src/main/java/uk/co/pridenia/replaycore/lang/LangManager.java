package uk.co.pridenia.replaycore.lang;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import uk.co.pridenia.replaycore.text.Colours;
import uk.co.pridenia.replaycore.text.Placeholders;

/**
 * Resolves a {@link Lang} message for a viewer's client locale, falling back
 * to the base language file wherever a translation omits (or mistypes) a key,
 * and to the shipped defaults below that.
 *
 * <p>A catalogue applied from the backend, once present, takes the place of
 * the local files.
 */
public final class LangManager {
    /**
     * This is an immutable snapshot that is always replaced whole. The volatile field lets readers
     * see either the old catalogue or the new one, never a mix.
     */
    private static final class ManagedMessages {
        final Map<Lang, List<String>> base;
        final Map<String, Map<Lang, List<String>>> locales;
        final String prefix;
        final boolean authoritative;

        ManagedMessages(Map<Lang, List<String>> base, Map<String, Map<Lang, List<String>>> locales,
                String prefix, boolean authoritative) {
            this.base = base; this.locales = locales; this.prefix = prefix; this.authoritative = authoritative;
        }

        /**
         * A non-authoritative, empty snapshot makes pick() and prefix() use the local files.
         */
        static ManagedMessages local() {
            return new ManagedMessages(Collections.<Lang, List<String>>emptyMap(),
                    Collections.<String, Map<Lang, List<String>>>emptyMap(), null, false);
        }
    }

    /** The base language file, or {@code null} for defaults only. */
    private final File langFile;

    private final Logger logger;
    private final PlaceholderApiHook papi;

    /** Base wording from the language file, with shipped defaults for missing keys. */
    private final Map<Lang, List<String>> base = new EnumMap<>(Lang.class);
    /** Per-locale overlays, keyed by lowercase locale code (e.g. {@code en_gb}). */
    private final Map<String, Map<Lang, List<String>>> locales = new HashMap<>();
    /** The coloured prefix as last read from the base file. */
    private String localPrefix = "";
    /** Catalogue applied from the backend; when authoritative it replaces the local files. */
    private volatile ManagedMessages managed = ManagedMessages.local();


    /**
     * @param langFile the base language file to read, or {@code null}
     *                 to run the shipped defaults alone
     */
    public LangManager(File langFile, Logger logger, PlaceholderApiHook papi) {
        this.langFile = langFile;
        this.logger = logger;
        this.papi = papi;
    }

    /**
     * (Re)read every catalogue: the base file, then all {@code <locale>.yml}
     * overlays beside it. Repeatable, so the reload command can apply edits
     * without a restart.
     */
    public void load() {
        // Clearing first means a key or overlay file deleted since the last load stops applying
        // after a reload.
        base.clear();
        locales.clear();
        // With no file, every key reads as absent and takes its shipped default. After this loop,
        // base holds every key.
        YamlConfiguration baseYaml = langFile != null && langFile.isFile()
                ? YamlConfiguration.loadConfiguration(langFile) : new YamlConfiguration();
        for (Lang key : Lang.values()) {
            List<String> value = readValue(baseYaml, key, "messages");
            base.put(key, value != null ? value : key.defaultLines());
        }
        List<String> prefixLines = base.get(Lang.PREFIX);
        // Only the first line of the prefix is used. The guard matters only if PREFIX had no lines
        // at all.
        localPrefix = prefixLines.isEmpty() ? "" : Colours.colour(prefixLines.get(0));
        loadOverlays();
    }

    /**
     * Load every {@code <locale>.yml} beside the base file. An overlay carries
     * only the messages it translates; anything it omits - or mistypes - falls
     * back to the base wording.
     */
    private void loadOverlays() {
        if (langFile == null) {
            return;
        }
        File folder = langFile.getParentFile();
        if (folder == null || !folder.isDirectory()) {
            return;
        }
        // The name is lowercased so the base file is never also loaded as an overlay, whatever its
        // case on disk.
        String baseName = langFile.getName().toLowerCase(Locale.ROOT);
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (!file.isFile() || !name.endsWith(".yml") || name.equals(baseName)) {
                continue;
            }
            // The locale is the file name without ".yml", lowercased. For example, "FR_ca.yml"
            // becomes "fr_ca", which matches the lowercase codes from PlayerLocale.of.
            String locale = name.substring(0, name.length() - ".yml".length());
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            Map<Lang, List<String>> overlay = new EnumMap<>(Lang.class);
            for (Lang key : Lang.values()) {
                if (yaml.contains(key.path())) {
                    List<String> value = readValue(yaml, key, locale);
                    if (value != null) {
                        overlay.put(key, value);
                    }
                }
            }
            // An overlay with no usable keys is dropped, so it never shows up in overlayLocales().
            if (!overlay.isEmpty()) {
                locales.put(locale, overlay);
            }
        }
    }

    // ---- Reading --------------------------------------------------------

    /**
     * Read one message, accepting a single string or a list of lines. An
     * absent key or empty list yields {@code null}; any other type is reported
     * and yields {@code null}, so the caller falls back.
     */
    private List<String> readValue(YamlConfiguration yaml, Lang key, String where) {
        if (yaml == null || !yaml.contains(key.path())) {
            return null;
        }
        Object raw = yaml.get(key.path());
        if (raw instanceof String) {
            return Collections.singletonList((String) raw);
        }
        if (raw instanceof List) {
            List<String> lines = new ArrayList<>();
            for (Object element : (List<?>) raw) {
                // A null list element becomes an empty line rather than being dropped, so the line
                // count matches the file.
                lines.add(element == null ? "" : element.toString());
            }
            // An empty list counts as absent, so the message falls back instead of sending
            // nothing.
            return lines.isEmpty() ? null : Collections.unmodifiableList(lines);
        }
        if (logger != null) {
            logger.warning("lang key '" + key.path() + "' in " + where
                    + " must be text or a list of text but is " + raw.getClass().getSimpleName()
                    + "; using the base value.");
        }
        return null;
    }

    // ---- Rendering ------------------------------------------------------

    /**
     * Resolve {@code key} for a player's locale: the exact overlay, then the
     * base language's overlay (so an {@code en_us} client uses an authored
     * {@code en} pack), then the base wording, then the shipped default.
     */
    List<String> pick(Lang key, String locale) {
        // The volatile field is read once, so the whole lookup uses one snapshot even if
        // applyManaged() runs meanwhile.
        ManagedMessages remote = managed;
        if (remote.authoritative) {
            if (locale != null && !locale.isEmpty()) {
                // The backend's en_gb wording lives in remote.base, not in remote.locales. Without
                // this check, an en_gb client would reach an "en" catalogue before the base.
                if ("en_gb".equals(locale) && remote.base.containsKey(key)) {
                    return remote.base.get(key);
                }
                Map<Lang, List<String>> exact = remote.locales.get(locale);
                if (exact != null && exact.containsKey(key)) {
                    return exact.get(key);
                }
                // For example, en_us becomes en. A code with no underscore maps to itself, so the
                // second lookup is skipped.
                String language = PlayerLocale.language(locale);
                if (!language.equals(locale)) {
                    Map<Lang, List<String>> translated = remote.locales.get(language);
                    if (translated != null && translated.containsKey(key)) {
                        return translated.get(key);
                    }
                }
            }
            // When the catalogue is authoritative, the local files are never consulted. A key the
            // catalogue lacks goes straight to the shipped default.
            List<String> managedBase = remote.base.get(key);
            return managedBase != null ? managedBase : key.defaultLines();
        }
        if (locale != null && !locale.isEmpty()) {
            Map<Lang, List<String>> exact = locales.get(locale);
            if (exact != null && exact.containsKey(key)) {
                return exact.get(key);
            }
            String language = PlayerLocale.language(locale);
            if (!language.equals(locale)) {
                Map<Lang, List<String>> byLanguage = locales.get(language);
                if (byLanguage != null && byLanguage.containsKey(key)) {
                    return byLanguage.get(key);
                }
            }
        }
        // The base has no entry only before the first load().
        List<String> baseLines = base.get(key);
        return baseLines != null ? baseLines : key.defaultLines();
    }

    /**
     * Render a message to its lines for {@code viewer}: resolve the locale,
     * substitute the named placeholders, apply {@code PlaceholderAPI} against
     * a player viewer, and colour the result. The placeholders may be
     * {@code null}.
     */
    public List<String> renderLines(Lang key, CommandSender viewer, Placeholders placeholders) {
        // A console or other non-player viewer gets "" as its locale, so it reads the base
        // wording.
        List<String> source = pick(key, PlayerLocale.of(viewer));
        Player player = viewer instanceof Player ? (Player) viewer : null;
        List<String> out = new ArrayList<>(source.size());
        for (String line : source) {
            String withTokens = placeholders == null ? line : placeholders.apply(line);
            String withPapi = player == null ? withTokens : papi.expand(player, withTokens);
            // Colouring runs after both substitutions, so it also sees the substituted text.
            out.add(Colours.colour(withPapi));
        }
        return out;
    }

    /** The rendered lines joined with newlines into one string. */
    public String render(Lang key, CommandSender viewer, Placeholders placeholders) {
        // Unlike send(), this never adds the prefix.
        List<String> lines = renderLines(key, viewer, placeholders);
        if (lines.isEmpty()) {
            return "";
        }
        if (lines.size() == 1) {
            return lines.get(0);
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                out.append('\n');
            }
            out.append(lines.get(i));
        }
        return out.toString();
    }

    /**
     * Render text supplied from outside the catalogue through the same
     * placeholder, {@code PlaceholderAPI} and colour pipeline as a message.
     */
    public String renderRaw(String raw, CommandSender viewer, Placeholders placeholders) {
        if (raw == null) {
            return "";
        }
        Player player = viewer instanceof Player ? (Player) viewer : null;
        String withTokens = placeholders == null ? raw : placeholders.apply(raw);
        String withPapi = player == null ? withTokens : papi.expand(player, withTokens);
        return Colours.colour(withPapi);
    }

    /** Send {@code key} to {@code to}, every line, with the prefix where the key is prefixed. */
    public void send(CommandSender to, Lang key, Placeholders placeholders) {
        if (to == null) {
            return;
        }
        for (String line : renderLines(key, to, placeholders)) {
            // The prefix goes on every line, not just the first line of a multi-line message.
            to.sendMessage(key.prefixed() ? prefix() + line : line);
        }
    }

    /** Send {@code key} with no placeholders. */
    public void send(CommandSender to, Lang key) {
        send(to, key, Placeholders.none());
    }

    /** The coloured plugin prefix, for callers that build their own message around it. */
    public String prefix() {
        ManagedMessages current = managed;
        // A backend en_gb prefix wins. An authoritative catalogue without one uses the shipped
        // default, not the local file's prefix.
        if (current.prefix != null) {
            return current.prefix;
        }
        if (current.authoritative) {
            List<String> defaults = Lang.PREFIX.defaultLines();
            return defaults.isEmpty() ? "" : Colours.colour(defaults.get(0));
        }
        return localPrefix;
    }

    /**
     * Apply a catalogue from the backend, keyed by locale and then by
     * {@code plugin.<path>}. {@code en_gb} becomes the base wording; a
     * {@code null} catalogue returns to the local files.
     */
    public void applyManaged(Map<String, Object> rawLocales) {
        // A null catalogue returns to the local maps, which stay loaded and need no reload.
        if (rawLocales == null) {
            managed = ManagedMessages.local();
            return;
        }
        Map<String, Lang> byPath = new HashMap<>();
        for (Lang key : Lang.values()) {
            // Backend keys are the file path with "plugin." in front, e.g.
            // "plugin.common.no-permission".
            byPath.put("plugin." + key.path(), key);
        }
        Map<Lang, List<String>> baseRemote = new EnumMap<>(Lang.class);
        Map<String, Map<Lang, List<String>>> localeRemote = new HashMap<>();
        for (Map.Entry<String, Object> localeEntry : rawLocales.entrySet()) {
            if (!(localeEntry.getValue() instanceof Map)) { continue; }
            Map<Lang, List<String>> translated = new EnumMap<>(Lang.class);
            for (Map.Entry<?, ?> messageEntry : ((Map<?, ?>) localeEntry.getValue()).entrySet()) {
                Lang key = byPath.get(messageEntry.getKey());
                if (key == null || !(messageEntry.getValue() instanceof Map)) { continue; }
                Map<?, ?> value = (Map<?, ?>) messageEntry.getValue();
                List<String> lines = new ArrayList<>();
                // "text" takes precedence over "lines". Non-string list entries are dropped here,
                // whereas readValue keeps null entries as empty lines.
                if (value.get("text") instanceof String) { lines.add((String) value.get("text")); }
                else if (value.get("lines") instanceof List) {
                    for (Object line : (List<?>) value.get("lines")) {
                        if (line instanceof String) { lines.add((String) line); }
                    }
                }
                // A message with no usable lines stays absent, so it falls back.
                if (!lines.isEmpty()) {
                    translated.put(key, Collections.unmodifiableList(new ArrayList<>(lines)));
                }
            }
            // Locale codes are lowercased to match PlayerLocale.of. If two entries differ only in
            // case, the one iterated later overwrites a locale, and for en_gb its keys are merged
            // over the earlier ones.
            String locale = localeEntry.getKey().toLowerCase(Locale.ROOT);
            if ("en_gb".equals(locale)) {
                baseRemote.putAll(translated);
            } else if (!translated.isEmpty()) {
                localeRemote.put(locale, Collections.unmodifiableMap(new EnumMap<>(translated)));
            }
        }
        String remotePrefix = null;
        List<String> prefixLines = baseRemote.get(Lang.PREFIX);
        if (prefixLines != null && !prefixLines.isEmpty()) {
            remotePrefix = Colours.colour(prefixLines.get(0));
        }
        // The copies are wrapped read-only, so the published snapshot cannot change afterwards.
        managed = new ManagedMessages(Collections.unmodifiableMap(new EnumMap<>(baseRemote)),
                Collections.unmodifiableMap(new HashMap<String, Map<Lang, List<String>>>(localeRemote)),
                remotePrefix, true);
    }

    /**
     * The locally customised messages in the backend's catalogue shape: base
     * wording that differs from the defaults under {@code en_gb}, then every
     * overlay by locale.
     */
    public Map<String, Object> managedImportCustomisations() {
        // The insertion order puts en_gb first, then the overlays in sorted locale order.
        Map<String, Object> catalogues = new LinkedHashMap<>();
        Map<String, Object> enGb = new LinkedHashMap<>();
        for (Lang key : Lang.values()) {
            List<String> local = base.get(key);
            // The lists are compared element by element, so a one-line value equal to a one-line
            // default counts as unchanged and is not exported.
            if (local != null && !local.equals(key.defaultLines())) {
                enGb.put("plugin." + key.path(), importMessageValue(key, local));
            }
        }
        if (!enGb.isEmpty()) {
            catalogues.put("en_gb", Collections.unmodifiableMap(enGb));
        }
        for (String locale : new TreeSet<>(locales.keySet())) {
            Map<Lang, List<String>> overlay = locales.get(locale);
            if (overlay == null || overlay.isEmpty()) { continue; }
            Map<String, Object> translated = new LinkedHashMap<>();
            for (Lang key : Lang.values()) {
                List<String> local = overlay.get(key);
                if (local == null || local.isEmpty()) { continue; }
                translated.put("plugin." + key.path(), importMessageValue(key, local));
            }
            if (!translated.isEmpty()) {
                catalogues.put(locale, Collections.unmodifiableMap(translated));
            }
        }
        return Collections.unmodifiableMap(catalogues);
    }

    private static Map<String, Object> importMessageValue(Lang key, List<String> lines) {
        Map<String, Object> value = new LinkedHashMap<>();
        // For example, a one-line edit of a two-line default exports as "lines", which keeps the
        // list shape.
        if (!key.multiLine() && lines.size() == 1) {
            value.put("text", lines.get(0));
        } else {
            value.put("lines", new ArrayList<Object>(lines));
        }
        return value;
    }

    /** The locale codes that currently have a loaded overlay, sorted, for diagnostics. */
    public List<String> overlayLocales() {
        // This is a copy, so the caller cannot change the loaded overlays.
        List<String> codes = new ArrayList<>(locales.keySet());
        Collections.sort(codes);
        return codes;
    }

    /**
     * Log {@code key} to the console at {@code level}, rendered with no viewer
     * and with colours stripped.
     */
    public void log(Level level, Lang key, Placeholders placeholders) {
        if (logger == null) {
            return;
        }
        // A null viewer means no locale and no PlaceholderAPI, so the log shows the base wording.
        for (String line : renderLines(key, null, placeholders)) {
            logger.log(level, Colours.strip(line));
        }
    }
}
