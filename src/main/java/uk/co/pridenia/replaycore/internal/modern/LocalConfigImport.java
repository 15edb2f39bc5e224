/*
 * Builds a size-limited JSON inventory of the local managed settings, messages and menus, hashes
 * its inner document, and wraps both with capabilities and version strings. create reads each
 * schema setting through LocalSource, normalises it with copyValue and validates it, then
 * normalizeBounds cross-checks paired bounds and viewer URLs; recorder messages, plugin message
 * catalogues and menus are gathered next. Every value that fails a check is dropped and its path
 * goes into one ordered omitted set, which ends up in the capabilities as omittedPaths. The
 * finished bytes, hash and an entries flag are held in an immutable instance.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Serialized inventory of the local managed configuration values, messages and menus. Values that
 * fail validation are left out and reported as omitted paths.
 */
public final class LocalConfigImport {

    /**
     * Read access to the local configuration.
     */
    public interface LocalSource {
        /** @return whether the setting exists in the current local configuration */
        boolean hasSetting(String key);

        /** @return the current value for a setting key */
        Object readSetting(String key);
    }

    /**
     * Accepts a lowercase language code of two or three letters with an optional two-letter
     * region, such as "en" or "en_gb"; mixed case such as "en_GB" fails.
     */
    private static final Pattern LOCALE_PATTERN = Pattern.compile("[a-z]{2,3}(?:_[a-z]{2})?");

    /**
     * A menu ID starts with a lowercase letter or digit, followed by up to 47 lowercase letters,
     * digits, underscores or hyphens, so it is at most 48 characters long.
     */
    private static final Pattern MENU_KEY_PATTERN = Pattern.compile("[a-z0-9][a-z0-9_-]{0,47}");
    /**
     * Caps the locale catalogues in the messages output; the count includes the en_gb catalogue
     * built from recorder messages, but not a flat plugin catalogue.
     */
    private static final int MAX_LOCALES = 16;

    /**
     * Hex SHA-256 of the serialized inner document only, so capabilities and version strings do
     * not change it.
     */
    private final String hash;
    /**
     * UTF-8 JSON of the whole envelope, already checked against the size limit.
     */
    private final byte[] bytes;
    private final boolean hasEntries;

    private LocalConfigImport(String hash, byte[] bytes, boolean hasEntries) {
        this.hash = hash;
        this.bytes = bytes;
        this.hasEntries = hasEntries;
    }

    /**
     * @return the hash of the serialized document
     */
    public String getHash() {
        return hash;
    }

    /** @return whether the inventory holds any value, message, menu or omitted path */
    public boolean hasEntries() {
        return hasEntries;
    }

    /**
     * @return a copy of the serialized inventory
     */
    byte[] getBytes() {
        // Cloned so that callers cannot change the stored bytes.
        return bytes.clone();
    }

    /**
     * Compare two raw configuration values after normalising them.
     *
     * @param left  the first value
     * @param right the second value
     * @return {@code true} when the values are not equal or cannot be normalised
     */
    public static boolean valuesDiffer(Object left, Object right) {
        try {
            // Both sides go through copyValue, so an Integer 5 and a Long 5 both become Long 5,
            // compare equal, and the method returns false.
            return !Objects.equals(copyValue(left, 0), copyValue(right, 0));
        } catch (IOException ignored) {
            // An unsupported type, or nesting past the depth limit on either side, counts as a
            // difference.
            return true;
        }
    }

    /**
     * Create a local import document.
     *
     * @param source        the local configuration source
     * @param messages      message sections keyed by locale, or plugin message keys for en_gb
     * @param pluginVersion the plugin version
     * @param mcVersion     the Minecraft server version
     * @param capabilities  the setup capabilities
     * @return a validated local import document
     * @throws IOException when a version is invalid or the inventory is too large
     */
    public static LocalConfigImport create(
            LocalSource source,
            Map<String, Object> messages,
            String pluginVersion,
            String mcVersion,
            Map<String, Object> capabilities) throws IOException {
        // Delegates with no static menus and no dynamic menu keys, so the menus capability is
        // false unless the caller's capabilities set it.
        return create(source, messages, Collections.emptyMap(),
                Collections.emptyList(), pluginVersion, mcVersion, capabilities);
    }

