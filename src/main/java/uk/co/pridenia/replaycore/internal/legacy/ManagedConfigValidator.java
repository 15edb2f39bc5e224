/*
 * Checks a managed configuration bundle, sent as a JSON text envelope, before a ManagedConfig is
 * built from it; any failed rule throws an IOException whose message starts with a fixed prefix.
 * The private validate method runs the checks in order: size, JSON shape, schema version, target
 * installation, plugin version, revision, hash format, time window, then the document's values,
 * messages and menus. It then compares the hash and checks the apply modes and sources. Menu
 * checks run in two passes so that links between menus are resolved only after every menu has a
 * valid shape. The small require helpers turn loosely typed parsed JSON into checked Java values.
 */
package uk.co.pridenia.replaycore.internal.legacy;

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

/** Parses and validates managed configuration bundles. */
public final class ManagedConfigValidator {
    private static final int SCHEMA_VERSION = 1;
    /**
     * 448 * 1024 = 458752 bytes, measured on the UTF-8 encoding rather than on the char count.
     */
    private static final int MAX_ENVELOPE_BYTES = 448 * 1024;
    private static final Pattern HASH_PATTERN = Pattern.compile("[a-f0-9]{64}");
    private static final Pattern LOCALE_PATTERN = Pattern.compile("[a-z]{2,3}(?:_[a-z]{2})?");
    private static final Pattern MENU_ID_PATTERN = Pattern.compile("[a-z0-9][a-z0-9_-]{0,47}");
    private static final Pattern MATERIAL_PATTERN = Pattern.compile("[A-Z0-9_]{1,64}");

    /**
     * The envelope may carry only these keys; the second set lists the required ones, so "sources"
     * is the single optional envelope field.
     */
    private static final Set<String> ENVELOPE_KEYS = setOf(
            "schemaVersion", "tenantId", "serverId", "minimumPluginVersion", "managed", "revision", "hash",
            "issuedAt", "expiresAt", "document", "sources", "applyModes");
    private static final Set<String> ENVELOPE_KEYS_WITHOUT_SOURCES = setOf(
            "schemaVersion", "tenantId", "serverId", "minimumPluginVersion", "managed", "revision", "hash",
            "issuedAt", "expiresAt", "document", "applyModes");
    private static final Set<String> DOCUMENT_KEYS = setOf("values", "messages", "menus");
    private static final Set<String> MENU_KEYS = setOf("enabled", "title", "rows", "filler", "items", "pagination");
    private static final Set<String> MENU_ITEM_KEYS = setOf(
            "id", "slots", "material", "name", "lore", "amount", "glow", "customModelData", "action");
    private static final Set<String> ACTION_KEYS = setOf("type", "target");

    /**
     * Validates a bundle for normal use, rejecting it once expiresAt is not after nowMillis.
     */
    public ManagedConfig validate(String envelopeJson,
                                  String expectedTenantId,
                                  String expectedServerId,
                                  String currentPluginVersion,
                                  long nowMillis) throws IOException {
        return validate(envelopeJson, expectedTenantId, expectedServerId, currentPluginVersion, nowMillis, false);
    }

    /** Validates a bundle without rejecting it for having expired. */
    ManagedConfig validateIncludingExpired(String envelopeJson,
                                           String expectedTenantId,
                                           String expectedServerId,
                                           String currentPluginVersion,
                                           long nowMillis) throws IOException {
        // Only the expiry test is skipped; the future-issue test and the 25-hour window still
        // apply.
        return validate(envelopeJson, expectedTenantId, expectedServerId, currentPluginVersion, nowMillis, true);
    }

