/*
 * Validates a JSON managed-configuration envelope and turns it into a ConfigSnapshot, or throws an
 * IOException whose message carries the reason for rejection. Both entry points delegate to
 * parseBundle. It checks size and shape, then the target tenant and server, plugin version,
 * revision and time window. Next it checks the document's values, messages and menus, then the
 * document hash, apply modes and optional sources. The require* helpers share one pattern: check
 * type, bounds and content, then return the typed value or throw through rejection. Menu
 * validation runs in two passes so that menu-to-menu actions can be resolved against the complete
 * set of menus.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Parses and validates managed-configuration envelopes before they can
 * influence local plugin behaviour.
 */
public final class ManagedConfigParser {
    /**
     * Only envelopes whose schemaVersion equals this exact value are accepted; there is no range
     * of compatible versions.
     */
    private static final int SCHEMA_VERSION = 1;
    /**
     * The limit is measured in UTF-8 bytes, not characters: 448 × 1024 = 458,752 bytes, so text
     * with multi-byte characters reaches it with fewer characters.
     */
    private static final int MAX_ENVELOPE_BYTES = 448 * 1024;
    /**
     * Exactly 64 lowercase hex digits; a hash written with uppercase digits fails the pattern
     * before any comparison.
     */
    private static final Pattern HASH_PATTERN = Pattern.compile("[a-f0-9]{64}");
    /**
     * A lowercase language of two or three letters with an optional lowercase two-letter region
     * after an underscore, for example "en" or "en_gb"; "en_GB" and "en-gb" are rejected.
     */
    private static final Pattern LOCALE_PATTERN = Pattern.compile("[a-z]{2,3}(?:_[a-z]{2})?");
    /**
     * Shared by menu ids, item ids and action targets: a lowercase letter or digit, then up to 47
     * more lowercase letters, digits, underscores or hyphens, so 48 characters at most.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9][a-z0-9_-]{0,47}");
    /**
     * 1 to 64 uppercase letters, digits or underscores; the name must also pass
     * ItemNames.isItemName.
     */
    private static final Pattern MATERIAL_PATTERN = Pattern.compile("[A-Z0-9_]{1,64}");

    /**
     * Every key the envelope may contain; it is passed as the allowed set to requireFields.
     */
    private static final Set<String> ENVELOPE_KEYS = setOf(
            "schemaVersion", "tenantId", "serverId", "minimumPluginVersion", "managed", "revision",
            "hash", "issuedAt", "expiresAt", "document", "sources", "applyModes");
    /**
     * The required envelope keys: the same as ENVELOPE_KEYS minus sources, which makes sources the
     * one optional envelope field.
     */
    private static final Set<String> ENVELOPE_KEYS_WITHOUT_SOURCES = setOf(
            "schemaVersion", "tenantId", "serverId", "minimumPluginVersion", "managed", "revision",
            "hash", "issuedAt", "expiresAt", "document", "applyModes");
    /**
     * Used as both the allowed and the required set, so a document has exactly these three keys.
     */
    private static final Set<String> DOCUMENT_KEYS = setOf("values", "messages", "menus");
    /**
     * pagination is allowed here only so that validateMenu can reject it with its own message
     * instead of the generic unknown-field one.
     */
    private static final Set<String> MENU_KEYS = setOf("enabled", "title", "rows", "filler", "items", "pagination");
    /**
     * customModelData is allowed for the same reason: validateMenuItem rejects it explicitly
     * afterwards.
     */
    private static final Set<String> MENU_ITEM_KEYS = setOf(
            "id", "slots", "material", "name", "lore", "amount", "glow", "customModelData", "action");
    private static final Set<String> MENU_ACTION_KEYS = setOf("type", "target");

    /** Parses, verifies and validates a bundle for current use. */
    public ConfigSnapshot parse(String rawJson, String expectedTenantId, String expectedServerId,
            String pluginVersion, long nowMillis) throws IOException {
        // Passes ignoreExpiry false, so an envelope whose expiresAt is not after nowMillis is
        // rejected.
        return parseBundle(rawJson, expectedTenantId, expectedServerId, pluginVersion, nowMillis, false);
    }

