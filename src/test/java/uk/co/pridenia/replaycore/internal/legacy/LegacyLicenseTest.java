/*
 * Runs the legacy licence check the way the recorder runtime wires it, and checks that every
 * outcome is a refusal. keyText builds key strings, connect parses the key, validates the server
 * id and builds a cloud client only when both pass, and decide hands all of it to
 * LicenseVerifier.evaluate with a probe, a grace store and a timeout. Each test starts its own
 * cloud under the temporary folder and closes it afterwards, so recorded requests never carry over
 * between tests.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.StandInCloud;
import uk.co.pridenia.replaycore.internal.modern.ConfigCredentialStore;
import uk.co.pridenia.replaycore.internal.modern.LicenseGraceStore;

/**
 * The legacy lane's licence check as its recorder runtime's cloud connection wires it (the
 * configured key parsed by {@link LicenseKey}, the server id checked, a signed auth probe through
 * {@link ReplayCoreCloudClient}, the grace store in the data folder), against the stand-in cloud,
 * which refuses every probe. Every path here ends refused; nothing makes the check answer yes.
 */
class LegacyLicenseTest {

    /**
     * The tenant every generated key carries; the signed probe's Authorization header must begin
     * with it.
     */
    private static final String TENANT = "3f2a6c1e-8b4d-4e9a-a1c2-5d6e7f809a1b";
    /**
     * A server id that isValidServerId accepts, since the first test reaches the cloud with it.
     */
    private static final String SERVER_ID = "legacy-srv-1";

    @TempDir
    Path data;
    /**
     * Recreated for each test; its request log is what routes and the no-call assertions read.
     */
    private StandInCloud cloud;

    @BeforeEach
    void startCloud() throws Exception {
        cloud = StandInCloud.start(data.resolve("cloud"));
    }

    @AfterEach
    void stopCloud() {
        cloud.close();
    }

