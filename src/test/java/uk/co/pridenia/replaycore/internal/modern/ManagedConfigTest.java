/*
 * Tests ManagedConfigParser and ManagedConfigCoordinator. envelope wraps a document with its
 * target tenant, server and plugin version, a revision, a validity window, the SHA-256 hex of the
 * serialized document and each setting's apply mode. The parameterised tests change one thing in a
 * valid envelope and expect parse to throw an IOException whose message contains the given reason.
 * The coordinator tests use Cloud, which serves one envelope with an ETag and records
 * acknowledgements, and Applier, which records candidates; coordinator wires both to a
 * ConfigurationCache and a credential store in the temporary folder with a fixed clock, so a
 * second coordinator on the same folder reads the cached copy.
 */
package uk.co.pridenia.replaycore.internal.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.yaml.snakeyaml.Yaml;

/**
 * Managed configuration: a Dashboard envelope fetched, validated against the bundled schema,
 * applied, cached and acknowledged; malformed ones refused with the parser's reasons.
 */
class ManagedConfigTest {

    /**
     * These constants fill both the envelopes and the parser's expected target, so a mismatch can
     * only come from the edit under test.
     */
    private static final String TENANT = "tenant-a";
    private static final String SERVER = "7f1c2d3e-4a5b-4c6d-8e9f-0a1b2c3d4e5f";
    private static final String PLUGIN = "2.1.0";
    /**
     * The fixed clock: issue and expiry times are offsets from it, and coordinators and the parser
     * read the time from it.
     */
    private static final Instant NOW = Instant.parse("2025-03-01T12:00:00Z");

    /**
     * Shared by the credential store and the cache, so coordinators created one after another in
     * the same test see the same files.
     */
    @TempDir
    Path dataFolder;

    @Test
    void coordinatorAppliesCachesAndAcknowledgesAValidDocumentAndRefusesAMalformedOne() throws Exception {
        Cloud cloud = new Cloud();
        // Revision 1, issued a minute before the clock and expiring an hour after it.
        Map<String, Object> envelope = envelope(completeDocument(), true, 1, NOW.minusSeconds(60), NOW.plusSeconds(3600));
        cloud.serve(envelope);
        Applier applier = new Applier();
        try (ManagedConfigCoordinator coordinator = coordinator(cloud, applier, NOW)) {
            assertTrue(coordinator.refreshNow());
            ConfigSnapshot applied = applier.applied.get(0);
            assertEquals(1L, applied.getRevision());
            // Settings are flat dotted keys, and whole numbers arrive as Long.
            assertEquals(500L, applied.getValues().get("recording.combat-fidelity.combat-min-importance"));
            // 8388608 is 8 × 1024 × 1024; flatten moves this default from the YAML's
            // cloud-advanced section to the cloud. prefix.
            assertEquals(8388608L, applied.getValues().get("cloud.part-bytes"), "cloud-advanced default under its cloud name");
            // Messages nest by locale, then message key, then an object with "text" or "lines".
            assertEquals("Hello", ((Map<?, ?>) ((Map<?, ?>) applied.getMessages().get("en_gb")).get("recorder.prefix")).get("text"));
            assertTrue(applied.getMenus().containsKey("main"));
            // The acknowledgement body must name the revision and report it as applied.
            assertTrue(cloud.acks.get(0).contains("\"revision\":1") && cloud.acks.get(0).contains("\"status\":\"applied\""));

            // A cut-off body under a different ETag: the refresh fails, the applier is not called
            // again, and revision 1 stays current.
            cloud.body = "{\"schemaVersion\":1,";
            cloud.etag = "W/\"2-" + "0".repeat(64) + "\"";
            assertFalse(coordinator.refreshNow());
            assertEquals(1, applier.applied.size());
            assertEquals(1L, coordinator.getCurrentConfiguration().getRevision());
        }
        // A fresh Cloud and Applier over the same folder: the last-known-good copy read back from
        // the cache carries the applied envelope's hash.
        try (ManagedConfigCoordinator restarted = coordinator(new Cloud(), new Applier(), NOW)) {
            assertEquals(envelope.get("hash"), restarted.loadLastKnownGood().getContentHash());
        }
    }