    private ManagedConfig validate(String envelopeJson,
                                   String expectedTenantId,
                                   String expectedServerId,
                                   String currentPluginVersion,
                                   long nowMillis,
                                   boolean allowExpired) throws IOException {
        // The size is checked before parsing so that an oversized payload is never handed to the
        // parser; a null envelope gets the same rejection.
        if (envelopeJson == null
                || envelopeJson.getBytes(StandardCharsets.UTF_8).length > MAX_ENVELOPE_BYTES) {
            throw reject("envelope is outside the safe size limit");
        }
        Object root = JsonCodec.parse(envelopeJson);
        if (!(root instanceof Map)) {
            throw reject("envelope must be an object");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> envelope = (Map<String, Object>) root;
        // Unknown keys are rejected before missing ones, so an envelope with both faults reports
        // the unknown field.
        requireFields(envelope, ENVELOPE_KEYS, ENVELOPE_KEYS_WITHOUT_SOURCES, "envelope");
        int schemaVersion = readInt(envelope.get("schemaVersion"), "schemaVersion");
        if (schemaVersion != SCHEMA_VERSION) {
            throw reject("schema version is unsupported");
        }
        String tenantId = requireText(envelope.get("tenantId"), 128, "tenantId");
        String serverId = requireUuid(envelope.get("serverId"), "serverId");
        // The expected server id is also put through the canonical UUID check, so a malformed or
        // upper-case expected id makes every bundle fail here.
        if (!tenantId.equals(expectedTenantId) || !serverId.equals(requireUuid(expectedServerId, "expected server"))) {
            throw reject("bundle target does not match this installation");
        }
        String minimumPluginVersion = requireText(
                envelope.get("minimumPluginVersion"), 64, "minimumPluginVersion");
        // For example, current "1.4.2" against minimum "1.5.0" differs at the second part (4 < 5),
        // returns -1 and rejects the bundle.
        if (comparePluginVersions(currentPluginVersion, minimumPluginVersion) < 0) {
            throw reject("a newer ReplayCore plugin version is required");
        }
        boolean managed = requireBoolean(envelope.get("managed"), "managed");
        long revision = requireLong(envelope.get("revision"), "revision");
        // An unmanaged bundle may use revision 0, while a managed one needs at least 1; negative
        // revisions are always rejected.
        if (revision < 0 || (managed && revision == 0)) {
            throw reject("revision is invalid");
        }
        String hash = requireText(envelope.get("hash"), 64, "hash");
        if (!HASH_PATTERN.matcher(hash).matches()) {
            throw reject("hash is invalid");
        }

        Instant issuedAt = parseInstant(envelope.get("issuedAt"), "issuedAt");
        Instant expiresAt = parseInstant(envelope.get("expiresAt"), "expiresAt");
        Instant now = Instant.ofEpochMilli(nowMillis);
        // Up to 300 seconds of clock skew is tolerated: issuedAt may be at most five minutes past
        // now.
        if (issuedAt.isAfter(now.plusSeconds(300))) {
            throw reject("issuedAt is in the future");
        }
        // The window must be positive and no longer than 25 * 60 * 60 = 90000 seconds; an
        // expiresAt equal to issuedAt is rejected.
        if (!expiresAt.isAfter(issuedAt) || expiresAt.isAfter(issuedAt.plusSeconds(25L * 60L * 60L))) {
            throw reject("validity window is invalid");
        }
        // An expiresAt exactly equal to now counts as expired.
        if (!allowExpired && !expiresAt.isAfter(now)) {
            throw reject("bundle has expired");
        }

        Map<String, Object> document = requireObject(envelope.get("document"), "document");
        // Passing the same set as both allowed and required means the document has exactly the
        // keys values, messages and menus.
        requireFields(document, DOCUMENT_KEYS, DOCUMENT_KEYS, "document");
        Map<String, Object> values = requireObject(document.get("values"), "values");
        Map<String, Object> messages = requireObject(document.get("messages"), "messages");
        Map<String, Object> menus = requireObject(document.get("menus"), "menus");
        // Content is checked before the hash, so a bundle with invalid content reports that fault
        // even when its hash would also fail.
        validateValues(values);
        validateMessages(messages);
        validateMenus(menus);
        // The hash covers only the document, re-serialised by JsonCodec, not the envelope text. It
        // must equal the 64 lower-case hex characters given in the envelope.
        String actualHash = RequestSigner.sha256Hex(
                JsonCodec.stringify(document).getBytes(StandardCharsets.UTF_8));
        if (!actualHash.equals(hash)) {
            throw reject("document hash does not match");
        }

        // This runs after validateValues, so every values key already has a schema definition when
        // the apply modes are matched.
        Map<String, String> applyModes = buildApplyModes(envelope.get("applyModes"), values);
        if (envelope.containsKey("sources")) {
            validateSources(envelope.get("sources"));
        }
        // A bundle flagged unmanaged must carry empty values, messages and menus; only a managed
        // bundle may change settings.
        if (!managed && (!values.isEmpty() || !messages.isEmpty() || !menus.isEmpty())) {
            throw reject("unmanaged bundle is not empty");
        }
        // The raw envelope text is kept alongside the parsed fields.
        return new ManagedConfig(schemaVersion, tenantId, serverId, minimumPluginVersion, managed,
                revision, hash, issuedAt, expiresAt, document, applyModes, envelopeJson);
    }

    /**
     * Each key must be a setting known to ManagedConfigSchema, and each value is checked by that
     * setting's own definition. Cross-setting rules then follow: paired keys must appear together
     * and ordered pairs must keep their order.
     */
    private static void validateValues(Map<String, Object> values) throws IOException {
        if (values.size() > 256) {
            throw reject("values contains too many settings");
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            ManagedConfigSchema.SettingDefinition definition =
                    ManagedConfigSchema.findSetting(entry.getKey());
            if (definition == null) {
                throw reject("setting '" + entry.getKey() + "' is not remotely managed");
            }
            // JSON null is refused rather than read as "fall back to the inherited value".
            if (entry.getValue() == null) {
                throw reject("null cannot be used as an inherited setting");
            }
            definition.validate(entry.getValue());
        }
        // Both durations must be present or both absent, so the comparison below can read the
        // maximum whenever the minimum exists.
        requireTogether(values, "clip.min-duration-seconds", "clip.max-duration-seconds");
        requireTogether(values,
                "recording.combat-fidelity.idle-min-importance",
                "recording.combat-fidelity.combat-min-importance");
        // For example, a minimum of 30 with a maximum of 20 is rejected, while equal values pass.
        if (values.containsKey("clip.min-duration-seconds")
                && ((Long) values.get("clip.min-duration-seconds"))
                > ((Long) values.get("clip.max-duration-seconds"))) {
            throw reject("minimum clip duration exceeds maximum clip duration");
        }
        // Unlike the clip durations, equal importances are rejected too: idle 5 with combat 5
        // fails because idle must be strictly lower.
        if (values.containsKey("recording.combat-fidelity.idle-min-importance")
                && ((Long) values.get("recording.combat-fidelity.idle-min-importance"))
                >= ((Long) values.get("recording.combat-fidelity.combat-min-importance"))) {
            throw reject("idle importance must stay below combat importance");
        }
        // The arena bounds are compared per axis only when both ends are present as Long values; a
        // missing end skips that axis.
        for (String axis : new String[] {"x", "y", "z"}) {
            Object min = values.get("arena." + "min." + axis);
            Object max = values.get("arena." + "max." + axis);
            if (min instanceof Long && max instanceof Long && ((Long) min) > ((Long) max)) {
                throw reject("arena minimum exceeds maximum");
            }
        }
        // The replay viewer URL must contain the {id} placeholder, while the deathcam URL goes
        // straight to the host and scheme check without that requirement.
        if (values.containsKey("replays.web-viewer-url")) {
            validateViewerUrl((String) values.get("replays.web-viewer-url"));
        }
        if (values.containsKey("deathcam.web-viewer-url")) {
            checkViewerUrl((String) values.get("deathcam.web-viewer-url"));
        }
    }

    /**
     * Keys are locale codes such as "en" or "en_gb", at most 16 of them, and each maps to an
     * object of message entries.
     */
    private static void validateMessages(Map<String, Object> document) throws IOException {
        if (document.size() > 16) {
            throw reject("messages contains too many locales");
        }
        int entries = 0;
        for (Map.Entry<String, Object> localeEntry : document.entrySet()) {
            if (!LOCALE_PATTERN.matcher(localeEntry.getKey()).matches()) {
                throw reject("message locale is invalid");
            }
            Map<String, Object> locale = requireObject(localeEntry.getValue(), "message locale");
            // The count adds up across locales and is checked after each locale is added, so 512
            // is a limit on the whole catalogue, not on each locale.
            entries += locale.size();
            if (entries > 512) {
                throw reject("messages contains too many entries");
            }
            for (Map.Entry<String, Object> entry : locale.entrySet()) {
                ManagedMessageSchema.MessageSchema schema =
                        ManagedMessageSchema.findSchema(entry.getKey());
                if (schema == null) {
                    throw reject("message key is unsupported");
                }
                // Keys starting with "recorder." and the "plugin.prefix" key may appear only under
                // the en_gb locale.
                if (!"en_gb".equals(localeEntry.getKey())
                        && (entry.getKey().startsWith("recorder.") || "plugin.prefix".equals(entry.getKey()))) {
                    throw reject("message is only available in the en_gb catalogue");
                }
                Map<String, Object> value = requireObject(entry.getValue(), "message value");
                // An empty required set here lets the exactly-one rule below give its own message
                // when both keys or neither key is present.
                requireFields(value, setOf("text", "lines"), Collections.emptySet(), "message value");
                boolean text = value.containsKey("text");
                boolean lines = value.containsKey("lines");
                if (text == lines) {
                    throw reject("message must contain text or lines");
                }
                // A message whose schema type is "text" must use "text"; any other type must use
                // "lines".
                if (text != "text".equals(schema.getType())) {
                    throw reject("message value kind does not match schema");
                }
                if (text) {
                    // Message strings use requireRawText, which skips requireText's length limit
                    // and checkSafeText call, so their content rules come only from the message
                    // schema.
                    schema.validateTexts(
                            java.util.Collections.singletonList(
                                    requireRawText(value.get("text"), "message text")));
                } else {
                    // A lines message needs from 1 to 24 lines.
                    List<Object> rawLines = requireList(value.get("lines"), 24, "message lines");
                    if (rawLines.isEmpty()) {
                        throw reject("message lines must not be empty");
                    }
                    ArrayList<String> checked = new ArrayList<String>(rawLines.size());
                    for (Object line : rawLines) {
                        checked.add(requireRawText(line, "message line"));
                    }
                    schema.validateTexts(checked);
                }
            }
        }
    }

    /**
     * Allows at most 32 menus with ids matching MENU_ID_PATTERN, and runs two passes over them.
     */
    private static void validateMenus(Map<String, Object> document) throws IOException {
        if (document.size() > 32) {
            throw reject("menus contains more than 32 definitions");
        }
        for (Map.Entry<String, Object> entry : document.entrySet()) {
            if (!MENU_ID_PATTERN.matcher(entry.getKey()).matches()) {
                throw reject("menu id is invalid");
            }
            validateMenu(requireObject(entry.getValue(), "menu"));
        }
        // Links are checked only after every menu passed validateMenu, because a link may point to
        // a menu later in the map. Running this pass after the first also means each "menu"
        // action's target is already known to be a String.
        for (Map.Entry<String, Object> entry : document.entrySet()) {
            validateMenuActions(entry.getKey(), requireObject(entry.getValue(), "menu"), document);
        }
    }

    private static void requireTogether(Map<String, Object> values, String left, String right)
            throws IOException {
        // Fails when exactly one of the two keys is present; having both or neither passes.
        if (values.containsKey(left) != values.containsKey(right)) {
            throw reject(left + " and " + right + " must be set together");
        }
    }

    private static void validateViewerUrl(String value) throws IOException {
        // An empty URL is accepted without further checks.
        if (value.isEmpty()) {
            return;
        }
        if (!value.contains("{id}")) {
            throw reject("replay viewer URL must contain {id}");
        }
        checkViewerUrl(value);
    }

    /**
     * Accepts only an absolute https URL with no user info and no explicit port, whose host is the
     * fixed viewer domain or one of its subdomains.
     */
    private static void checkViewerUrl(String value) throws IOException {
        if (value.isEmpty()) {
            return;
        }
        try {
            // The {id} placeholder is replaced before parsing because java.net.URI rejects braces.
            URI uri = new URI(value.replace("{id}", "replay-id"));
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getHost().isEmpty() || uri.getUserInfo() != null) {
                throw reject("replay viewer URL must be an absolute HTTPS URL");
            }
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            // getPort returns -1 only when no port is written, so even an explicit ":443" is
            // rejected.
            if (!("clipviewer.example".equals(host) || host.endsWith(".clipviewer.example"))
                    || uri.getPort() != -1) {
                throw reject("replay viewer URL must use a ReplayCore HTTPS address");
            }
        } catch (URISyntaxException exception) {
            throw reject("viewer URL must be an absolute HTTPS URL");
        }
    }

