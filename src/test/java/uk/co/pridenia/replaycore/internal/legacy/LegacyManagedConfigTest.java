/*
 * Drives the legacy lane's managed configuration: each test writes an envelope into the cloud
 * folder's plugin-config.json, and a coordinator built as the runtime builds it fetches,
 * validates, applies, caches and acknowledges it. Before each test a fresh cloud starts and the
 * client registers, which yields the server id every envelope must target. The client and the
 * cache both load the credential in the plugin data folder, so deleting that file changes what the
 * cache can open and which credential the requests carry. envelope hashes a document and fills in
 * the header fields, completeDocument builds a full authoritative document, and obj and its
 * helpers build the JSON-shaped maps. Two tests call ManagedConfigValidator directly on edited
 * JSON and skip the cloud.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import standin.cloud.StandInCloud;
import uk.co.pridenia.replaycore.internal.modern.ConfigCredentialStore;

/**
 * The legacy lane's managed configuration as its recorder runtime builds the coordinator (the
 * cloud client with the server's configuration credential, the credential-sealed cache, the
 * legacy capabilities, an applier), fetching bundles the stand-in cloud serves; then the
 * validator's and coordinator's rules: a bundle for another installation or outside its window,
 * settings, messages and menus outside the schema, an incomplete authoritative bundle, revision
 * order, and the last-known-good copy.
 */
class LegacyManagedConfigTest {

    /**
     * The tenant the client and every envelope name; validate is told to expect it.
     */
    private static final String TENANT = "tenant-legacy";
    /**
     * The running plugin version given to the coordinator and the validator; envelopes require at
     * least "2.4.0".
     */
    private static final String PLUGIN = "2.4.0";

    @TempDir
    Path dir;
    private StandInCloud cloud;
    private Path data;
    private ReplayCoreCloudClient client;
    private String serverId;
    /**
     * The coordinator's warning sink; tests search it for bracketed codes such as RC-CONFIG-LKG.
     */
    private final List<String> warnings = Collections.synchronizedList(new ArrayList<>());

    @BeforeEach
    void registerWithTheCloud() throws Exception {
        cloud = StandInCloud.start(dir.resolve("cloud"));
        data = dir.resolve("plugin");
        // Built before registering, so the registration carries this data folder's credential.
        client = client();
        Files.writeString(cloud.folder().resolve("plugin-config.json"), "{}"); // published: each test publishes its own
        // The server id comes from the cloud's registration answer, and every envelope must name
        // it.
        ReplayCoreCloudClient.ServerRegistration registration = client.register();
        assertTrue(registration.isActive());
        serverId = registration.serverId();
    }

    @AfterEach
    void stopCloud() {
        cloud.close();
    }

    /** The cloud client with this data folder's configuration credential, as the runtime makes it. */
    private ReplayCoreCloudClient client() {
        // loadOrCreate reads the credential file in data or makes a new one, so calling this again
        // after the file is deleted gives a client with a new credential.
        return new ReplayCoreCloudClient(new UploadConfig(cloud.baseUri(), TENANT, "default",
                "managed-config-test-secret".getBytes(StandardCharsets.UTF_8), "fp-legacy-1", "Legacy Server", "spigot",
                "1.8.8", "standard", UploadConfig.DEFAULT_PART_BYTES, 3, Duration.ofSeconds(15), 16, 0L),
                ConfigCredentialStore.loadOrCreate(data));
    }

    /** The applier the runtime hands the coordinator; it takes every revision. */
    private static final class Applier implements ManagedConfigCoordinator.ConfigApplier {
        /**
         * Records each candidate in call order, so tests can read which revisions were applied.
         */
        final List<ManagedConfig> applied = Collections.synchronizedList(new ArrayList<>());

        @Override
        public ApplyResult applyRevision(ManagedConfig candidate, ManagedConfig referenceGood,
                ManagedConfig liveAfterFailedAttempt, boolean startup) {
            // Accepts every candidate; the test that needs a partial apply supplies its own
            // applier.
            applied.add(candidate);
            return ApplyResult.applied();
        }

        @Override
        public void rollbackApply(ManagedConfig referenceGood, ManagedConfig liveAfterFailedAttempt,
                ManagedConfig candidate, boolean startup) {
        }
    }