    /**
     * Create a local import document.
     *
     * @param source        the local configuration source
     * @param messages      message sections keyed by locale, or plugin message keys for en_gb
     * @param staticMenus   menu definitions keyed by menu ID
     * @param dynamicMenuKeys menu configuration paths reported as omitted
     * @param pluginVersion the plugin version
     * @param mcVersion     the Minecraft server version
     * @param capabilities  the setup capabilities
     * @return a validated local import document
     * @throws IOException when a version is invalid or the inventory is too large
     */
    public static LocalConfigImport create(
            LocalSource source,
            Map<String, Object> messages,
            Map<String, Object> staticMenus,
            Collection<String> dynamicMenuKeys,
            String pluginVersion,
            String mcVersion,
            Map<String, Object> capabilities) throws IOException {
        // Only the source is required; the messages, menus and capabilities arguments may be null.
        if (source == null) {
            throw new IllegalArgumentException("source must not be null");
        }

        LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
        LinkedHashMap<String, Object> messageOut = new LinkedHashMap<String, Object>();
        LinkedHashMap<String, Object> menuOut = new LinkedHashMap<String, Object>();
        LinkedHashSet<String> omitted = new LinkedHashSet<String>();
        // Iterates the schema rather than the source, so settings the schema does not know are
        // never read, and the output keeps the schema's order.
        for (Map.Entry<String, ManagedConfigSchema.ManagedSetting> entry
                : ManagedConfigSchema.getSettings().entrySet()) {
            String key = entry.getKey();
            // A setting that is absent locally is skipped and is not reported as omitted.
            if (!source.hasSetting(key)) {
                continue;
            }
            try {
                // copyValue throws on unsupported types such as floating-point numbers, and
                // validateValue throws on schema violations; either way the key moves to omitted.
                Object value = copyValue(source.readSetting(key), 0);
                entry.getValue().validateValue(value);
                values.put(key, value);
            } catch (IOException ignored) {
                omitted.add(key);
            }
        }

        // Runs only after every setting has been read, because the bound checks compare pairs of
        // values.
        normalizeBounds(values, omitted);

        LinkedHashMap<String, Object> en = new LinkedHashMap<String, Object>();
        for (String id : ManagedMessages.messageKeys()) {
            // Only recorder message IDs come from settings: the part after "recorder." is looked
            // up under "messages.", so "recorder.x" reads the setting "messages.x".
            if (!id.startsWith("recorder.")) {
                continue;
            }
            String recorderKey = "messages." + id.substring("recorder.".length());
            if (!source.hasSetting(recorderKey)) {
                continue;
            }
            try {
                en.put(id, messageValue(id, source.readSetting(recorderKey)));
            } catch (IOException ignored) {
                // A failure is reported under the message ID itself, not under the settings path
                // that was read.
                omitted.add(id);
            }
        }
        // en_gb is stored first so that collectLocale can merge plugin messages into the same
        // catalogue.
        if (!en.isEmpty()) {
            messageOut.put("en_gb", en);
        }

        collectMessages(messages, messageOut, omitted);
        collectMenus(staticMenus, dynamicMenuKeys, menuOut, omitted);

        LinkedHashMap<String, Object> document = new LinkedHashMap<String, Object>();
        document.put("values", values);
        document.put("messages", messageOut);
        document.put("menus", menuOut);
        // The hash is taken before capabilities and versions are built, over the same
        // serialization that the envelope embeds.
        String hash = RequestSigner.sha256Hex(JsonCodec.serialize(document).getBytes(StandardCharsets.UTF_8));

        LinkedHashMap<String, Object> caps = new LinkedHashMap<String, Object>();
        if (capabilities != null) {
            Object lane = capabilities.get("lane");
            // Any other lane value is dropped without a report.
            if ("legacy".equals(lane) || "modern".equals(lane)) {
                caps.put("lane", lane);
            }
            copyBoolean(capabilities, caps, "folia");
            copyBoolean(capabilities, caps, "recorderMessages");
            copyBoolean(capabilities, caps, "pluginMessages");
            copyBoolean(capabilities, caps, "menus");
        }
        // Ensures the menus capability is always present as a boolean, defaulting to false.
        if (!caps.containsKey("menus")) {
            caps.put("menus", false);
        }
        caps.put("managedConfig", true);
        caps.put("schemaVersion", 1L);
        if (!omitted.isEmpty()) {
            // Copied into a list in the order in which the failures were recorded.
            caps.put("omittedPaths", new ArrayList<String>(omitted));
        }
        LinkedHashMap<String, Object> envelope = new LinkedHashMap<String, Object>();
        envelope.put("schemaVersion", 1L);
        envelope.put("document", document);
        envelope.put("hash", hash);
        envelope.put("capabilities", caps);
        // A version that cleanVersion rejects throws instead of being omitted, so the whole create
        // call fails.
        envelope.put("pluginVersion", cleanVersion(pluginVersion, 64));
        envelope.put("minecraftVersion", cleanVersion(mcVersion, 32));
        byte[] bytes = JsonCodec.serialize(envelope).getBytes(StandardCharsets.UTF_8);
        // 448 KiB limit on the serialized envelope
        if (bytes.length > 458752) {
            throw new IOException("ReplayCore local configuration inventory is too large");
        }
        // Omitted paths alone count as entries, so an inventory in which every value failed still
        // reports hasEntries as true.
        boolean hasEntries = !values.isEmpty() || !messageOut.isEmpty()
                || !menuOut.isEmpty() || !omitted.isEmpty();
        return new LocalConfigImport(hash, bytes, hasEntries);
    }