    /**
     * A key text of the shape {@link LicenseKey#parse} reads, its checksum over "tenant\nsecret\nkey
     * id", for a tenant no cloud has issued; {@code replace} may replace a field of the envelope.
     */
    private static String keyText(Map<String, String> replace) throws Exception {
        // Caller replacements overwrite t, s or k before the checksum is worked out, so the
        // checksum still matches and parse fails on the field itself (RC-KEY-003).
        Map<String, String> fields = new HashMap<>();
        byte[] raw = new byte[LicenseKey.KEY_LENGTH];
        // All bytes 7 and exactly KEY_LENGTH long, so the secret parses as valid.
        Arrays.fill(raw, (byte) 7);
        fields.put("t", TENANT);
        fields.put("s", Base64.getEncoder().encodeToString(raw));
        fields.put("k", "key-1");
        fields.putAll(replace);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((fields.get("t") + "\n" + fields.get("s") + "\n"
                + fields.get("k")).getBytes(StandardCharsets.UTF_8));
        // A caller's "c" wins, which is how a wrong checksum reaches RC-KEY-004; otherwise it is
        // the first 8 hex digits of the SHA-256 of t, s and k joined by newlines.
        fields.putIfAbsent("c", HexFormat.of().formatHex(digest).substring(0, 8));
        // Built by hand with no escaping, so replacement values must not contain quotes or
        // backslashes.
        String json = "{\"t\":\"" + fields.get("t") + "\",\"s\":\"" + fields.get("s") + "\",\"c\":\"" + fields.get("c")
                + "\",\"k\":\"" + fields.get("k") + "\"}";
        return LicenseKey.PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** As the runtime's connectCloud: the key parsed, a client only for a usable key and server id, then the verdict. */
    private LicenseVerifier.Decision connect(String licenceKey, String serverId) {
        // A whitespace-only key counts as not configured, so key stays null.
        boolean keyConfigured = !licenceKey.trim().isEmpty();
        LicenseKey key = keyConfigured ? LicenseKey.parse(licenceKey) : null;
        boolean serverIdValid = LicenseVerifier.isValidServerId(serverId);
        ReplayCoreCloudClient client = null;
        // key is null when no key is configured, so the short-circuit must test keyConfigured
        // before key.isValid().
        if (keyConfigured && key.isValid() && serverIdValid) {
            UploadConfig upload = new UploadConfig(cloud.baseUri(), key.tenantId(), key.keyId(), key.secret(), serverId,
                    "Legacy Server", "spigot", "1.8.8", "standard", UploadConfig.DEFAULT_PART_BYTES, 5,
                    Duration.ofSeconds(15), UploadConfig.MIN_COMPLETE_REQUEST_TIMEOUT, 16, 0L, true, "2.4.0", () -> 0);
            client = new ReplayCoreCloudClient(upload, ConfigCredentialStore.loadOrCreate(data.resolve("plugin")));
        }
        // The lambda needs a variable that is never reassigned; client itself is assigned twice.
        ReplayCoreCloudClient probeClient = client;
        return decide(key, keyConfigured, serverId, Duration.ofSeconds(15), () -> {
            if (probeClient == null) {
                throw new IllegalStateException("cloud client unavailable");
            }
            return probeClient.probeAuth();
        });
    }

    private LicenseVerifier.Decision decide(LicenseKey key, boolean keyConfigured, String serverId, Duration timeout,
            LicenseVerifier.CloudProbe probe) {
        // Strict key checking follows whether a key is configured, the cloud is consulted only for
        // a valid server id, and the tenant name is empty when there is no parsed key.
        return LicenseVerifier.evaluate(LicenseVerifier.Config.builder()
                .setKeyConfigured(keyConfigured)
                .setStrictKeyCheck(keyConfigured)
                .setKey(key)
                .setServerName(serverId)
                .setVerifyWithCloud(LicenseVerifier.isValidServerId(serverId))
                .setTenantName(key == null ? "" : key.tenantId())
                .setPlanName("Legacy Server")
                .setCloudName(cloud.baseUri().toString())
                .build(), probe, new LicenseGraceStore(data.resolve("plugin")), timeout, System::currentTimeMillis);
    }

    /**
     * Beyond the code, a refusal must be reportable, end its message with the code in brackets and
     * leave no grace stamp file behind.
     */
    private void assertRefused(String code, LicenseVerifier.Decision decision) {
        assertFalse(decision.isEnabled(), decision.getMessage());
        assertEquals(code, decision.getCode());
        assertTrue(decision.isReportable());
        assertTrue(decision.getMessage().endsWith("[" + code + "]"), decision.getMessage());
        assertFalse(Files.exists(data.resolve("plugin").resolve(LicenseGraceStore.FILE_NAME)), "no grace stamp");
    }

    /**
     * Each request as "METHOD path", in arrival order.
     */
    private List<String> routes() {
        return cloud.requests().stream().map(r -> r.method + " " + r.path).collect(Collectors.toList());
    }

    @Test
    void aKeyTheCloudAnswers401IsRefusedAfterOneSignedProbe() throws Exception {
        // A well-formed key the cloud never issued costs exactly one GET to the auth probe, and
        // the cloud's refusal is reported as RC-KEY-401.
        assertRefused("RC-KEY-401", connect(keyText(Map.of()), SERVER_ID));
        assertEquals(List.of("GET /v1/plugin/auth-probe"), routes());
        // Only the ends are checked: scheme, tenant and timestamp first, key id last.
        String authorization = cloud.requests().get(0).header("Authorization");
        assertTrue(authorization.startsWith("ReplayCore tenant=" + TENANT + ", ts=") && authorization.endsWith(", kid=key-1"),
                authorization);
    }

    @Test
    void aMissingOrMalformedKeyOrABadServerIdIsRefusedBeforeAnyCall() throws Exception {
        // A blank key gives RC-KEY-000 even with a bad server id, so key checks are reported
        // before the server-id check.
        assertRefused("RC-KEY-000", connect("  ", "bad id!"));
        assertRefused("RC-KEY-001", connect("rck_v2_abc", "bad id!"));
        assertRefused("RC-KEY-004", connect(keyText(Map.of("c", "00000000")), SERVER_ID));
        assertRefused("RC-KEY-005", connect(keyText(Map.of()), "bad id!"));
        // A 257-character id is refused like one with a space and punctuation.
        assertRefused("RC-KEY-005", connect(keyText(Map.of()), "s".repeat(257)));
        assertTrue(cloud.requests().isEmpty());
    }

    @Test
    void keyParsingNamesTheFirstFailingCheck() throws Exception {
        assertEquals("RC-KEY-001", LicenseKey.parse(null).getError());
        // The first seven characters are replaced by an upper-case prefix, which is refused as
        // RC-KEY-001.
        assertEquals("RC-KEY-001", LicenseKey.parse("RCK_V1_" + keyText(Map.of()).substring(7)).getError());
        // '+' is outside the URL-safe Base64 alphabet, so decoding fails.
        assertEquals("RC-KEY-002", LicenseKey.parse(LicenseKey.PREFIX + "not+base64").getError());
        String fields = "\"t\":\"" + TENANT + "\",\"s\":\"x\",\"c\":\"x\",\"k\":\"x\"";
        // Trailing text, an extra field, a repeated "k", missing fields and an empty object all
        // fail as RC-KEY-002, before any field value or checksum is judged.
        for (String json : List.of("{" + fields + "} x", "{" + fields + ",\"x\":\"x\"}", "{" + fields + ",\"k\":\"y\"}",
                "{\"t\":\"" + TENANT + "\"}", "{}")) {
            assertEquals("RC-KEY-002", LicenseKey.parse(LicenseKey.PREFIX
                    + Base64.getUrlEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8))).getError(), json);
        }
        // Each of these has a matching checksum from keyText, so only the value fails: an
        // upper-case tenant, a key id with a space, a 31-byte secret and a secret that is not
        // Base64.
        assertEquals("RC-KEY-003", LicenseKey.parse(keyText(Map.of("t", TENANT.toUpperCase()))).getError());
        assertEquals("RC-KEY-003", LicenseKey.parse(keyText(Map.of("k", "key one"))).getError());
        assertEquals("RC-KEY-003", LicenseKey.parse(keyText(Map.of("s", Base64.getEncoder().encodeToString(new byte[31]))))
                .getError());
        assertEquals("RC-KEY-003", LicenseKey.parse(keyText(Map.of("s", "%%%"))).getError());
        assertEquals("RC-KEY-004", LicenseKey.parse(keyText(Map.of("c", "0badc0de"))).getError());