    /** As the runtime's ensureManagedConfig builds it, with a managed-configuration listener installed. */
    private ManagedConfigCoordinator coordinator(ManagedConfigCoordinator.ConfigApplier applier, long nowMillis) {
        // The capabilities the coordinator reports; "lane" shows up again in the acknowledgement
        // the cloud stores.
        Map<String, Object> capabilities = new LinkedHashMap<>();
        capabilities.put("lane", "legacy");
        capabilities.put("folia", false);
        capabilities.put("recorderMessages", true);
        capabilities.put("pluginMessages", true);
        capabilities.put("menus", true);
        capabilities.put("cloudAuthorityV1", true);
        // The cache is sealed with the same credential store as the client, and the clock always
        // returns nowMillis, so a test can move time forward without waiting.
        return new ManagedConfigCoordinator(client, new ConfigCache(data, ConfigCredentialStore.loadOrCreate(data)), TENANT,
                serverId, PLUGIN, "1.8.8", capabilities, applier, warnings::add, () -> nowMillis);
    }

    private void publish(Map<String, Object> envelope) throws IOException {
        // Replaces the bundle the cloud serves; the next sync fetches whatever was written last.
        Files.writeString(cloud.folder().resolve("plugin-config.json"), JsonCodec.stringify(envelope));
    }

    private Map<String, Object> envelope(Map<String, Object> document, boolean managed, long revision) throws IOException {
        // One apply mode per setting key, taken from the schema; a key the schema lacks gets
        // "live", so an envelope can still be built for a setting the validator must refuse.
        Map<String, Object> applyModes = new TreeMap<>();
        for (String key : valuesOf(document).keySet()) {
            ManagedConfigSchema.SettingDefinition setting = ManagedConfigSchema.findSetting(key);
            applyModes.put(key, setting == null ? "live" : setting.getApplyMode());
        }
        Instant now = Instant.now();
        // The hash covers the document as it serialises now, but the envelope holds the same map,
        // so later changes to it are published with the stale hash. The window runs from 60 s
        // before now to an hour after.
        return obj("schemaVersion", 1L, "tenantId", TENANT, "serverId", serverId, "minimumPluginVersion", "2.4.0",
                "managed", managed, "revision", revision,
                "hash", RequestSigner.sha256Hex(JsonCodec.stringify(document).getBytes(StandardCharsets.UTF_8)),
                "issuedAt", now.minusSeconds(60).toString(), "expiresAt", now.plusSeconds(3600).toString(),
                "document", document, "applyModes", applyModes);
    }