    /**
     * Accepts either a flat catalogue of plugin message keys, which is treated as en_gb, or a map
     * from locale to catalogue. A single key starting with "plugin." anywhere in the map switches
     * the whole map to the flat form, and the locale cap then does not apply.
     */
    private static void collectMessages(Map<String, Object> messages, Map<String, Object> out,
            Set<String> omitted) {
        if (messages == null) {
            return;
        }
        boolean direct = false;
        for (String rawKey : messages.keySet()) {
            if (rawKey != null && rawKey.startsWith("plugin.")) {
                direct = true;
            }
        }
        if (direct) {
            collectLocale("en_gb", messages, out, omitted);
            return;
        }
        for (Map.Entry<String, Object> entry : messages.entrySet()) {
            // Once 16 locales are stored, each further locale is reported as omitted: a
            // well-formed code gets its own path, anything else the shared invalid-catalogue path.
            // Only locales that produced at least one message count toward the cap.
            if (out.size() >= MAX_LOCALES) {
                if (entry.getKey() != null
                        && LOCALE_PATTERN.matcher(entry.getKey()).matches()) {
                    omitted.add("messages." + entry.getKey());
                } else {
                    omitted.add("messages.invalid-catalogue");
                }
                continue;
            }
            // Null keys, malformed locale codes and non-map values all collapse into the single
            // "messages.invalid-catalogue" path.
            if (entry.getKey() == null
                    || !LOCALE_PATTERN.matcher(entry.getKey()).matches()
                    || !(entry.getValue() instanceof Map)) {
                omitted.add("messages.invalid-catalogue");
                continue;
            }
            Map<String, Object> raw = (Map<String, Object>) entry.getValue();
            collectLocale(entry.getKey(), raw, out, omitted);
        }
    }