    /**
     * A menu needs enabled, title, rows and items, and may add filler and pagination. Its
     * inventory size is rows * 9, so 3 rows give 27 slots, numbered 0 to 26.
     */
    static void validateMenu(Map<String, Object> menu) throws IOException {
        requireFields(menu, MENU_KEYS, setOf("enabled", "title", "rows", "items"), "menu");
        requireBoolean(menu.get("enabled"), "menu enabled");
        String title = requireText(menu.get("title"), 32, "menu title");
        if (!IconRules.isSafeLabel(title)) {
            throw reject("menu title must be static and fit every supported server version");
        }
        int rows = readInt(menu.get("rows"), "menu rows");
        if (rows < 1 || rows > 6) {
            throw reject("menu rows is outside 1 to 6");
        }
        int size = rows * 9;
        // The filler passes the normal item checks first and must then have an empty slot list and
        // a "nothing" action. Its id is not added to the item id set.
        if (menu.containsKey("filler")) {
            Map<String, Object> filler = requireObject(menu.get("filler"), "menu filler");
            validateMenuItem(filler, size);
            if (!requireList(filler.get("slots"), 54, "filler slots").isEmpty()
                    || !"nothing".equals(requireObject(filler.get("action"), "filler action").get("type"))) {
                throw reject("menu filler must be decorative and have no slots or action");
            }
        }
        List<Object> items = requireList(menu.get("items"), 54, "menu items");
        // The slot set is shared by all items, so a slot repeated inside one item or across two
        // items is rejected.
        HashSet<Integer> slots = new HashSet<Integer>();
        HashSet<String> ids = new HashSet<String>();
        for (Object rawItem : items) {
            Map<String, Object> item = requireObject(rawItem, "menu item");
            validateMenuItem(item, size);
            if (!ids.add((String) item.get("id"))) {
                throw reject("menu contains duplicate item ids");
            }
            List<Object> itemSlots = requireList(item.get("slots"), 54, "menu slots");
            if (itemSlots.isEmpty()) throw reject("menu item must use at least one slot");
            for (Object slot : itemSlots) {
                if (!slots.add(Integer.valueOf(readInt(slot, "menu slot")))) {
                    throw reject("menu items use the same slot twice");
                }
            }
        }
        // Pagination is accepted by requireFields but always rejected here, after the items have
        // been checked.
        if (menu.containsKey("pagination")) {
            throw reject("pagination is not available for managed static menus");
        }
    }

