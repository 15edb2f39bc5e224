/*
 * Runs LicenseCheck.check the way the runtime wires it: ReplayKey parses the key text, a
 * ReplayCloudClient sends a signed auth probe to a StandInCloud started afresh in a temporary
 * folder for each test, and a LicenseGraceStore keeps its file in the same folder. connect builds
 * the client only when the key text is not blank and parses as valid, then hands decide a probe
 * lambda; decide assembles the LicenseInputs. Some tests call decide with lambdas that return a
 * status or throw, which tries probe outcomes without any HTTP traffic. The assertions cover
 * refusal codes, that no request is sent before the key parses, and that no grace file is ever
 * written.
 */
package uk.co.pridenia.replaycore.internal.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.StandInCloud;

/**
 * The licence check as the recorder runtime's cloud connection wires it (the configured key parsed
 * by {@link ReplayKey}, a signed auth probe through {@link ReplayCloudClient}, the grace stamp in
 * the data folder), against the stand-in cloud, which refuses every probe. Every path here ends
 * refused; nothing makes the check answer yes.
 */
class LicenseTest {

    /**
     * The same id is used as the server fingerprint in the client settings and as the server name
     * in the check inputs.
     */
    private static final String SERVER_ID = "srv-test-1";

    /**
     * The temporary folder holds the cloud's own folder, the credential store and the grace file
     * that the tests look for.
     */
    @TempDir
    Path data;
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
     * A key text of the shape {@link ReplayKey#parse} reads, checksum included, for a key id no
     * cloud has issued; {@code replace} swaps in other field values.
     */
    private static String keyText(Map<String, String> replace) {
        // Each field has a default and can be replaced by key; the checksum is recomputed from the
        // final id, secret and label unless "c" itself is replaced, so a bad label such as "a
        // label" still carries a matching checksum and fails with RC-KEY-003, not RC-KEY-004.
        String id = replace.getOrDefault("t", "3f2a6c1e-8b4d-4e9a-a1c2-5d6e7f809a1b");
        String label = replace.getOrDefault("k", "test-server");
        // The secret is KEY_HASH_LENGTH bytes, written with standard Base64.
        byte[] raw = new byte[ReplayKey.KEY_HASH_LENGTH];
        Arrays.fill(raw, (byte) 7);
        String secret = replace.getOrDefault("s", Base64.getEncoder().encodeToString(raw));
        String checksum = replace.getOrDefault("c", ReplayKey.checksum(id, secret, label));
        String json = "{\"t\":\"" + id + "\",\"s\":\"" + secret + "\",\"c\":\"" + checksum + "\",\"k\":\"" + label + "\"}";
        // The JSON payload goes after PREFIX in URL-safe Base64 without padding.
        return ReplayKey.PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** As the runtime's connectCloud: a direct key, its client when it parses, the probe and grace store. */
    private LicenseCheck.LicenseDecision connect(String licenceKey) {
        // Text made only of whitespace counts as no key, so the key stays null and no client is
        // built.
        boolean direct = !licenceKey.trim().isEmpty();
        ReplayKey key = direct ? ReplayKey.parse(licenceKey) : null;
        ReplayCloudClient client = null;
        // An invalid key leaves the client null, so the probe lambda has nothing to send through.
        if (direct && key.isValid()) {
            ReplayUploadConfig settings = new ReplayUploadConfig(cloud.baseUri(), key.getKeyId(), key.getLabel(),
                    key.getSecret(), SERVER_ID, "Test Server", "paper", "1.20.4", "standard",
                    ReplayUploadConfig.DEFAULT_PART_BYTES, 5, Duration.ofSeconds(5),
                    ReplayUploadConfig.DEFAULT_COMPLETE_REQUEST_TIMEOUT, 16, 0L, true, "2.4.0", () -> -1);
            client = new ReplayCloudClient(settings, ConfigCredentialStore.loadOrCreate(data));
        }
        // An effectively final copy is needed because the lambda cannot capture the reassigned
        // local.
        ReplayCloudClient probeClient = client;
        // If check ever called the probe without a client, it would get an IllegalStateException
        // instead of a status code.
        return decide(key, direct, () -> {
            if (probeClient == null) {
                throw new IllegalStateException("cloud client unavailable");
            }
            return probeClient.probeAuth();
        });
    }

    /**
     * The key-format flag follows hasKey, the tenant name is empty when there is no key, and the
     * check runs with a 5-second limit and the system clock.
     */
    private LicenseCheck.LicenseDecision decide(ReplayKey key, boolean hasKey, LicenseCheck.LicenseProbe probe) {
        return LicenseCheck.check(LicenseCheck.LicenseInputs.builder()
                .withHasLicenceKey(hasKey)
                .withKeyFormatChecked(hasKey)
                .withLicenceKey(key)
                .withServerName(SERVER_ID)
                .withCloudProbe(true)
                .withTenantName(key == null ? "" : key.getKeyId())
                .withPlanName("Test Server")
                .withCloudLabel(cloud.baseUri().toString())
                .build(), probe, new LicenseGraceStore(data), Duration.ofSeconds(5), System::currentTimeMillis);
    }

    /**
     * Every refusal must leave the feature disabled, carry the expected code, ask to notify an
     * admin, and end its message with the code in brackets.
     */
    private static void assertRefused(String code, LicenseCheck.LicenseDecision decision) {
        assertFalse(decision.isEnabled(), decision.getMessage());
        assertEquals(code, decision.getCode());
        assertTrue(decision.getNotifyAdmin());
        assertTrue(decision.getMessage().endsWith("[" + code + "]"), decision.getMessage());
    }

    private List<String> routes() {
        return cloud.requests().stream().map(r -> r.method + " " + r.path).collect(Collectors.toList());
    }

    @Test
    void noKeyIsRefusedBeforeAnyCall() {
        // The text trims to empty, so RC-KEY-000 is returned and no request reaches the cloud.
        assertRefused("RC-KEY-000", connect("   "));
        assertTrue(cloud.requests().isEmpty());
    }

    @Test
    void aMalformedKeyIsRefusedWithItsParseCodeBeforeAnyCall() {
        // A wrong checksum fails parsing with RC-KEY-004, so the refusal comes before any probe.
        assertRefused("RC-KEY-004", connect(keyText(Map.of("c", "00000000"))));
        assertTrue(cloud.requests().isEmpty());
    }

    @Test
    void aKeyTheCloudAnswers401IsRefusedAndLeavesNoGraceStamp() {
        // The probe sent with an unissued key gets a 401, which maps to RC-KEY-401; the header
        // check shows the key id was used as the tenant when signing.
        assertRefused("RC-KEY-401", connect(keyText(Map.of())));
        assertEquals(List.of("GET /v1/plugin/auth-probe"), routes());
        assertTrue(cloud.requests().get(0).header("Authorization").startsWith("ReplayCore tenant=3f2a6c1e-"),
                "the probe is signed with the key");
        assertFalse(Files.exists(data.resolve(LicenseGraceStore.FILE_NAME)));
    }

    @Test
    void anyOtherProbeOutcomeRefusesWithoutAGraceStamp() {
        ReplayKey key = ReplayKey.parse(keyText(Map.of()));
        assertTrue(key.isValid());
        // These probe lambdas return a status straight away: 5xx, 404, a 302 redirect and a thrown
        // IOException all give RC-GRACE, while 403 is refused as RC-KEY-401 like a 401; with no
        // earlier grace stamp, none of them enables the feature.
        for (int status : new int[] {500, 503, 404, 302}) {
            assertRefused("RC-GRACE", decide(key, true, () -> status));
        }
        assertRefused("RC-GRACE", decide(key, true, () -> {
            throw new java.io.IOException("connection refused");
        }));
        assertRefused("RC-KEY-401", decide(key, true, () -> 403));
        // Once the cloud is closed the real probe cannot connect, and the result is RC-GRACE, the
        // same as the IOException lambda above.
        cloud.close();
        assertRefused("RC-GRACE", connect(keyText(Map.of())));
        assertFalse(Files.exists(data.resolve(LicenseGraceStore.FILE_NAME)));
    }

    @Test
    void keyParsingNamesTheFirstFailingCheck() {
        // The secret is KEY_HASH_LENGTH bytes in standard Base64; dropping its first four
        // characters removes three decoded bytes, so the length check fails.
        String secret = Base64.getEncoder().encodeToString(new byte[ReplayKey.KEY_HASH_LENGTH]);
        // The codes follow the order of the checks: 001 for null text or an unknown prefix, 002
        // for a payload that cannot be decoded or lacks fields, 003 for a badly formed field, and
        // 004 for a checksum mismatch.
        assertEquals("RC-KEY-001", ReplayKey.parse(null).getErrorCode());
        assertEquals("RC-KEY-001", ReplayKey.parse("rck_v2_abc").getErrorCode());
        // This text gets past the prefix check but its payload is not Base64url, so it fails with
        // 002 rather than 001.
        assertEquals("RC-KEY-002", ReplayKey.parse("rck_v1_***").getErrorCode());
        // This payload uses the padded URL encoder and holds only the "t" field, so decoding works
        // and the missing fields give 002.
        assertEquals("RC-KEY-002", ReplayKey.parse(ReplayKey.PREFIX + Base64.getUrlEncoder()
                .encodeToString("{\"t\":\"x\"}".getBytes(StandardCharsets.UTF_8))).getErrorCode(), "fields missing");
        assertEquals("RC-KEY-003", ReplayKey.parse(keyText(Map.of("t", "3F2A6C1E-8B4D-4E9A-A1C2-5D6E7F809A1B")))
                .getErrorCode(), "the key id must be a lowercase UUID");
        assertEquals("RC-KEY-003", ReplayKey.parse(keyText(Map.of("k", "a label"))).getErrorCode());
        assertEquals("RC-KEY-003", ReplayKey.parse(keyText(Map.of("s", secret.substring(4)))).getErrorCode(),
                "the secret must be 32 bytes");
        assertEquals("RC-KEY-004", ReplayKey.parse(keyText(Map.of("c", "00000000"))).getErrorCode());
        // Surrounding spaces and one pair of double quotes are stripped before parsing.
        assertTrue(ReplayKey.parse("  \"" + keyText(Map.of()) + "\"  ").isValid(), "quotes and spaces are trimmed");
    }
}