    /** Parses a bundle without rejecting it for having expired. */
    ConfigSnapshot parseTrusted(String rawJson, String expectedTenantId, String expectedServerId,
            String pluginVersion, long nowMillis) throws IOException {
        // Passes ignoreExpiry true: every other check still runs, including the issuedAt skew
        // limit and the 25-hour window; only the expired check is skipped.
        return parseBundle(rawJson, expectedTenantId, expectedServerId, pluginVersion, nowMillis, true);
    }

    private ConfigSnapshot parseBundle(String rawJson, String expectedTenantId, String expectedServerId,
            String pluginVersion, long nowMillis, boolean ignoreExpiry) throws IOException {
        // Null input is rejected here with the size message before any parsing, so JsonCodec never
        // receives null.
        if (rawJson == null || rawJson.getBytes(StandardCharsets.UTF_8).length > MAX_ENVELOPE_BYTES) {
            throw rejection("envelope is outside the safe size limit");
        }
        Object parsed = JsonCodec.parse(rawJson);
        if (!(parsed instanceof Map)) {
            throw rejection("envelope must be an object");
        }
        Map<String, Object> envelope = (Map<String, Object>) parsed;
        // Checks key names only; the type of each value is checked field by field below.
        requireFields(envelope, ENVELOPE_KEYS, ENVELOPE_KEYS_WITHOUT_SOURCES, "envelope");

        int schemaVersion = requireInt(envelope.get("schemaVersion"), "schemaVersion");
        if (schemaVersion != SCHEMA_VERSION) {
            throw rejection("schema version is unsupported");
        }
        String tenantId = requireText(envelope.get("tenantId"), 128, "tenantId");
        String serverId = requireUuid(envelope.get("serverId"), "serverId");
        // The tenant match is an exact, case-sensitive string comparison, and a null
        // expectedTenantId never matches. The expected server id must itself be a canonical UUID,
        // or every bundle is rejected.
        if (!tenantId.equals(expectedTenantId) || !serverId.equals(requireUuid(expectedServerId, "expected server"))) {
            throw rejection("bundle target does not match this installation");
        }
        String minimumPluginVersion = requireText(envelope.get("minimumPluginVersion"), 64, "minimumPluginVersion");
        // Example: plugin "2.3.1-SNAPSHOT" against minimum "2.10.0" gives [2,3,1] against
        // [2,10,0], then 3 < 10, so the result is -1 and the bundle is rejected; the comparison is
        // numeric, so 10 ranks above 9.
        if (compareVersions(pluginVersion, minimumPluginVersion) < 0) {
            throw rejection("a newer ReplayCore plugin version is required");
        }
        boolean managed = requireBoolean(envelope.get("managed"), "managed");
        long revision = requireLong(envelope.get("revision"), "revision");
        // Unmanaged bundles may carry revision 0, while managed ones need at least 1; negative
        // revisions fail either way.
        if (revision < 0 || (managed && revision == 0)) {
            throw rejection("revision is invalid");
        }
        // requireText caps the length at 64, and the pattern then requires exactly 64.
        String hash = requireText(envelope.get("hash"), 64, "hash");
        if (!HASH_PATTERN.matcher(hash).matches()) {
            throw rejection("hash is invalid");
        }
        Instant issuedAt = parseInstant(envelope.get("issuedAt"), "issuedAt");
        Instant expiresAt = parseInstant(envelope.get("expiresAt"), "expiresAt");
        Instant now = Instant.ofEpochMilli(nowMillis);
        // Allows up to 300 seconds of clock skew: issuedAt at now + 300 s passes, and now + 301 s
        // fails.
        if (issuedAt.isAfter(now.plusSeconds(300))) {
            throw rejection("issuedAt is in the future");
        }
        // The window must be positive and at most 25 × 60 × 60 = 90,000 seconds; expiresAt equal
        // to issuedAt, or issuedAt plus 90,001 s, is rejected.
        if (!expiresAt.isAfter(issuedAt) || expiresAt.isAfter(issuedAt.plusSeconds(25 * 60 * 60))) {
            throw rejection("validity window is invalid");
        }
        // Expiry is exclusive: an expiresAt exactly equal to now counts as expired.
        if (!ignoreExpiry && !expiresAt.isAfter(now)) {
            throw rejection("bundle has expired");
        }

        // All three sections are required even when empty; an unmanaged bundle supplies them as
        // empty objects, which is checked further down.
        Map<String, Object> document = requireObject(envelope.get("document"), "document");
        requireFields(document, DOCUMENT_KEYS, DOCUMENT_KEYS, "document");
        Map<String, Object> values = requireObject(document.get("values"), "values");
        Map<String, Object> messages = requireObject(document.get("messages"), "messages");
        Map<String, Object> menus = requireObject(document.get("menus"), "menus");
        // Content is validated before the hash comparison, so a malformed document reports its
        // content error rather than a hash mismatch.
        validateValues(values);
        validateMessages(messages);
        validateMenus(menus);
        // The hash is computed over JsonCodec.serialize(document), not over the raw envelope text.
        // Issuers must therefore hash that same serialized form, and any change to how
        // Json.serialize orders keys or formats output makes every existing bundle fail this
        // check.
        String hashedDocument = JsonCodec.serialize(document);
        String expectedHash = RequestSigner.sha256Hex(hashedDocument.getBytes(StandardCharsets.UTF_8));
        if (!expectedHash.equals(hash)) {
            throw rejection("document hash does not match");
        }
        // parseApplyModes needs the validated values, because its key set must line up with them
        // one for one.
        Map<String, String> applyModes = parseApplyModes(envelope.get("applyModes"), values);
        // sources is optional and checked only when present; it does not become a separate field
        // of the snapshot.
        if (envelope.containsKey("sources")) {
            validateSources(envelope.get("sources"));
        }
        // An unmanaged bundle may carry only empty values, messages and menus; this check runs
        // last, after the hash and apply-mode checks.
        if (!managed && (!values.isEmpty() || !messages.isEmpty() || !menus.isEmpty())) {
            throw rejection("unmanaged bundle is not empty");
        }
        // rawJson is kept in the snapshot alongside the parsed parts.
        return new ConfigSnapshot(schemaVersion, tenantId, serverId, minimumPluginVersion, managed, revision, hash,
                issuedAt, expiresAt, document, applyModes, rawJson);
    }