    /**
     * Checks one item or filler against an inventory of size slots; every listed slot must lie in
     * 0 to size - 1.
     */
    private static void validateMenuItem(Map<String, Object> item, int size) throws IOException {
        // customModelData is in the allowed set but not the required one, so its presence reaches
        // the specific rejection below instead of the generic unknown-field one.
        requireFields(item, MENU_ITEM_KEYS,
                setOf("id", "slots", "material", "name", "lore", "amount", "glow", "action"), "menu item");
        String id = requireText(item.get("id"), 48, "menu item id");
        if (!MENU_ID_PATTERN.matcher(id).matches()) {
            throw reject("menu item id is invalid");
        }
        for (Object slot : requireList(item.get("slots"), 54, "menu item slots")) {
            validateSlot(slot, size);
        }
        String material = requireText(item.get("material"), 64, "menu material");
        // The material must be upper-case letters, digits or underscores and must also pass
        // IconRules.isAllowedIcon.
        if (!MATERIAL_PATTERN.matcher(material).matches() || !IconRules.isAllowedIcon(material)) {
            throw reject("menu material is not available on every supported server version");
        }
        ManagedConfigSchema.checkSafeText(requireText(item.get("name"), 256, "menu item name"));
        for (Object line : requireList(item.get("lore"), 32, "menu item lore")) {
            ManagedConfigSchema.checkSafeText(requireText(line, 512, "menu lore line"));
        }
        // The stack amount must lie from 1 to 64.
        int amount = readInt(item.get("amount"), "menu item amount");
        if (amount < 1 || amount > 64) {
            throw reject("menu item amount is invalid");
        }
        requireBoolean(item.get("glow"), "menu item glow");
        if (item.containsKey("customModelData")) {
            throw reject("customModelData is not available for managed cross-version menus");
        }
        Map<String, Object> action = requireObject(item.get("action"), "menu item action");
        requireFields(action, ACTION_KEYS, setOf("type"), "menu item action");
        String type = requireText(action.get("type"), 32, "menu action type");
        if (!"nothing".equals(type) && !"close".equals(type) && !"menu".equals(type)) {
            throw reject("menu action is not allowed");
        }
        // A "menu" action needs a target in menu id form; whether that menu exists is checked
        // later by validateMenuActions.
        if ("menu".equals(type)) {
            String target = requireText(action.get("target"), 48, "menu action target");
            if (!MENU_ID_PATTERN.matcher(target).matches()) {
                throw reject("menu action target is invalid");
            }
        } else if (action.containsKey("target")
                && !requireText(action.get("target"), 48, "menu action target").isEmpty()) {
            throw reject("menu action target is only allowed for menu actions");
        }
    }