        // Surrounding whitespace and one matching pair of single quotes are removed before
        // parsing.
        LicenseKey quoted = LicenseKey.parse("  '" + keyText(Map.of()) + "' ");
        assertTrue(quoted.isValid(), "a key pasted with quotes reads the same");
        assertEquals(TENANT, quoted.tenantId());
        assertEquals(LicenseKey.KEY_LENGTH, quoted.secret().length);
        // A double quote and a single quote are not a pair, so both stay and the key fails.
        assertFalse(LicenseKey.parse("\"" + keyText(Map.of()) + "'").isValid(), "unmatched quotes stay");
    }

    @Test
    void anUnansweredProbeIsRefusedWithoutAGraceStamp() throws Exception {
        LicenseKey key = LicenseKey.parse(keyText(Map.of()));
        // A 503 is refused as RC-GRACE, while a 403 is reported as RC-KEY-401.
        assertRefused("RC-GRACE", decide(key, true, SERVER_ID, Duration.ofSeconds(5), () -> 503));
        assertRefused("RC-KEY-401", decide(key, true, SERVER_ID, Duration.ofSeconds(5), () -> 403));
        long start = System.nanoTime();
        // The probe would sleep 30 s, but with a 200 ms timeout evaluate must stop waiting and
        // refuse.
        LicenseVerifier.Decision hung = decide(key, true, SERVER_ID, Duration.ofMillis(200), () -> {
            Thread.sleep(30_000);
            return 200;
        });
        assertRefused("RC-GRACE", hung);
        assertTrue(hung.getMessage().contains("did not respond within 200 ms"), hung.getMessage());
        // Ten seconds lies far above 200 ms and far below the 30 s sleep, so passing shows the
        // wait did not run to the probe's end.
        assertTrue(System.nanoTime() - start < 10_000_000_000L, "the wait is bounded by the timeout");

        // With the cloud closed the real client cannot connect, and that is also refused as
        // RC-GRACE.
        cloud.close();
        assertRefused("RC-GRACE", connect(keyText(Map.of()), SERVER_ID));
    }
}
