package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A normalized anticheat flag event plus its player subject.
 *
 * Sanitisation happens here, once, in the constructor: the {@link #src()} and {@link #chk()}
 * tokens are character-restricted, lowercased and length-bounded, the severity and level are
 * clamped non-negative, and their UTF-8 encodings are computed up front. Nothing a producer sends
 * can introduce a control character or one of {@code ; = \} into these tokens.
 */
public final class AnticheatFlag {

    /** Maximum length of the {@code src}/{@code chk} tokens after sanitisation. */
    public static final int MAX_TOKEN_LENGTH = 64;
    /** Maximum (clamped) severity. */
    public static final int MAX_SEVERITY = 255;

    private final String src;
    private final String chk;
    private final int violationLevel;
    private final int severity;
    private final UUID playerUuid;
    private final String playerName;
    private final int playerEntityId;
    private final byte[] srcUtf8;
    private final byte[] chkUtf8;

    /**
     * @param rawSrc         untrusted producer name (lowercased internally)
     * @param rawChk         untrusted check name (lowercased internally)
     * @param violationLevel cumulative violation level (clamped at {@code >= 0})
     * @param rawSeverity    producer severity (clamped into {@code [0, 255]})
     * @param playerUuid     the flag's subject
     * @param playerName     untrusted display name
     * @param playerEntityId the subject's entity id
     */
    public AnticheatFlag(String rawSrc, String rawChk, int violationLevel, int rawSeverity,
                         UUID playerUuid, String playerName, int playerEntityId) {
        this.src = token(rawSrc, "src");
        this.chk = token(rawChk, "chk");
        // Negative violation levels become 0; severity is clamped into 0..255 just below.
        this.violationLevel = Math.max(0, violationLevel);
        int severity = rawSeverity;
        if (severity < 0) {
            severity = 0;
        }
        this.severity = Math.min(MAX_SEVERITY, severity);
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.playerEntityId = playerEntityId;
        // Computed once per flag. The accessors hand out these same arrays, so callers must not
        // modify them.
        this.srcUtf8 = src.getBytes(StandardCharsets.UTF_8);
        this.chkUtf8 = chk.getBytes(StandardCharsets.UTF_8);
    }

    /** Sanitized producer token (never null, never empty). */
    public String src() {
        return src;
    }

    /** Sanitized check token (never null, never empty). */
    public String chk() {
        return chk;
    }

    /** Cumulative violation level, {@code >= 0}. */
    public int violationLevel() {
        return violationLevel;
    }

    /** Clamped severity in {@code [0, 255]}. */
    public int severity() {
        return severity;
    }

    /** Player subject, possibly {@code null}. */
    public UUID playerUuid() {
        return playerUuid;
    }

    /** Untrusted display name. */
    public String playerName() {
        return playerName;
    }

    /** The subject's entity id. */
    public int playerEntityId() {
        return playerEntityId;
    }

    /** UTF-8 bytes of {@link #src()}. */
    public byte[] srcUtf8() {
        return srcUtf8;
    }

    /** UTF-8 bytes of {@link #chk()}. */
    public byte[] chkUtf8() {
        return chkUtf8;
    }

    /**
     * Normalizes an untrusted token into a safe one: lowercased, truncated to
     * {@link #MAX_TOKEN_LENGTH}, and stripped of control characters plus {@code ;}, {@code =} and
     * {@code \}. Empty or all-stripped input collapses to {@code "unknown"}.
     */
    private static String token(String raw, String field) {
        // Null, blank and all-stripped input all become "unknown", so src and chk are never empty.
        if (raw == null) {
            return "unknown";
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return "unknown";
        }
        StringBuilder builder = new StringBuilder(Math.min(trimmed.length(), MAX_TOKEN_LENGTH));
        // The cap counts kept characters, not input characters, so stripped characters use none of
        // the 64-character budget. For example, "Grim;Pos" becomes "grimpos".
        for (int i = 0; i < trimmed.length() && builder.length() < MAX_TOKEN_LENGTH; i++) {
            char c = trimmed.charAt(i);
            // Drop control characters and the structural characters ; = and \.
            if (c < 0x20 || c == 0x7F || c == ';' || c == '=' || c == '\\') {
                continue;
            }
            // Character.toLowerCase works per character and ignores the default locale.
            builder.append(Character.toLowerCase(c));
        }
        String result = builder.toString();
        return result.isEmpty() ? "unknown" : result;
    }

    @Override
    public String toString() {
        return "AnticheatFlag{" + src + '/' + chk + " vl=" + violationLevel + " sev=" + severity
            + " player=" + playerName + '}';
    }
}