    /** In an enabled menu, every menu action must point to another enabled menu. */
    static void validateMenuActions(String menuId, Map<String, Object> menu,
                                    Map<String, Object> menus) throws IOException {
        // A disabled menu's links are not followed, so it may point to menus that are missing or
        // disabled.
        if (!Boolean.TRUE.equals(menu.get("enabled"))) {
            return;
        }
        for (Object itemObject : requireList(menu.get("items"), 54, "menu items")) {
            validateMenuAction(menuId, requireObject(itemObject, "menu item"), menus);
        }
        if (menu.containsKey("filler")) {
            validateMenuAction(menuId, requireObject(menu.get("filler"), "filler"), menus);
        }
    }

    /**
     * A "menu" action must name an existing menu other than menuId, and that menu's enabled flag
     * must be Boolean.TRUE. Other action types pass unchecked.
     */
    private static void validateMenuAction(String menuId, Map<String, Object> item,
                                           Map<String, Object> menus) throws IOException {
        Map<String, Object> action = requireObject(item.get("action"), "menu action");
        if ("menu".equals(action.get("type"))) {
            String target = (String) action.get("target");
            if (!menus.containsKey(target) || menuId.equals(target)
                    || !Boolean.TRUE.equals(requireObject(menus.get(target), "target menu").get("enabled"))) {
                throw reject("menu action target does not resolve safely");
            }
        }
    }