    /**
     * The hash is taken from a valid revision-3 envelope so that one edit can swap it out; the
     * text edits rely on JsonCodec writing pairs without spaces, as in "revision":3, and an edit
     * that matches nothing leaves the envelope valid, which fails the test.
     */
    static Stream<Arguments> badEnvelopes() throws IOException {
        String hash = (String) envelope(smallDocument(), true, 3, NOW.minusSeconds(60), NOW.plusSeconds(3600)).get("hash");
        return Stream.of(
                edit(json -> json.substring(0, json.length() - 1), "managed configuration JSON is invalid"),
                edit(json -> "[" + json + "]", "envelope must be an object"),
                edit(json -> json.replaceFirst("\\{", "{\"signature\":\"x\","), "envelope contains an unknown field"),
                edit(json -> json.replace("\"tenantId\":\"tenant-a\"", "\"tenantId\":\"tenant-b\""), "bundle target does not match"),
                edit(json -> json.replace(SERVER, SERVER.toUpperCase()), "serverId is not a canonical UUID"),
                edit(json -> json.replace("\"minimumPluginVersion\":\"2.1.0\"", "\"minimumPluginVersion\":\"2.10.0\""),
                        "a newer ReplayCore plugin version is required"),
                edit(json -> json.replace("\"revision\":3", "\"revision\":0"), "revision is invalid"),
                edit(json -> json.replace(NOW.minusSeconds(60).toString(), NOW.plusSeconds(600).toString()), "issuedAt is in the future"),
                edit(json -> json.replace(NOW.plusSeconds(3600).toString(), NOW.plusSeconds(26 * 3600).toString()), "validity window is invalid"),
                edit(json -> json.replace(NOW.plusSeconds(3600).toString(), NOW.minusSeconds(1).toString()), "bundle has expired"),
                edit(json -> json.replace(hash, "0".repeat(64)), "document hash does not match"),
                edit(json -> json.replace("\"recording.enabled\":\"next-recording\"", "\"recording.enabled\":\"live\""),
                        "apply mode does not match schema"),
                edit(json -> json.replace("\"applyModes\":{\"recording.enabled\":\"next-recording\"}", "\"applyModes\":{}"),
                        "applyModes does not match values"),
                edit(json -> json.replace("\"managed\":true", "\"managed\":false"), "unmanaged bundle is not empty"));
    }

    /**
     * Each case is named after its expected reason.
     */
    @ParameterizedTest(name = "{1}")
    @MethodSource("badEnvelopes")
    void parserRefusesAnEnvelopeThatIsMalformedOrNotForThisInstallation(UnaryOperator<String> edit, String reason)
            throws IOException {
        // The envelope is valid before the edit, so the edit alone causes the refusal.
        String json = JsonCodec.serialize(envelope(smallDocument(), true, 3, NOW.minusSeconds(60), NOW.plusSeconds(3600)));
        assertRefused(edit.apply(json), reason);
    }