    /**
     * Dynamic menu keys are never copied into the output. Valid ones are reported as omitted under
     * their own path, such as "menus.shop", malformed ones share "menus.invalid", and null keys
     * are ignored. At most 32 static menus are copied, shape-checked and validated.
     */
    private static void collectMenus(Map<String, Object> staticMenus, Collection<String> dynamicMenuKeys,
            Map<String, Object> out, Set<String> omitted) {
        if (dynamicMenuKeys != null) {
            for (String key : dynamicMenuKeys) {
                if (key == null || !key.startsWith("menus.")
                        || !MENU_KEY_PATTERN.matcher(key.substring("menus.".length())).matches()) {
                    if (key != null) {
                        omitted.add("menus.invalid");
                    }
                    continue;
                }
                omitted.add(key);
            }
        }
        if (staticMenus == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : staticMenus.entrySet()) {
            String id = entry.getKey();
            // An invalid ID is reported as "menus.invalid", while a valid ID beyond the 32-menu
            // cap is reported as "menus." followed by the ID.
            if (id == null || !MENU_KEY_PATTERN.matcher(id).matches() || out.size() >= 32) {
                omitted.add(id == null || !MENU_KEY_PATTERN.matcher(id).matches()
                        ? "menus.invalid" : "menus." + id);
                continue;
            }
            try {
                Object copied = copyValue(entry.getValue(), 0);
                // A menu must normalise to a map; a list or a scalar is rejected.
                if (!(copied instanceof Map)) {
                    throw new IOException("menu is not an object");
                }
                Map<String, Object> menu = (Map<String, Object>) copied;
                ManagedConfigParser.validateMenu(menu);
                out.put(id, menu);
            } catch (IOException ignored) {
                omitted.add("menus." + id);
            }
        }

        // Repeat until no menu is dropped, since dropping one can invalidate menus that refer to it.
        boolean retained;
        do {
            retained = false;
            // Iterates over a snapshot of the keys because entries are removed inside the loop.
            // Each pass validates actions against the menus that currently remain, so a menu whose
            // action refers to one removed earlier fails on the next pass.
            for (String menuId : new ArrayList<String>(out.keySet())) {
                try {
                    ManagedConfigParser.validateMenuActions(menuId,
                            (Map<String, Object>) out.get(menuId), out);
                } catch (IOException ignored) {
                    out.remove(menuId);
                    omitted.add("menus." + menuId);
                    retained = true;
                }
            }
        } while (retained);
    }