    /**
     * Checks each setting against the ManagedConfigSchema entry for its key, then applies rules
     * that link settings: paired keys, ordered ranges and viewer URLs.
     */
    private static void validateValues(Map<String, Object> values) throws IOException {
        // At most 256 settings, counted before any key is looked up.
        if (values.size() > 256) {
            throw rejection("values contains too many settings");
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            ManagedConfigSchema.ManagedSetting setting = ManagedConfigSchema.findSetting(entry.getKey());
            if (setting == null) {
                throw rejection("setting '" + entry.getKey() + "' is not remotely managed");
            }
            // An explicit JSON null is refused; to leave a setting unmanaged, the key must be left
            // out.
            if (entry.getValue() == null) {
                throw rejection("null cannot be used as an inherited setting");
            }
            setting.validateValue(entry.getValue());
        }
        // Each pair is all-or-nothing, which lets the comparisons below read the partner key once
        // the first key is present.
        requireTogether(values, "clip.min-duration-seconds", "clip.max-duration-seconds");
        requireTogether(values, "recording.combat-fidelity.idle-min-importance",
                "recording.combat-fidelity.combat-min-importance");
        // Equal minimum and maximum durations pass; only a minimum above the maximum fails.
        if (values.containsKey("clip.min-duration-seconds") && ((Long) values.get("clip.min-duration-seconds"))
                > ((Long) values.get("clip.max-duration-seconds"))) {
            throw rejection("minimum clip duration exceeds maximum clip duration");
        }
        // The comparison is strict: idle 5 with combat 5 is rejected.
        if (values.containsKey("recording.combat-fidelity.idle-min-importance")
                && ((Long) values.get("recording.combat-fidelity.idle-min-importance"))
                >= ((Long) values.get("recording.combat-fidelity.combat-min-importance"))) {
            throw rejection("idle importance must stay below combat importance");
        }
        // Arena bounds are compared per axis only when both ends are present as Long values; a
        // lone minimum or maximum is not compared. For example, arena.min.y 100 with arena.max.y
        // 64 is rejected.
        for (String axis : new String[] {"x", "y", "z"}) {
            Object minimum = values.get("arena.min." + axis);
            Object maximum = values.get("arena.max." + axis);
            if (minimum instanceof Long && maximum instanceof Long && (Long) minimum > (Long) maximum) {
                throw rejection("arena minimum exceeds maximum");
            }
        }
        // The replay URL must also contain the {id} placeholder, while the deathcam URL goes
        // straight to the shared host checks.
        if (values.containsKey("replays.web-viewer-url")) {
            validateReplayViewerUrl((String) values.get("replays.web-viewer-url"));
        }
        if (values.containsKey("deathcam.web-viewer-url")) {
            validateViewerUrl((String) values.get("deathcam.web-viewer-url"));
        }
    }