    /**
     * Each document is wrapped with its other sections empty, and envelope computes the hash and
     * apply modes from that same document, so only the document's content can be at fault.
     */
    static Stream<Arguments> badDocuments() {
        Map<String, Object> nullValue = new HashMap<>();
        nullValue.put("update-notify", null);
        // A scope with one rule whose action is ban, which must be refused.
        Map<String, Object> fly = obj("check", "fly", "source", "ac", "action", "ban");
        Map<String, Object> scopes = obj("anticheat.scopes", List.of(obj("name", "all", "worlds", "*", "rules", List.of(fly))));
        // Among the value cases: a page size of 51 and a repeated alias are reported as wrong
        // value types, U+202E is a bidirectional override character, idle importance equal to
        // combat importance is refused because it must be strictly lower, and an explicit :443
        // port is refused even though it is the HTTPS default.
        return Stream.of(
                values(obj("recording.secret", true), "setting 'recording.secret' is not remotely managed"),
                values(nullValue, "null cannot be used"),
                values(obj("recording.enabled", "yes"), "'recording.enabled' has the wrong value type"),
                values(obj("replays.page-size", 51L), "'replays.page-size' has the wrong value type"),
                values(obj("recording.capture-mode", "sometimes"), "'recording.capture-mode' has the wrong value type"),
                values(obj("replays.command-aliases", List.of("r", "r")), "'replays.command-aliases' has the wrong value type"),
                values(obj("arena.map-name", "Docks\u202e"), "unsafe control text"),
                values(scopes, "anti-cheat action is invalid"),
                values(obj("clip.min-duration-seconds", 5L), "must be set together"),
                values(obj("clip.min-duration-seconds", 60L, "clip.max-duration-seconds", 30L), "minimum clip duration exceeds maximum"),
                values(obj("recording.combat-fidelity.idle-min-importance", 500L,
                        "recording.combat-fidelity.combat-min-importance", 500L), "idle importance must stay below combat importance"),
                values(obj("arena.min.x", 10L, "arena.max.x", 5L), "arena minimum exceeds maximum"),
                values(obj("replays.web-viewer-url", "http://replay-viewer.example/r/{id}"), "must be an absolute HTTPS URL"),
                values(obj("replays.web-viewer-url", "https://otherreplay-viewer.example/r/{id}"), "must use a ReplayCore HTTPS address"),
                values(obj("deathcam.web-viewer-url", "https://replay-viewer.example:443/d"), "must use a ReplayCore HTTPS address"),
                values(obj("replays.web-viewer-url", "https://replay-viewer.example/r/"), "must contain {id}"),
                messages(obj("EN", obj("recorder.prefix", obj("text", "x"))), "message locale is invalid"),
                messages(obj("en_gb", obj("plugin.nope", obj("text", "x"))), "message key is unsupported"),
                messages(obj("fr_fr", obj("recorder.prefix", obj("text", "x"))), "only available in the en_gb catalogue"),
                messages(obj("en_gb", obj("recorder.prefix", obj("text", "x", "lines", List.of("x")))), "must contain text or lines"),
                messages(obj("en_gb", obj("recorder.prefix", obj("lines", List.of("x")))), "value kind does not match schema"),
                menu(menu(1L, item("a", 0L, "DIAMOND_BLOCK", close())), "menu material is not available"),
                menu(menu(1L, item("a", 0L, "STONE", close()), item("b", 0L, "DIRT", close())), "menu items use the same slot twice"),
                menu(menu(1L, item("a", 9L, "STONE", close())), "menu slot is outside the inventory"),
                menu(menu(7L, item("a", 0L, "STONE", close())), "menu rows is outside 1 to 6"),
                menu(menu(1L, item("a", 0L, "STONE", obj("type", "command", "target", "op"))), "menu action is not allowed"),
                menu(menu(1L, item("a", 0L, "STONE", obj("type", "menu", "target", "main"))), "menu action target does not resolve safely"),
                menu(with(menu(1L, item("a", 0L, "STONE", close())), "title", "{player}"), "menu title must be static"),
                menu(with(menu(1L, item("a", 0L, "STONE", close())), "pagination", obj()), "pagination is not available"),
                menu(with(menu(1L, item("a", 0L, "STONE", close())), "filler", item("f", 1L, "GLASS", obj("type", "nothing"))),
                        "menu filler must be decorative"),
                menu(menu(1L, with(item("a", 0L, "STONE", close()), "customModelData", 7L)), "customModelData is not available"));
    }

    @ParameterizedTest(name = "{1}")
    @MethodSource("badDocuments")
    void parserRefusesSettingsMessagesAndMenusOutsideTheSchema(Map<String, Object> document, String reason) throws IOException {
        // Revision 3 with a valid window, so only the document is under test.
        assertRefused(JsonCodec.serialize(envelope(document, true, 3, NOW.minusSeconds(60), NOW.plusSeconds(3600))), reason);
    }