    /**
     * Every setting the legacy lane offers, from its bundled defaults and the few it has none for,
     * and the whole en_gb catalogue: what an authoritative revision must carry.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> completeDocument() throws IOException {
        // A sorted map, so the settings serialise in a fixed key order.
        Map<String, Object> values = new TreeMap<>();
        try (InputStream in = LegacyManagedConfigTest.class.getResourceAsStream("/managed-config-defaults-legacy.yml")) {
            // YAML nesting becomes dotted keys; for example combat-min-importance under
            // recording.combat-fidelity becomes "recording.combat-fidelity.combat-min-importance".
            flatten("", (Map<String, Object>) new Yaml().load(in), values);
        }
        // Settings the bundled defaults do not carry, which an authoritative revision still needs.
        values.put("arena.world", "world");
        values.put("arena.capture-strategy", "configured-region");
        values.put("arena.map-name", "Docks");
        values.put("arena.min.y", 0L);
        values.put("arena.max.y", 128L);
        values.put("watch.source-server", "lobby");
        // Managed viewer links must stay on the replay viewer's own host; the built-in default names another.
        values.put("replays.web-viewer-url", "https://eu.clipviewer.example/en/replays/{id}");
        Map<String, Object> english = new LinkedHashMap<>();
        // Keys whose schema type is "text" get a text object and all other keys get a lines list,
        // so every entry matches its schema kind.
        for (String key : ManagedMessageSchema.messageKeys()) {
            english.put(key, "text".equals(ManagedMessageSchema.findSchema(key).getType())
                    ? obj("text", "Hello") : obj("lines", List.of("Hello")));
        }
        // Menus stay empty; the completeness rule tested below covers settings and the en_gb
        // catalogue.
        return obj("values", values, "messages", obj("en_gb", english), "menus", obj());
    }

    @SuppressWarnings("unchecked")
    private static void flatten(String prefix, Map<String, Object> yaml, Map<String, Object> out) {
        for (Map.Entry<String, Object> entry : yaml.entrySet()) {
            // Nested maps recurse with their key and a dot added to the prefix; leaves are stored
            // under the full dotted path.
            if (entry.getValue() instanceof Map) {
                flatten(prefix + entry.getKey() + ".", (Map<String, Object>) entry.getValue(), out);
            } else {
                // YAML integers load as Integer and are widened to Long to match values the tests
                // compare with, such as 500L.
                out.put(prefix + entry.getKey(), entry.getValue() instanceof Integer
                        ? Long.valueOf((Integer) entry.getValue()) : entry.getValue());
            }
        }
    }

    private static Map<String, Object> emptyDocument() {
        // Nothing in any section; used for unmanaged bundles, which must be empty.
        return obj("values", obj(), "messages", obj(), "menus", obj());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> valuesOf(Map<String, Object> document) {
        return (Map<String, Object>) document.get("values");
    }

    @Test
    void aValidBundleIsAppliedCachedAndAcknowledgedAndAMalformedOneRefused() throws Exception {
        Map<String, Object> document = completeDocument();
        // Revision 1 of a complete managed bundle.
        publish(envelope(document, true, 1));
        Applier applier = new Applier();
        try (ManagedConfigCoordinator coordinator = coordinator(applier, System.currentTimeMillis())) {
            // A new data folder has no cache yet.
            assertNull(coordinator.restoreLastKnownGood(), "nothing cached yet");
            assertTrue(coordinator.syncAtStartup(), warnings.toString());
            ManagedConfig applied = applier.applied.get(0);
            assertEquals(1L, applied.getRevision());
            // This value comes from the bundled defaults through flatten.
            assertEquals(500L, applied.getSettings().get("recording.combat-fidelity.combat-min-importance"));
            assertEquals(ManagedMessageSchema.messageKeys(), ((Map<?, ?>) applied.getMessages().get("en_gb")).keySet());
            // The acknowledgement the cloud stored names the revision, its applied status and the
            // legacy lane.
            String ack = Files.readString(cloud.folder().resolve("config-ack.json"));
            assertTrue(ack.contains("\"revision\":1") && ack.contains("\"status\":\"applied\"")
                    && ack.contains("\"lane\":\"legacy\""), ack);

            // The envelope is hashed first, and since it holds the same document map, the put
            // below changes what publish writes while the hash stays as it was, so revision 2
            // arrives with a mismatched hash.
            Map<String, Object> tampered = envelope(document, true, 2);
            valuesOf(document).put("recording.enabled", false); // changed after it was hashed
            publish(tampered);
            // Refused: nothing new is applied, revision 1 stays live and the warning carries the
            // last-known-good code.
            assertFalse(coordinator.sync());
            assertEquals(1, applier.applied.size());
            assertEquals(1L, coordinator.getAppliedConfig().getRevision());
            assertTrue(warnings.stream().anyMatch(w -> w.contains("[RC-CONFIG-LKG]")), warnings.toString());
        }
        Applier restarted = new Applier();
        // A second coordinator over the same data folder, as after a restart, restores revision 1
        // from the cache and hands it to the applier once.
        try (ManagedConfigCoordinator coordinator = coordinator(restarted, System.currentTimeMillis())) {
            assertEquals(1L, coordinator.restoreLastKnownGood().getRevision(), "the cached copy serves the next start");
            assertEquals(1, restarted.applied.size());
        }
    }

    @Test
    void theValidatorRefusesABundleForAnotherInstallationOrOutsideItsWindow() throws Exception {
        // One instant serves both for building the edits and for validate, so every time check
        // compares against the same now.
        long now = System.currentTimeMillis();
        Map<String, Object> small = obj("values", obj("recording.enabled", false), "messages", obj(), "menus", obj());
        Map<String, Object> base = envelope(small, true, 3);
        // Each edit is a plain string replace on this JSON, so each one relies on the exact
        // serialised form, such as no space after a colon.
        String json = JsonCodec.stringify(base);
        // Kept in insertion order, each edit paired with the text its refusal must contain.
        Map<UnaryOperator<String>, String> edits = new LinkedHashMap<>();
        edits.put(s -> s.replace("\"tenantId\":\"" + TENANT, "\"tenantId\":\"tenant-other"), "bundle target does not match");
        // Upper-casing the server id is refused as not canonical, even though validate is still
        // given the original id.
        edits.put(s -> s.replace(serverId, serverId.toUpperCase()), "serverId is not a canonical UUID");
        // Versions compare by number: "2.10.0" is newer than "2.4.0" even though it sorts first as
        // text.
        edits.put(s -> s.replace("\"minimumPluginVersion\":\"2.4.0\"", "\"minimumPluginVersion\":\"2.10.0\""),
                "a newer ReplayCore plugin version is required");
        edits.put(s -> s.replace("\"schemaVersion\":1", "\"schemaVersion\":2"), "schema version is unsupported");
        edits.put(s -> s.replace("\"revision\":3", "\"revision\":0"), "revision is invalid");
        // 400 s ahead is refused, while the final check accepts 200 s ahead.
        edits.put(s -> s.replace((String) base.get("issuedAt"), Instant.ofEpochMilli(now).plusSeconds(400).toString()),
                "issuedAt is in the future");
        // Expiry 26 hours out makes the window too long.
        edits.put(s -> s.replace((String) base.get("expiresAt"), Instant.ofEpochMilli(now).plusSeconds(26 * 3600).toString()),
                "validity window is invalid");
        edits.put(s -> s.replace((String) base.get("expiresAt"), Instant.ofEpochMilli(now).minusSeconds(1).toString()),
                "bundle has expired");
        edits.put(s -> s.replace((String) base.get("hash"), "0".repeat(64)), "document hash does not match");
        // The first brace is the envelope's own, so the extra field lands at its top level.
        edits.put(s -> s.replaceFirst("\\{", "{\"signature\":\"x\","), "envelope contains an unknown field");
        // The schema gives recording.enabled the mode "next-recording", so switching it to "live"
        // must be refused.
        edits.put(s -> s.replace("\"recording.enabled\":\"next-recording\"", "\"recording.enabled\":\"live\""),
                "apply mode does not match schema");
        // An unmanaged bundle that still holds a value is refused.
        edits.put(s -> s.replace("\"managed\":true", "\"managed\":false"), "unmanaged bundle is not empty");
        ManagedConfigValidator validator = new ManagedConfigValidator();
        for (Map.Entry<UnaryOperator<String>, String> edit : edits.entrySet()) {
            IOException refusal = assertThrows(IOException.class,
                    () -> validator.validate(edit.getKey().apply(json), TENANT, serverId, PLUGIN, now), edit.getValue());
            assertTrue(refusal.getMessage().contains(edit.getValue()), refusal.getMessage());
        }
        // The running version "2.4.0-beta" counts as meeting the minimum "2.4.0".
        assertEquals(3L, validator.validate(json.replace((String) base.get("issuedAt"),
                Instant.ofEpochMilli(now).plusSeconds(200).toString()), TENANT, serverId, "2.4.0-beta", now).getRevision(),
                "a pre-release of the minimum version and a clock up to 300 s behind are accepted");
    }

    @Test
    void theValidatorRefusesSettingsMessagesAndMenusOutsideTheSchema() throws Exception {
        // A setting whose value is null.
        Map<String, Object> nullValue = new HashMap<>();
        nullValue.put("update-notify", null);
        Map<String, Object> close = obj("type", "close");
        Map<Map<String, Object>, String> documents = new LinkedHashMap<>();
        documents.put(values(obj("recording.secret", true)), "setting 'recording.secret' is not remotely managed");
        documents.put(values(nullValue), "null cannot be used");
        documents.put(values(obj("recording.enabled", "yes")), "'recording.enabled' has the wrong value type");
        // 51 is reported as a wrong value type, so an out-of-range number falls under that message
        // too.
        documents.put(values(obj("replays.page-size", 51L)), "'replays.page-size' has the wrong value type");
        documents.put(values(obj("recording.capture-mode", "sometimes")), "'recording.capture-mode' has the wrong value type");
        // A list with a repeated alias is refused.
        documents.put(values(obj("replays.command-aliases", List.of("r", "r"))), "'replays.command-aliases' has the wrong value type");
        // U+202E, the right-to-left override, counts as unsafe control text.
        documents.put(values(obj("arena.map-name", "Docks\u202e")), "unsafe control text");
        // A minimum clip duration alone is refused; the two durations must come together, and then
        // the minimum may not exceed the maximum.
        documents.put(values(obj("clip.min-duration-seconds", 5L)), "must be set together");
        documents.put(values(obj("clip.min-duration-seconds", 60L, "clip.max-duration-seconds", 30L)),
                "minimum clip duration exceeds maximum");
        // Equal importances are refused, so idle must be strictly below combat.
        documents.put(values(obj("recording.combat-fidelity.idle-min-importance", 500L,
                "recording.combat-fidelity.combat-min-importance", 500L)), "idle importance must stay below combat importance");
        documents.put(values(obj("arena.min.x", 10L, "arena.max.x", 5L)), "arena minimum exceeds maximum");
        documents.put(values(obj("replays.web-viewer-url", "http://clipviewer.example/r/{id}")), "must be an absolute HTTPS URL");
        documents.put(values(obj("replays.web-viewer-url", "https://otherclipviewer.example/r/{id}")),
                "must use a ReplayCore HTTPS address");
        // Naming port 443 outright is refused as well.
        documents.put(values(obj("deathcam.web-viewer-url", "https://clipviewer.example:443/d")),
                "must use a ReplayCore HTTPS address");
        documents.put(values(obj("replays.web-viewer-url", "https://clipviewer.example/r/")), "must contain {id}");
        // "EN" fails the locale check; en_gb and fr_fr pass it and fail later for other reasons.
        documents.put(messages(obj("EN", obj("recorder.prefix", obj("text", "x")))), "message locale is invalid");
        documents.put(messages(obj("en_gb", obj("plugin.nope", obj("text", "x")))), "message key is unsupported");
        documents.put(messages(obj("fr_fr", obj("recorder.prefix", obj("text", "x")))), "only available in the en_gb catalogue");
        documents.put(messages(obj("en_gb", obj("recorder.prefix", obj("text", "x", "lines", List.of("x"))))),
                "must contain text or lines");
        documents.put(messages(obj("en_gb", obj("recorder.prefix", obj("lines", List.of("x"))))), "value kind does not match schema");
        // DIAMOND_BLOCK is refused, while STONE and DIRT are accepted below.
        documents.put(menus(menu(1L, item("a", 0L, "DIAMOND_BLOCK", close))), "menu material is not available");
        documents.put(menus(menu(1L, item("a", 0L, "STONE", close), item("b", 0L, "DIRT", close))), "same slot twice");
        // One row gives slots 0 to 8, so slot 9 is outside.
        documents.put(menus(menu(1L, item("a", 9L, "STONE", close))), "menu slot is outside the inventory");
        documents.put(menus(menu(7L, item("a", 0L, "STONE", close))), "menu rows is outside 1 to 6");
        // A command action is refused, and so is a menu action that targets "main".
        documents.put(menus(menu(1L, item("a", 0L, "STONE", obj("type", "command", "target", "op")))), "menu action is not allowed");
        documents.put(menus(menu(1L, item("a", 0L, "STONE", obj("type", "menu", "target", "main")))),
                "menu action target does not resolve safely");
        Map<String, Object> placeholderTitle = menu(1L, item("a", 0L, "STONE", close));
        placeholderTitle.put("title", "{player}");
        documents.put(menus(placeholderTitle), "menu title must be static");
        Map<String, Object> modelData = item("a", 0L, "STONE", close);
        modelData.put("customModelData", 7L);
        documents.put(menus(menu(1L, modelData)), "customModelData is not available");
        ManagedConfigValidator validator = new ManagedConfigValidator();
        long now = System.currentTimeMillis();
        for (Map.Entry<Map<String, Object>, String> document : documents.entrySet()) {
            // Each document gets a fresh revision-3 envelope with its own correct hash and apply
            // modes, so only the document content is at fault.
            String json = JsonCodec.stringify(envelope(document.getKey(), true, 3));
            IOException refusal = assertThrows(IOException.class,
                    () -> validator.validate(json, TENANT, serverId, PLUGIN, now), document.getValue());
            assertTrue(refusal.getMessage().contains(document.getValue()), refusal.getMessage());
        }
    }

    @Test
    void anAuthoritativeBundleMustCarryExactlyTheLegacySettingsAndTheWholeCatalogue() throws Exception {
        Applier applier = new Applier();
        try (ManagedConfigCoordinator coordinator = coordinator(applier, System.currentTimeMillis())) {
            Map<String, Object> oneSetting = obj("values", obj("recording.enabled", false), "messages", obj(), "menus", obj());
            Map<String, Object> missingSetting = completeDocument();
            // Drops one default setting.
            valuesOf(missingSetting).remove("auto-update");
            Map<String, Object> modernSetting = completeDocument();
            // Adds a setting the legacy lane does not offer.
            valuesOf(modernSetting).put("anticheat.enabled", false);
            Map<String, Object> missingMessage = completeDocument();
            Map<?, ?> english = (Map<?, ?>) ((Map<?, ?>) missingMessage.get("messages")).get("en_gb");
            // Drops the first en_gb message.
            english.remove(english.keySet().iterator().next());
            long revision = 1;
            // Revisions 1 to 4 in turn, so no refusal is for an old revision; afterwards revision
            // is 5.
            for (Map<String, Object> incomplete : List.of(oneSetting, missingSetting, modernSetting, missingMessage)) {
                publish(envelope(incomplete, true, revision++));
                assertFalse(coordinator.sync());
            }
            assertTrue(applier.applied.isEmpty());
            // A refused bundle is neither acknowledged nor cached.
            assertFalse(Files.exists(cloud.folder().resolve("config-ack.json")), "nothing to acknowledge");
            assertFalse(Files.exists(data.resolve(ConfigCache.CACHE_FILE)), "nothing cached");

            // Revision 5, unmanaged and empty, needs no complete catalogue and is applied.
            publish(envelope(emptyDocument(), false, revision));
            assertTrue(coordinator.sync(), "an unmanaged bundle carries nothing and needs nothing: " + warnings);
            assertEquals(1, applier.applied.size());
        }
    }

    @Test
    void revisionsOnlyMoveForwardAndARevisionNumberNamesOneContent() throws Exception {
        Applier applier = new Applier();
        try (ManagedConfigCoordinator coordinator = coordinator(applier, System.currentTimeMillis())) {
            Map<String, Object> document = completeDocument();
            // Kept so the identical envelope can be published again below.
            Map<String, Object> second = envelope(document, true, 2);
            publish(second);
            assertTrue(coordinator.sync());

            publish(envelope(document, true, 1));
            assertFalse(coordinator.sync(), "an older revision");
            Map<String, Object> changed = completeDocument();
            valuesOf(changed).put("auto-update", true);
            // Revision 2 again, but with a different auto-update value.
            publish(envelope(changed, true, 2));
            assertFalse(coordinator.sync(), "the same revision with other content");
            publish(second);
            assertTrue(coordinator.sync(), "the same revision again is answered not-modified");
            publish(envelope(changed, true, 3));
            assertTrue(coordinator.sync());

            // The repeat of revision 2 never reached the applier.
            assertEquals(List.of(2L, 3L), applier.applied.stream().map(ManagedConfig::getRevision).collect(Collectors.toList()));
            // A config fetch sent a weak ETag beginning with the applied revision, 2.
            assertTrue(cloud.requests().stream().anyMatch(r -> "/v1/plugin/config".equals(r.path)
                    && r.header("If-None-Match") != null && r.header("If-None-Match").startsWith("W/\"2-")));
        }
    }

    @Test
    void theLastKnownGoodCopyOutlivesExpiryButNotACredentialReset() throws Exception {
        // Unmanaged revision 4, which expires an hour after issue.
        publish(envelope(emptyDocument(), false, 4));
        try (ManagedConfigCoordinator coordinator = coordinator(new Applier(), System.currentTimeMillis())) {
            assertTrue(coordinator.syncAtStartup(), warnings.toString());
        }
        // Two days on is well past expiresAt; the coordinator reads this fixed clock, so no
        // waiting is needed.
        long twoDaysLater = System.currentTimeMillis() + Duration.ofDays(2).toMillis();
        try (ManagedConfigCoordinator coordinator = coordinator(new Applier(), twoDaysLater)) {
            assertEquals(4L, coordinator.restoreLastKnownGood().getRevision(), "an expired copy still serves an outage");
        }
        // The next coordinator creates a new credential, and the cache sealed under the old one
        // can no longer be opened.
        Files.delete(data.resolve(ConfigCredentialStore.CREDENTIAL_FILE_NAME));
        try (ManagedConfigCoordinator coordinator = coordinator(new Applier(), twoDaysLater)) {
            assertThrows(ConfigCredentialException.class, coordinator::restoreLastKnownGood, "sealed under another credential");
        }
    }

    @Test
    void aCachedCopyOnlyPartlyAppliedAtStartupIsRolledBack() throws Exception {
        // First caches revision 4 through a normal startup.
        publish(envelope(emptyDocument(), false, 4));
        try (ManagedConfigCoordinator coordinator = coordinator(new Applier(), System.currentTimeMillis())) {
            assertTrue(coordinator.syncAtStartup(), warnings.toString());
        }
        List<ManagedConfig> rolledBack = new ArrayList<>();
        ManagedConfigCoordinator.ConfigApplier partial = new ManagedConfigCoordinator.ConfigApplier() {
            @Override
            public ApplyResult applyRevision(ManagedConfig candidate, ManagedConfig referenceGood,
                    ManagedConfig liveAfterFailedAttempt, boolean startup) {
                // Every apply reports that recording.enabled needs a restart, so the restored copy
                // is only partly applied.
                return ApplyResult.restartRequired(List.of("recording.enabled"));
            }

            @Override
            public void rollbackApply(ManagedConfig referenceGood, ManagedConfig liveAfterFailedAttempt,
                    ManagedConfig candidate, boolean startup) {
                rolledBack.add(candidate);
            }
        };
        try (ManagedConfigCoordinator coordinator = coordinator(partial, System.currentTimeMillis())) {
            // The partial restore throws, and the applier is told to roll back candidate revision
            // 4.
            assertThrows(IOException.class, coordinator::restoreLastKnownGood);
            assertEquals(List.of(4L), rolledBack.stream().map(ManagedConfig::getRevision).collect(Collectors.toList()));
        }
    }

    @Test
    void aCredentialTheCloudNoLongerKnowsStopsTheCoordinatorForGood() throws Exception {
        publish(envelope(emptyDocument(), false, 1));
        // Deleted after registration, so the rebuilt client carries a new credential that
        // registration never used.
        Files.delete(data.resolve(ConfigCredentialStore.CREDENTIAL_FILE_NAME));
        client = client();
        Applier applier = new Applier();
        List<ManagedConfigCoordinator.CoordinatorFailure> failures = new ArrayList<>();
        try (ManagedConfigCoordinator coordinator = coordinator(applier, System.currentTimeMillis())) {
            coordinator.setFailureListener(failures::add);
            // The startup sync fails, with an identity failure sent to the listener and an
            // RC-CONFIG-AUTH warning.
            assertFalse(coordinator.syncAtStartup());
            assertEquals(ManagedConfigCoordinator.CoordinatorFailureKind.IDENTITY_UNAVAILABLE, failures.get(0).getKind());
            assertTrue(warnings.stream().anyMatch(w -> w.contains("[RC-CONFIG-AUTH]")), warnings.toString());
            // After that failure, syncing and starting polling are both refused and nothing is
            // applied.
            assertFalse(coordinator.sync(), "stays stopped");
            assertThrows(IllegalStateException.class, () -> coordinator.startPolling(Duration.ofSeconds(60)));
            assertTrue(applier.applied.isEmpty());
        }
    }

    /**
     * A document whose only non-empty section is values; messages and menus below do the same for
     * their sections.
     */
    private static Map<String, Object> values(Map<String, Object> values) {
        return obj("values", values, "messages", obj(), "menus", obj());
    }

    private static Map<String, Object> messages(Map<String, Object> messages) {
        return obj("values", obj(), "messages", messages, "menus", obj());
    }

    private static Map<String, Object> menus(Map<String, Object> menu) {
        return obj("values", obj(), "messages", obj(), "menus", obj("main", menu));
    }

    /**
     * The title is static and fixed; rows and items vary with the case under test.
     */
    private static Map<String, Object> menu(long rows, Map<?, ?>... items) {
        return obj("enabled", true, "title", "Replays", "rows", rows, "items", List.of(items));
    }

    /**
     * One slot per item, with name, lore, amount and glow fixed, so only the arguments vary.
     */
    private static Map<String, Object> item(String id, long slot, String material, Map<String, Object> action) {
        return obj("id", id, "slots", List.of(slot), "material", material, "name", "Close", "lore", List.of(),
                "amount", 1L, "glow", false, "action", action);
    }

    /**
     * Builds an ordered map from alternating keys and values; keys must be Strings, and an odd
     * count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