    /**
     * Each locale maps message keys to a payload holding either one text or a list of lines, and
     * the payload's kind must match the key's schema type.
     */
    private static void validateMessages(Map<String, Object> messages) throws IOException {
        // Up to 16 locales.
        if (messages.size() > 16) {
            throw rejection("messages contains too many locales");
        }
        int entries = 0;
        for (Map.Entry<String, Object> locale : messages.entrySet()) {
            if (!LOCALE_PATTERN.matcher(locale.getKey()).matches()) {
                throw rejection("message locale is invalid");
            }
            Map<String, Object> catalogue = requireObject(locale.getValue(), "message locale");
            // The 512 cap counts entries across all locales together: 16 locales of 33 entries
            // reach 495 after fifteen and fail partway through the sixteenth at 528.
            entries += catalogue.size();
            if (entries > 512) {
                throw rejection("messages contains too many entries");
            }
            for (Map.Entry<String, Object> value : catalogue.entrySet()) {
                ManagedMessages.MessageSchema definition = ManagedMessages.get(value.getKey());
                if (definition == null) {
                    throw rejection("message key is unsupported");
                }
                // Keys under recorder. and the plugin.prefix key may be overridden only in en_gb.
                if (!"en_gb".equals(locale.getKey())
                        && (value.getKey().startsWith("recorder.") || "plugin.prefix".equals(value.getKey()))) {
                    throw rejection("message is only available in the en_gb catalogue");
                }
                Map<String, Object> payload = requireObject(value.getValue(), "message value");
                // requireFields demands no field here; the check below then requires exactly one
                // of the two.
                requireFields(payload, setOf("text", "lines"), Collections.emptySet(), "message value");
                boolean hasText = payload.containsKey("text");
                // True when both fields or neither field is present, either of which is rejected.
                if (hasText == payload.containsKey("lines")) {
                    throw rejection("message must contain text or lines");
                }
                // Schema type "text" requires a text payload; any other type requires lines.
                if (hasText != "text".equals(definition.getType())) {
                    throw rejection("message value kind does not match schema");
                }
                if (hasText) {
                    // requireRawText skips requireText's length limit and validateSafeText;
                    // content checking is left to the definition's validate.
                    definition.validate(Collections.singletonList(requireRawText(payload.get("text"), "message text")));
                } else {
                    // Between 1 and 24 lines.
                    List<Object> rawLines = requireList(payload.get("lines"), 24, "message lines");
                    if (rawLines.isEmpty()) {
                        throw rejection("message lines must not be empty");
                    }
                    List<String> lines = new ArrayList<>(rawLines.size());
                    for (Object line : rawLines) {
                        lines.add(requireRawText(line, "message line"));
                    }
                    definition.validate(lines);
                }
            }
        }
    }

    /**
     * The first pass validates each menu on its own. The second resolves menu actions against the
     * whole map, so a menu may point to one defined later in the object.
     */
    private static void validateMenus(Map<String, Object> menus) throws IOException {
        if (menus.size() > 32) {
            throw rejection("menus contains more than 32 definitions");
        }
        for (Map.Entry<String, Object> entry : menus.entrySet()) {
            if (!ID_PATTERN.matcher(entry.getKey()).matches()) {
                throw rejection("menu id is invalid");
            }
            validateMenu(requireObject(entry.getValue(), "menu"));
        }
        // Every value already passed requireObject in the first pass, so this call only retrieves
        // the map again.
        for (Map.Entry<String, Object> entry : menus.entrySet()) {
            validateMenuActions(entry.getKey(), requireObject(entry.getValue(), "menu"), menus);
        }
    }