    @Test
    void coordinatorRefusesAnIncompleteOrOutOfOrderRevision() throws Exception {
        Cloud cloud = new Cloud();
        Applier applier = new Applier();
        try (ManagedConfigCoordinator coordinator = coordinator(cloud, applier, NOW)) {
            // Revision 2 is applied first; the three attempts after it must all be refused while
            // it stays current.
            cloud.serve(envelope(completeDocument(), true, 2, NOW.minusSeconds(60), NOW.plusSeconds(3600)));
            assertTrue(coordinator.refreshNow());

            // Removing a setting leaves applyModes consistent, because envelope derives them from
            // the document's keys; the refusal comes from the missing setting alone.
            Map<String, Object> incomplete = completeDocument();
            ((Map<?, ?>) incomplete.get("values")).remove("auto-update");
            cloud.serve(envelope(incomplete, true, 3, NOW.minusSeconds(60), NOW.plusSeconds(3600)));
            assertFalse(coordinator.refreshNow(), "a managed document must hold every setting of the lane");

            cloud.serve(envelope(completeDocument(), true, 1, NOW.minusSeconds(60), NOW.plusSeconds(3600)));
            assertFalse(coordinator.refreshNow(), "an older revision");

            Map<String, Object> changed = completeDocument();
            ((Map<String, Object>) changed.get("values")).put("auto-update", true);
            // Same revision number but a different hash: a revision is refused if its content
            // changes.
            cloud.serve(envelope(changed, true, 2, NOW.minusSeconds(60), NOW.plusSeconds(3600)));
            assertFalse(coordinator.refreshNow(), "the same revision with other content");

            // Only the first revision reached the applier.
            assertEquals(1, applier.applied.size());
            assertEquals(2L, coordinator.getCurrentConfiguration().getRevision());
        }
    }

    @Test
    void aRejectedApplyIsReportedToTheCloudAndNeverCached() throws Exception {
        Cloud cloud = new Cloud();
        cloud.serve(envelope(completeDocument(), true, 4, NOW.minusSeconds(60), NOW.plusSeconds(3600)));
        Applier applier = new Applier();
        // The rejection code is padded with spaces; the acknowledgement must carry it trimmed, as
        // DISK_FULL.
        applier.answer = ConfigApplyResult.rejected(" DISK_FULL ");
        try (ManagedConfigCoordinator coordinator = coordinator(cloud, applier, NOW)) {
            assertFalse(coordinator.refreshNow());
            // A rejected apply leaves no current configuration, and the restarted coordinator
            // finds no cached copy.
            assertNull(coordinator.getCurrentConfiguration());
            assertTrue(cloud.acks.get(0).contains("\"status\":\"rejected\"") && cloud.acks.get(0).contains("\"errorCode\":\"DISK_FULL\""));
        }
        try (ManagedConfigCoordinator restarted = coordinator(new Cloud(), new Applier(), NOW)) {
            assertNull(restarted.loadLastKnownGood());
        }
    }

    @Test
    void lastKnownGoodCopyOutlivesExpiryButNotAlteration() throws Exception {
        Cloud cloud = new Cloud();
        cloud.serve(envelope(completeDocument(), true, 5, NOW.minusSeconds(60), NOW.plusSeconds(3600)));
        try (ManagedConfigCoordinator coordinator = coordinator(cloud, new Applier(), NOW)) {
            assertTrue(coordinator.refreshNow());
        }
        // A day after the clock used at apply time, so the cached revision 5 is well past its
        // one-hour expiry.
        Instant dayLater = NOW.plus(Duration.ofDays(1));
        Applier startup = new Applier();
        try (ManagedConfigCoordinator restarted = coordinator(new Cloud(), startup, dayLater)) {
            assertEquals(5L, restarted.loadLastKnownGood().getRevision(), "an expired copy still serves an outage");
            // By the time loadLastKnownGood returns, the startup applier has received exactly one
            // snapshot.
            assertEquals(1, startup.applied.size());
        }
        Path cache = dataFolder.resolve(ConfigurationCache.CACHE_FILE);
        // Changes one message text inside the cache file; loading must then fail with
        // CredentialIoException instead of returning the altered copy.
        Files.writeString(cache, Files.readString(cache).replace("\"Hello\"", "\"Hullo\""));
        try (ManagedConfigCoordinator restarted = coordinator(new Cloud(), new Applier(), dayLater)) {
            assertThrows(CredentialIoException.class, restarted::loadLastKnownGood);
        }
    }

    /**
     * The parser gets the JSON, the expected tenant, server and plugin version, and the fixed time
     * in milliseconds; the reason only has to appear somewhere in the message.
     */
    private static void assertRefused(String json, String reason) {
        IOException refusal = assertThrows(IOException.class,
                () -> new ManagedConfigParser().parse(json, TENANT, SERVER, PLUGIN, NOW.toEpochMilli()));
        assertTrue(refusal.getMessage().contains(reason), refusal.getMessage());
    }