    /**
     * The apply modes must have exactly the keys of values, so empty values need an empty
     * applyModes object. Each mode must equal the schema's mode for its setting, and the map keeps
     * the envelope's order.
     */
    private static Map<String, String> buildApplyModes(
            Object raw, Map<String, Object> values) throws IOException {
        Map<String, Object> modes = requireObject(raw, "applyModes");
        if (!modes.keySet().equals(values.keySet())) {
            throw reject("applyModes does not match values");
        }
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Object> entry : modes.entrySet()) {
            String mode = requireText(entry.getValue(), 32, "apply mode");
            ManagedConfigSchema.SettingDefinition definition =
                    ManagedConfigSchema.findSetting(entry.getKey());
            if (definition == null || !definition.getApplyMode().equals(mode)) {
                throw reject("apply mode does not match schema");
            }
            result.put(entry.getKey(), mode);
        }
        return result;
    }

    /**
     * Sources is an optional map of at most 1024 entries with keys of at most 256 chars. Each
     * value has a type from four fixed words, a canonical UUID id, an optional name and a revision
     * of at least 1.
     */
    private static void validateSources(Object raw) throws IOException {
        Map<String, Object> sources = requireObject(raw, "sources");
        if (sources.size() > 1024) {
            throw reject("sources is too large");
        }
        Set<String> allowed = setOf("type", "id", "name", "revision");
        Set<String> required = setOf("type", "id", "revision");
        for (Map.Entry<String, Object> entry : sources.entrySet()) {
            if (entry.getKey().length() > 256) throw reject("source path is too long");
            Map<String, Object> source = requireObject(entry.getValue(), "source");
            requireFields(source, allowed, required, "source");
            String type = requireText(source.get("type"), 16, "source type");
            if (!"workspace".equals(type) && !"network".equals(type)
                    && !"category".equals(type) && !"server".equals(type)) {
                throw reject("source type is invalid");
            }
            requireUuid(source.get("id"), "source id");
            if (source.containsKey("name")) {
                requireText(source.get("name"), 256, "source name");
            }
            if (requireLong(source.get("revision"), "source revision") <= 0) {
                throw reject("source revision is invalid");
            }
        }
    }

    private static void validateSlot(Object raw, int size) throws IOException {
        int slot = readInt(raw, "menu slot");
        if (slot < 0 || slot >= size) {
            throw reject("menu slot is outside the inventory");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> requireObject(Object value, String field)
            throws IOException {
        // Any value that is not a Map, null included, is rejected.
        if (!(value instanceof Map)) throw reject(field + " must be an object");
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> requireList(Object value, int limit, String field)
            throws IOException {
        if (!(value instanceof List)) throw reject(field + " must be a list");
        List<Object> list = (List<Object>) value;
        // The limit is inclusive: a list of exactly limit elements is accepted.
        if (list.size() > limit) throw reject(field + " is too large");
        return list;
    }

    private static String requireText(Object value, int limit, String field)
            throws IOException {
        if (!(value instanceof String)) throw reject(field + " must be text");
        String text = (String) value;
        if (text.length() > limit) throw reject(field + " is too long");
        // The text must also pass ManagedConfigSchema.checkSafeText after the length check.
        ManagedConfigSchema.checkSafeText(text);
        return text;
    }

    private static String requireRawText(Object value, String field) throws IOException {
        if (!(value instanceof String)) {
            throw reject(field + " must be text");
        }
        return (String) value;
    }

    private static long requireLong(Object value, String field) throws IOException {
        // Only Long instances count as integers, so a number of any other boxed type is rejected.
        if (!(value instanceof Long)) throw reject(field + " must be an integer");
        return ((Long) value).longValue();
    }

    private static int readInt(Object value, String field) throws IOException {
        long raw = requireLong(value, field);
        // Narrows a Long to int, rejecting values outside the int range instead of letting the
        // cast wrap them.
        if (raw < Integer.MIN_VALUE || raw > Integer.MAX_VALUE) {
            throw reject(field + " is outside range");
        }
        return (int) raw;
    }

    private static boolean requireBoolean(Object value, String field) throws IOException {
        if (!(value instanceof Boolean)) throw reject(field + " must be a boolean");
        return ((Boolean) value).booleanValue();
    }

    private static Instant parseInstant(Object value, String field) throws IOException {
        String text = requireText(value, 64, field);
        try {
            // Instant.parse takes the ISO-8601 instant form, for example "2000-01-01T00:00:00Z".
            return Instant.parse(text);
        } catch (DateTimeException exception) {
            throw reject(field + " is not RFC 3339 time");
        }
    }

    private static String requireUuid(Object value, String field) throws IOException {
        String text = value instanceof String ? (String) value : null;
        try {
            // The round trip through UUID.toString requires the lower-case, hyphenated 36-char
            // form, so upper-case or short-group spellings that fromString accepts still fail
            // here.
            if (text == null || !UUID.fromString(text).toString().equals(text)) {
                throw new IllegalArgumentException();
            }
            return text;
        } catch (IllegalArgumentException exception) {
            throw reject(field + " is not a canonical UUID");
        }
    }

    private static void requireFields(
            Map<String, Object> map, Set<String> allowed, Set<String> required, String field)
            throws IOException {
        // allowed bounds the keys from above and required from below; every key in required must
        // also be in allowed for the map to pass both checks.
        if (!allowed.containsAll(map.keySet())) {
            throw reject(field + " contains an unknown field");
        }
        if (!map.keySet().containsAll(required)) {
            throw reject(field + " is missing a required field");
        }
    }

    /**
     * Compares major, minor and patch in turn and returns -1, 0 or 1 at the first differing part.
     */
    private static int comparePluginVersions(String current, String minimum)
            throws IOException {
        int[] currentParts = parsePluginVersion(current);
        int[] minimumParts = parsePluginVersion(minimum);
        for (int i = 0; i < 3; i++) {
            if (currentParts[i] != minimumParts[i]) {
                return currentParts[i] < minimumParts[i] ? -1 : 1;
            }
        }
        return 0;
    }

    private static int[] parsePluginVersion(String value) throws IOException {
        if (value == null) {
            throw reject("plugin version is missing");
        }
        // Any suffix after the first '-' or '+' is dropped, so "1.4.2-beta" reads as 1, 4, 2. The
        // -1 limit keeps empty trailing fields, so "1.4." fails instead of reading as "1.4".
        String[] fields = value.trim().split("[-+]", 2)[0].split("\\.", -1);
        if (fields.length != 3) {
            throw reject("plugin version is invalid");
        }
        int[] result = new int[3];
        try {
            for (int i = 0; i < result.length; i++) {
                if (fields[i].isEmpty()) {
                    throw new NumberFormatException();
                }
                result[i] = Integer.parseInt(fields[i]);
                // Integer.parseInt accepts a leading minus sign, so negative parts are rejected
                // here.
                if (result[i] < 0) {
                    throw new NumberFormatException();
                }
            }
        } catch (NumberFormatException exception) {
            throw reject("plugin version is invalid");
        }
        return result;
    }

    private static Set<String> setOf(String... values) {
        // The sets are unmodifiable, so the shared static key sets cannot be changed by callers.
        return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(values)));
    }

    /**
     * Returns the exception rather than throwing it, so call sites write "throw reject(...)" and
     * the compiler sees that control stops there.
     */
    private static IOException reject(String message) {
        return new IOException("ReplayCore rejected managed configuration: " + message);
    }
}