    /**
     * Fails when exactly one of the two keys is present; both absent is fine.
     */
    private static void requireTogether(Map<String, Object> values, String first, String second) throws IOException {
        if (values.containsKey(first) != values.containsKey(second)) {
            throw rejection(first + " and " + second + " must be set together");
        }
    }

    private static void validateReplayViewerUrl(String value) throws IOException {
        // An empty string passes, skipping both the {id} check and the host checks.
        if (value.isEmpty()) {
            return;
        }
        if (!value.contains("{id}")) {
            throw rejection("replay viewer URL must contain {id}");
        }
        validateViewerUrl(value);
    }

    private static void validateViewerUrl(String value) throws IOException {
        if (value.isEmpty()) {
            return;
        }
        try {
            // {id} is replaced with a plain token first, because braces are illegal in a URI and
            // would throw URISyntaxException.
            URI uri = new URI(value.replace("{id}", "replay-id"));
            // Requires the https scheme in any case, a non-empty host and no user-info part such
            // as "user@".
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getHost().isEmpty() || uri.getUserInfo() != null) {
                throw rejection("replay viewer URL must be an absolute HTTPS URL");
            }
            // Keep all managed replay links on the viewer's own web origin,
            // on the default HTTPS port.
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            // The host may be the domain itself or any subdomain. The suffix includes the leading
            // dot, so a host that only ends in the same letters does not match. Any explicit port,
            // even 443, makes getPort return a value other than -1 and fails.
            if (!"replay-viewer.example".equals(host)
                    && !host.endsWith(".replay-viewer.example")
                    || uri.getPort() != -1) {
                throw rejection("replay viewer URL must use a ReplayCore HTTPS address");
            }
        } catch (URISyntaxException e) {
            throw rejection("viewer URL must be an absolute HTTPS URL");
        }
    }

    /**
     * Checks one menu on its own: its title, 1 to 6 rows, an optional decorative filler and the
     * items with their slots. Cross-menu action targets are left to validateMenuActions.
     */
    static void validateMenu(Map<String, Object> menu) throws IOException {
        requireFields(menu, MENU_KEYS, setOf("enabled", "title", "rows", "items"), "menu");
        // enabled must be a boolean here, but its value is read only later, by
        // validateMenuActions.
        requireBoolean(menu.get("enabled"), "menu enabled");
        String title = requireText(menu.get("title"), 32, "menu title");
        if (!ItemNames.isSafeText(title)) {
            throw rejection("menu title must be static and fit every supported server version");
        }
        int rows = requireInt(menu.get("rows"), "menu rows");
        if (rows < 1 || rows > 6) {
            throw rejection("menu rows is outside 1 to 6");
        }
        // Each row has nine slots, so 3 rows give slots 0–26 and 6 rows give 0–53.
        int inventorySize = rows * 9;
        if (menu.containsKey("filler")) {
            Map<String, Object> filler = requireObject(menu.get("filler"), "menu filler");
            // The filler goes through full item validation, so it still needs every required item
            // field. It must then have an empty slots list and action type "nothing".
            validateMenuItem(filler, inventorySize);
            if (!requireList(filler.get("slots"), 54, "filler slots").isEmpty()
                    || !"nothing".equals(requireObject(filler.get("action"), "filler action").get("type"))) {
                throw rejection("menu filler must be decorative and have no slots or action");
            }
        }
        List<Object> items = requireList(menu.get("items"), 54, "menu items");
        // Slot use is tracked across all items of this menu, so no two items may share a slot, and
        // one item listing the same slot twice also fails.
        Set<Integer> usedSlots = new HashSet<>();
        Set<String> itemIds = new HashSet<>();
        for (Object rawItem : items) {
            Map<String, Object> item = requireObject(rawItem, "menu item");
            validateMenuItem(item, inventorySize);
            // validateMenuItem has just required id to be text, so the cast holds.
            if (!itemIds.add((String) item.get("id"))) {
                throw rejection("menu contains duplicate item ids");
            }
            // Slots were range-checked in validateMenuItem; here the list must also be non-empty
            // and use no slot already taken.
            List<Object> slots = requireList(item.get("slots"), 54, "menu slots");
            if (slots.isEmpty()) {
                throw rejection("menu item must use at least one slot");
            }
            for (Object rawSlot : slots) {
                if (!usedSlots.add(requireInt(rawSlot, "menu slot"))) {
                    throw rejection("menu items use the same slot twice");
                }
            }
        }
        if (menu.containsKey("pagination")) {
            throw rejection("pagination is not available for managed static menus");
        }
    }

    private static void validateMenuItem(Map<String, Object> item, int inventorySize) throws IOException {
        requireFields(item, MENU_ITEM_KEYS,
                setOf("id", "slots", "material", "name", "lore", "amount", "glow", "action"), "menu item");
        // ID_PATTERN also allows at most 48 characters, so the two limits agree.
        String id = requireText(item.get("id"), 48, "menu item id");
        if (!ID_PATTERN.matcher(id).matches()) {
            throw rejection("menu item id is invalid");
        }
        // Each slot must lie between 0 and inventorySize - 1. An empty list passes here, and the
        // caller decides whether that is allowed.
        for (Object rawSlot : requireList(item.get("slots"), 54, "menu item slots")) {
            validateMenuSlot(rawSlot, inventorySize);
        }
        String material = requireText(item.get("material"), 64, "menu material");
        // Both the pattern and the known-name check must pass.
        if (!MATERIAL_PATTERN.matcher(material).matches() || !ItemNames.isItemName(material)) {
            throw rejection("menu material is not available on every supported server version");
        }
        ManagedConfigSchema.validateSafeText(requireText(item.get("name"), 256, "menu item name"));
        for (Object line : requireList(item.get("lore"), 32, "menu item lore")) {
            ManagedConfigSchema.validateSafeText(requireText(line, 512, "menu lore line"));
        }
        // An amount of 0 or 65 is rejected.
        int amount = requireInt(item.get("amount"), "menu item amount");
        if (amount < 1 || amount > 64) {
            throw rejection("menu item amount is invalid");
        }
        requireBoolean(item.get("glow"), "menu item glow");
        if (item.containsKey("customModelData")) {
            throw rejection("customModelData is not available for managed cross-version menus");
        }
        Map<String, Object> action = requireObject(item.get("action"), "menu item action");
        requireFields(action, MENU_ACTION_KEYS, setOf("type"), "menu item action");
        String type = requireText(action.get("type"), 32, "menu action type");
        // Only nothing, close and menu actions are accepted.
        if (!"nothing".equals(type) && !"close".equals(type) && !"menu".equals(type)) {
            throw rejection("menu action is not allowed");
        }
        // The target is only syntax-checked here. Whether it names an existing, enabled and
        // different menu is checked by validateMenuAction once all menus are known.
        if ("menu".equals(type)) {
            String target = requireText(action.get("target"), 48, "menu action target");
            if (!ID_PATTERN.matcher(target).matches()) {
                throw rejection("menu action target is invalid");
            }
        } else if (action.containsKey("target")
                && !requireText(action.get("target"), 48, "menu action target").isEmpty()) {
            throw rejection("menu action target is only allowed for menu actions");
        }
    }

    /**
     * Disabled menus are skipped entirely, so their actions are never resolved against other
     * menus.
     */
    static void validateMenuActions(String menuId, Map<String, Object> menu, Map<String, Object> menus)
            throws IOException {
        if (!Boolean.TRUE.equals(menu.get("enabled"))) {
            return;
        }
        for (Object rawItem : requireList(menu.get("items"), 54, "menu items")) {
            validateMenuAction(menuId, requireObject(rawItem, "menu item"), menus);
        }
        if (menu.containsKey("filler")) {
            validateMenuAction(menuId, requireObject(menu.get("filler"), "filler"), menus);
        }
    }

    /**
     * A menu action must name a key in menus that is not the menu itself and whose menu is
     * enabled.
     */
    private static void validateMenuAction(String menuId, Map<String, Object> item,
            Map<String, Object> menus) throws IOException {
        Map<String, Object> action = requireObject(item.get("action"), "menu action");
        if ("menu".equals(action.get("type"))) {
            // validateMenuItem already required the target to be text for menu actions, so the
            // cast holds.
            String target = (String) action.get("target");
            if (!menus.containsKey(target) || menuId.equals(target)
                    || !Boolean.TRUE.equals(requireObject(menus.get(target), "target menu").get("enabled"))) {
                throw rejection("menu action target does not resolve safely");
            }
        }
    }

    /**
     * The key sets must match exactly: values {a} with modes {a, b}, or with modes {}, fails.
     */
    private static Map<String, String> parseApplyModes(Object raw, Map<String, Object> values) throws IOException {
        Map<String, Object> modes = requireObject(raw, "applyModes");
        if (!modes.keySet().equals(values.keySet())) {
            throw rejection("applyModes does not match values");
        }
        // The LinkedHashMap keeps the iteration order of the modes object.
        Map<String, String> parsed = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : modes.entrySet()) {
            String mode = requireText(entry.getValue(), 32, "apply mode");
            ManagedConfigSchema.ManagedSetting setting = ManagedConfigSchema.findSetting(entry.getKey());
            // Modes are not chosen freely; each must equal the mode that the schema declares for
            // that setting.
            if (setting == null || !setting.getApplyMode().equals(mode)) {
                throw rejection("apply mode does not match schema");
            }
            parsed.put(entry.getKey(), mode);
        }
        return parsed;
    }

    /**
     * Up to 1024 entries, each keyed by a path of at most 256 characters and holding a type, a
     * UUID id, an optional name and a revision.
     */
    private static void validateSources(Object raw) throws IOException {
        Map<String, Object> sources = requireObject(raw, "sources");
        if (sources.size() > 1024) {
            throw rejection("sources is too large");
        }
        Set<String> fields = setOf("type", "id", "name", "revision");
        Set<String> required = setOf("type", "id", "revision");
        for (Map.Entry<String, Object> entry : sources.entrySet()) {
            if (entry.getKey().length() > 256) {
                throw rejection("source path is too long");
            }
            Map<String, Object> source = requireObject(entry.getValue(), "source");
            requireFields(source, fields, required, "source");
            String type = requireText(source.get("type"), 16, "source type");
            if (!"workspace".equals(type) && !"network".equals(type) && !"category".equals(type)
                    && !"server".equals(type)) {
                throw rejection("source type is invalid");
            }
            requireUuid(source.get("id"), "source id");
            if (source.containsKey("name")) {
                requireText(source.get("name"), 256, "source name");
            }
            // Source revisions must be at least 1.
            if (requireLong(source.get("revision"), "source revision") <= 0) {
                throw rejection("source revision is invalid");
            }
        }
    }

    private static void validateMenuSlot(Object raw, int inventorySize) throws IOException {
        int slot = requireInt(raw, "menu slot");
        if (slot < 0 || slot >= inventorySize) {
            throw rejection("menu slot is outside the inventory");
        }
    }

    /**
     * Returns the same map object, cast, rather than a copy.
     */
    private static Map<String, Object> requireObject(Object raw, String label) throws IOException {
        if (!(raw instanceof Map)) {
            throw rejection(label + " must be an object");
        }
        return (Map<String, Object>) raw;
    }

    /**
     * Returns the same list object; the size limit is inclusive.
     */
    private static List<Object> requireList(Object raw, int maximumSize, String label) throws IOException {
        if (!(raw instanceof List)) {
            throw rejection(label + " must be a list");
        }
        List<Object> list = (List<Object>) raw;
        if (list.size() > maximumSize) {
            throw rejection(label + " is too large");
        }
        return list;
    }

    /**
     * The length counts UTF-16 characters, and the text must also pass validateSafeText.
     */
    private static String requireText(Object raw, int maximumLength, String label) throws IOException {
        if (!(raw instanceof String)) {
            throw rejection(label + " must be text");
        }
        String value = (String) raw;
        if (value.length() > maximumLength) {
            throw rejection(label + " is too long");
        }
        ManagedConfigSchema.validateSafeText(value);
        return value;
    }

    /**
     * Only a type check: no length limit and no validateSafeText.
     */
    private static String requireRawText(Object raw, String label) throws IOException {
        if (!(raw instanceof String)) {
            throw rejection(label + " must be text");
        }
        return (String) raw;
    }

    /**
     * Only a Long instance passes, so Integer or Double values fail.
     */
    private static long requireLong(Object raw, String label) throws IOException {
        if (!(raw instanceof Long)) {
            throw rejection(label + " must be an integer");
        }
        return (Long) raw;
    }

    private static int requireInt(Object raw, String label) throws IOException {
        long value = requireLong(raw, label);
        // The range is checked before narrowing, so 2^31 is rejected instead of wrapping to a
        // negative int.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw rejection(label + " is outside range");
        }
        return (int) value;
    }

    private static boolean requireBoolean(Object raw, String label) throws IOException {
        if (!(raw instanceof Boolean)) {
            throw rejection(label + " must be a boolean");
        }
        return (Boolean) raw;
    }

    private static Instant parseInstant(Object raw, String label) throws IOException {
        // Text over 64 characters or failing validateSafeText is rejected before Instant.parse
        // runs.
        String value = requireText(raw, 64, label);
        try {
            return Instant.parse(value);
        } catch (DateTimeException e) {
            throw rejection(label + " is not RFC 3339 time");
        }
    }

    private static String requireUuid(Object raw, String label) throws IOException {
        String value = raw instanceof String ? (String) raw : null;
        try {
            // Canonical form is checked by round trip: "1-1-1-1-1" parses but prints back as a
            // full 36-character string, so it fails. Uppercase input fails the same way, because
            // toString prints lowercase.
            if (value == null || !UUID.fromString(value).toString().equals(value)) {
                throw new IllegalArgumentException();
            }
            return value;
        } catch (IllegalArgumentException e) {
            throw rejection(label + " is not a canonical UUID");
        }
    }

    private static void requireFields(Map<String, Object> value, Set<String> allowed, Set<String> required,
            String label) throws IOException {
        // Unknown keys are reported before missing ones.
        if (!allowed.containsAll(value.keySet())) {
            throw rejection(label + " contains an unknown field");
        }
        if (!value.keySet().containsAll(required)) {
            throw rejection(label + " is missing a required field");
        }
    }

    /**
     * Compares major, minor and patch in order and returns at the first difference; equal triples
     * give 0, so the installed version may equal the minimum.
     */
    private static int compareVersions(String installed, String minimum) throws IOException {
        int[] current = parseVersion(installed);
        int[] required = parseVersion(minimum);
        for (int index = 0; index < 3; index++) {
            if (current[index] != required[index]) {
                return current[index] < required[index] ? -1 : 1;
            }
        }
        return 0;
    }

    private static int[] parseVersion(String raw) throws IOException {
        if (raw == null) {
            throw rejection("plugin version is missing");
        }
        // Anything after the first "-" or "+" is dropped, so "1.4.2-beta+7" becomes "1.4.2".
        String base = raw.trim().split("[-+]", 2)[0];
        // The limit of -1 keeps trailing empty parts, so "1.4." yields three parts with an empty
        // last one and is rejected below.
        String[] parts = base.split("\\.", -1);
        if (parts.length != 3) {
            throw rejection("plugin version is invalid");
        }
        int[] result = new int[3];
        try {
            for (int index = 0; index < 3; index++) {
                if (parts[index].isEmpty()) {
                    throw new NumberFormatException();
                }
                result[index] = Integer.parseInt(parts[index]);
                if (result[index] < 0) {
                    throw new NumberFormatException();
                }
            }
        } catch (NumberFormatException e) {
            throw rejection("plugin version is invalid");
        }
        return result;
    }

    /**
     * The returned sets cannot be modified.
     */
    private static Set<String> setOf(String... values) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }

    /**
     * Every failure becomes an IOException carrying a shared prefix and the reason.
     */
    private static IOException rejection(String reason) {
        return new IOException("ReplayCore rejected managed configuration: " + reason);
    }
}