    /**
     * The credential store is loaded from the shared folder and also given to the cache, so each
     * coordinator built in one test reads what the previous one wrote; the clock callback always
     * returns the given instant.
     */
    private ManagedConfigCoordinator coordinator(Cloud cloud, Applier applier, Instant now) {
        ReplayUploadConfig settings = new ReplayUploadConfig(URI.create("https://cloud.test"), TENANT, "default",
                "secret".getBytes(StandardCharsets.UTF_8), "server-fp", "paper", "1.21", "standard",
                8 * 1024 * 1024, 3, Duration.ofSeconds(5), 16, 0L);
        ConfigCredentialStore credential = ConfigCredentialStore.loadOrCreate(dataFolder);
        // The capabilities this installation reports to the cloud.
        Map<String, Object> capabilities = obj("lane", "modern", "folia", false, "recorderMessages", true,
                "pluginMessages", true, "menus", true, "cloudAuthorityV1", true);
        // The extra client callback and the status listener both do nothing here.
        return new ManagedConfigCoordinator(new ReplayCloudClient(settings, cloud, millis -> { }, credential),
                new ConfigurationCache(dataFolder, credential), TENANT, SERVER, PLUGIN, "1.21", capabilities,
                applier, status -> { }, now::toEpochMilli);
    }

    /**
     * Every setting of the modern lane, taken from the bundled defaults where they give one, every
     * managed message and one menu: the complete document a managed revision must carry.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> completeDocument() throws IOException {
        // A TreeMap keeps the settings in sorted key order.
        Map<String, Object> values = new TreeMap<>();
        // The bundled defaults give most settings; the puts below add those the defaults leave
        // out.
        try (InputStream in = ManagedConfigTest.class.getResourceAsStream("/managed-config-defaults-modern.yml")) {
            flatten("", (Map<String, Object>) new Yaml().load(in), values);
        }
        values.put("arena.world", "world");
        values.put("arena.capture-strategy", "configured-region");
        values.put("arena.map-name", "Docks");
        for (String axis : new String[] {"x", "y", "z"}) {
            values.put("arena.min." + axis, -64L);
            values.put("arena.max." + axis, 64L);
        }
        values.put("watch.source-server", "lobby");
        values.put("anticheat.scopes", List.of());
        // Managed viewer links must stay on replay-viewer.example; the built-in default names another host.
        values.put("replays.web-viewer-url", "https://eu.replay-viewer.example/en/replays/{id}");
        Map<String, Object> english = new LinkedHashMap<>();
        // Each managed message gets a text or a lines value, whichever its schema type requires.
        for (String key : ManagedMessages.messageKeys()) {
            english.put(key, "text".equals(ManagedMessages.get(key).getType()) ? obj("text", "Hello") : obj("lines", List.of("Hello")));
        }
        // One menu, main, with a single close item in slot 0 of a one-row inventory.
        return obj("values", values, "messages", obj("en_gb", english), "menus", obj("main", menu(1L, item("close", 0L, "BARRIER", close()))));
    }

    @SuppressWarnings("unchecked")
    private static void flatten(String prefix, Map<String, Object> yaml, Map<String, Object> out) {
        for (Map.Entry<String, Object> entry : yaml.entrySet()) {
            String key = prefix + entry.getKey();
            if (entry.getValue() instanceof Map) {
                flatten(key + ".", (Map<String, Object>) entry.getValue(), out);
            } else {
                Object value = entry.getValue() instanceof Integer ? Long.valueOf((Integer) entry.getValue()) : entry.getValue();
                out.put(key.startsWith("cloud-advanced.") ? "cloud." + key.substring("cloud-advanced.".length()) : key, value);
            }
        }
    }

    /**
     * One setting, one message and no menus: small enough for the text edits to find each field
     * exactly once.
     */
    private static Map<String, Object> smallDocument() {
        return obj("values", obj("recording.enabled", false),
                "messages", obj("en_gb", obj("recorder.prefix", obj("text", "[RC]"))), "menus", obj());
    }