    /**
     * Starts from any catalogue already stored for the locale, so recorder messages in en_gb are
     * kept and plugin messages are added beside them, with a same-named ID replacing the earlier
     * value.
     */
    private static void collectLocale(
            String locale, Map<String, Object> raw, Map<String, Object> out, Set<String> omitted) {
        Object existing = out.get(locale);
        LinkedHashMap<String, Object> localeOut = new LinkedHashMap<String, Object>();
        if (existing instanceof Map) {
            localeOut.putAll((Map<String, Object>) existing);
        }
        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            String id = entry.getKey();
            // Keys that are not plugin messages known to ManagedMessages are skipped without an
            // omitted entry.
            if (id == null || !id.startsWith("plugin.") || ManagedMessages.get(id) == null) {
                continue;
            }
            // plugin.prefix is accepted only in en_gb; every other locale reports it as omitted.
            if (!"en_gb".equals(locale) && "plugin.prefix".equals(id)) {
                omitted.add("messages." + locale + "." + id);
                continue;
            }
            try {
                localeOut.put(id, messageValue(id, entry.getValue()));
            } catch (IOException ignored) {
                omitted.add("messages." + locale + "." + id);
            }
        }
        // A locale whose messages all failed leaves no empty catalogue behind.
        if (!localeOut.isEmpty()) {
            out.put(locale, localeOut);
        }
    }

    /**
     * Copies only genuine Boolean values, so a string "true" is ignored.
     */
    private static void copyBoolean(Map<String, Object> incoming, Map<String, Object> out, String key) {
        Object value = incoming.get(key);
        if (value instanceof Boolean) {
            out.put(key, value);
        }
    }

    /**
     * Normalises a message into either {"text": s} or {"lines": [...]}. The input may be a bare
     * string, a list of strings, or a map with exactly one key: "text" holding a string, or
     * "lines" holding a list. For example, ["a", "b"] becomes {"lines": ["a", "b"]}, while
     * {"text": "hi", "x": 1} is rejected because it has two keys.
     */
    private static Object messageValue(String key, Object value) throws IOException {
        ManagedMessages.MessageSchema schema = ManagedMessages.get(key);
        if (schema == null) {
            throw new IOException("unsupported message");
        }
        value = copyValue(value, 0);
        String text;
        LinkedHashMap<String, Object> out = new LinkedHashMap<String, Object>();
        List<String> lines = new ArrayList<String>();
        if (value instanceof Map) {
            Map<?, ?> raw = (Map<?, ?>) value;
            // A single-entry map whose key is neither text nor lines falls through to the final
            // else.
            if (raw.size() != 1) {
                throw new IOException("invalid message value");
            }
            if (raw.get("text") instanceof String) {
                text = (String) raw.get("text");
                lines.add(text);
                out.put("text", text);
            } else if (raw.get("lines") instanceof List) {
                for (Object line : (List<?>) raw.get("lines")) {
                    if (!(line instanceof String)) {
                        throw new IOException("invalid message line");
                    }
                    lines.add((String) line);
                }
                out.put("lines", lines);
            } else {
                throw new IOException("invalid message value");
            }
        } else if (value instanceof String) {
            text = (String) value;
            lines.add(text);
            out.put("text", text);
        } else if (value instanceof List) {
            for (Object line : (List<?>) value) {
                if (!(line instanceof String)) {
                    throw new IOException("invalid message line");
                }
                lines.add((String) line);
            }
            out.put("lines", lines);
        } else {
            throw new IOException("invalid message value");
        }
        // An empty lines list is rejected, and the form must match the schema: a "text" schema
        // needs a text value, and every other type needs lines.
        if (lines.isEmpty() || ("text".equals(schema.getType()) != out.containsKey("text"))) {
            throw new IOException("message kind does not match schema");
        }
        // A text message is validated as a one-element list.
        schema.validate(lines);
        return out;
    }

    /**
     * Unpaired bounds are dropped first, so the comparisons below only see complete pairs; the
     * arena axes are not paired this way and are compared only when both ends exist. The clip
     * minimum may equal its maximum, but idle importance must be strictly below combat importance,
     * so idle 5 with combat 5 removes both.
     */
    private static void normalizeBounds(Map<String, Object> values, Set<String> omitted) {
        dropUnpaired(values, omitted, "clip.min-duration-seconds", "clip.max-duration-seconds");
        dropUnpaired(values, omitted, "recording.combat-fidelity.idle-min-importance",
                "recording.combat-fidelity.combat-min-importance");

        for (String axis : new String[] {"x", "y", "z"}) {
            String min = "arena.min." + axis;
            String max = "arena.max." + axis;
            if (values.containsKey(min) && values.containsKey(max)
                    && toLong(values.get(min)) > toLong(values.get(max))) {
                removeBoth(values, omitted, min, max);
            }
        }
        if (values.containsKey("clip.min-duration-seconds")
                && values.containsKey("clip.max-duration-seconds")
                && toLong(values.get("clip.min-duration-seconds"))
                > toLong(values.get("clip.max-duration-seconds"))) {
            removeBoth(values, omitted, "clip.min-duration-seconds", "clip.max-duration-seconds");
        }
        if (values.containsKey("recording.combat-fidelity.idle-min-importance")
                && values.containsKey("recording.combat-fidelity.combat-min-importance")
                && toLong(values.get("recording.combat-fidelity.idle-min-importance"))
                >= toLong(values.get("recording.combat-fidelity.combat-min-importance"))) {
            removeBoth(values, omitted, "recording.combat-fidelity.idle-min-importance",
                    "recording.combat-fidelity.combat-min-importance");
        }

        checkUrl(values, omitted, "replays.web-viewer-url", true);
        checkUrl(values, omitted, "deathcam.web-viewer-url", false);
    }

    /**
     * Non-string or empty values are left in place. {id} is replaced before parsing because braces
     * are not legal in a URI; the replays URL must contain it, the deathcam URL need not. The URL
     * must use https, have no user info and no explicit port, and its host, compared in lower
     * case, must be viewer.example or a subdomain of it; any failure removes the key and reports
     * it.
     */
    private static void checkUrl(
            Map<String, Object> values, Set<String> omitted, String key, boolean requires) {
        Object value = values.get(key);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            return;
        }
        String raw = (String) value;
        try {
            URI uri = new URI(raw.replace("{id}", "replay-id"));
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || host.isEmpty()
                    || uri.getUserInfo() != null || (requires && !raw.contains("{id}"))) {
                throw new URISyntaxException(raw, "unsafe");
            }
            host = host.toLowerCase(Locale.ROOT);
            if (!"viewer.example".equals(host) && !host.endsWith(".viewer.example")
                    || uri.getPort() != -1) {
                throw new URISyntaxException(raw, "unsafe host");
            }
        } catch (URISyntaxException ignored) {
            values.remove(key);
            omitted.add(key);
        }
    }

    /**
     * When exactly one of the two keys is present, that key is removed and reported; when both or
     * neither are present, nothing changes.
     */
    private static void dropUnpaired(
            Map<String, Object> values, Set<String> omitted, String one, String two) {
        if (values.containsKey(one) != values.containsKey(two)) {
            removeBoth(values, omitted, one, two);
        }
    }

    /**
     * A key is reported only when remove returned a non-null value, so absent keys are not added
     * to omitted.
     */
    private static void removeBoth(
            Map<String, Object> values, Set<String> omitted, String one, String two) {
        if (values.remove(one) != null) {
            omitted.add(one);
        }
        if (values.remove(two) != null) {
            omitted.add(two);
        }
    }

    private static long toLong(Object value) {
        // A non-Long value maps to Long.MIN_VALUE, so a non-numeric minimum never exceeds its
        // maximum, while a non-numeric maximum falls below any numeric minimum and triggers
        // removal.
        return value instanceof Long ? (Long) value : Long.MIN_VALUE;
    }

    /**
     * Produces a detached, normalised copy. Null, booleans, strings and longs pass through, and
     * smaller integer types widen to Long. Lists and maps are rebuilt recursively, with maps
     * keeping their insertion order. Non-string map keys and any other type, such as Double,
     * throw.
     */
    private static Object copyValue(Object value, int depth) throws IOException {
        // Depth starts at 0, so up to 13 levels of nesting are accepted before this throws.
        if (depth > 12) {
            throw new IOException("local value is too deeply nested");
        }
        if (value == null || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof Byte || value instanceof Short || value instanceof Integer) {
            return ((Number) value).longValue();
        }
        if (value instanceof Long) {
            return value;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Object element : (List<?>) value) {
                list.add(copyValue(element, depth + 1));
            }
            return list;
        }
        if (value instanceof Map) {
            LinkedHashMap<String, Object> object = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IOException("local object key is invalid");
                }
                object.put((String) entry.getKey(), copyValue(entry.getValue(), depth + 1));
            }
            return object;
        }
        throw new IOException("local value type is unsupported");
    }

    private static String cleanVersion(String raw, int maxBytes) throws IOException {
        // Null becomes an empty string, and surrounding whitespace is trimmed before validation.
        String value = raw == null ? "" : raw.trim();
        ManagedConfigSchema.validateSafeText(value);
        // The limit counts UTF-8 bytes, not characters: 64 for the plugin version and 32 for the
        // Minecraft version.
        if (value.getBytes(StandardCharsets.UTF_8).length > maxBytes) {
            throw new IOException("local inventory version is too long");
        }
        return value;
    }
}