    /**
     * The hash is the SHA-256 hex of the document as JsonCodec writes it, so any change to the
     * document after this call makes the hash stale.
     */
    private static Map<String, Object> envelope(Map<String, Object> document, boolean managed, long revision,
            Instant issuedAt, Instant expiresAt) throws IOException {
        // The apply modes use the document's own keys and the schema's mode for each, with "live"
        // for keys the schema does not know, so they stay consistent unless an edit breaks them.
        Map<String, Object> applyModes = new TreeMap<>();
        for (String key : ((Map<String, Object>) document.get("values")).keySet()) {
            ManagedConfigSchema.ManagedSetting setting = ManagedConfigSchema.findSetting(key);
            applyModes.put(key, setting == null ? "live" : setting.getApplyMode());
        }
        return obj("schemaVersion", 1L, "tenantId", TENANT, "serverId", SERVER, "minimumPluginVersion", PLUGIN,
                "managed", managed, "revision", revision,
                "hash", RequestSigner.sha256Hex(JsonCodec.serialize(document).getBytes(StandardCharsets.UTF_8)),
                "issuedAt", issuedAt.toString(), "expiresAt", expiresAt.toString(), "document", document,
                "applyModes", applyModes);
    }

    private static Arguments edit(UnaryOperator<String> edit, String reason) {
        return arguments(edit, reason);
    }

    private static Arguments values(Map<String, Object> values, String reason) {
        return arguments(obj("values", values, "messages", obj(), "menus", obj()), reason);
    }

    private static Arguments messages(Map<String, Object> messages, String reason) {
        return arguments(obj("values", obj(), "messages", messages, "menus", obj()), reason);
    }

    private static Arguments menu(Map<String, Object> menu, String reason) {
        return arguments(obj("values", obj(), "messages", obj(), "menus", obj("main", menu)), reason);
    }

    /**
     * Each item fills one slot; a one-row menu has slots 0 to 8, which is why slot 9 is out of
     * range.
     */
    private static Map<String, Object> menu(long rows, Map<?, ?>... items) {
        return obj("enabled", true, "title", "Replays", "rows", rows, "items", List.of(items));
    }

    private static Map<String, Object> item(String id, long slot, String material, Map<String, Object> action) {
        return obj("id", id, "slots", List.of(slot), "material", material, "name", "Close", "lore", List.of(),
                "amount", 1L, "glow", false, "action", action);
    }

    private static Map<String, Object> close() {
        return obj("type", "close");
    }

    /**
     * Changes the given map in place and returns it, so it can be nested inside a builder call.
     */
    private static Map<String, Object> with(Map<String, Object> map, String key, Object value) {
        map.put(key, value);
        return map;
    }

    /**
     * Key-value pairs are added in order into a LinkedHashMap, so JSON fields keep the order
     * written here; an odd number of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The cloud's configuration endpoints: serves one envelope with its ETag, takes acknowledgements. */
    private static final class Cloud implements ReplayCloudClient.HttpTransport {
        /**
         * An unserved Cloud answers with an empty body and no ETag.
         */
        volatile String body = "";
        volatile String etag;
        final List<String> acks = new CopyOnWriteArrayList<>();

        void serve(Map<String, Object> envelope) throws IOException {
            body = JsonCodec.serialize(envelope);
            // The ETag takes the form W/"<revision>-<hash>".
            etag = "W/\"" + envelope.get("revision") + "-" + envelope.get("hash") + "\"";
        }

        @Override
        public ReplayCloudClient.HttpResponse send(HttpRequest request) {
            // Acknowledgements are recorded and answered with 204; every other path gets the
            // envelope currently served.
            if ("/v1/plugin/config/ack".equals(request.uri.getPath())) {
                acks.add(new String(request.body, StandardCharsets.UTF_8));
                return new ReplayCloudClient.HttpResponse(204, "");
            }
            return new ReplayCloudClient.HttpResponse(200, body, etag);
        }
    }

    /**
     * Records every candidate and returns the answer set on it, applied by default; rollback does
     * nothing.
     */
    private static final class Applier implements ManagedConfigCoordinator.ConfigurationApplier {
        final List<ConfigSnapshot> applied = new ArrayList<>();
        ConfigApplyResult answer = ConfigApplyResult.applied();

        @Override
        public ConfigApplyResult apply(ConfigSnapshot candidate, ConfigSnapshot lastApplied, ConfigSnapshot current,
                boolean startup) {
            applied.add(candidate);
            return answer;
        }

        @Override
        public void rollback(ConfigSnapshot lastApplied, ConfigSnapshot current, ConfigSnapshot rejected, boolean startup) {
        }
    }
}
