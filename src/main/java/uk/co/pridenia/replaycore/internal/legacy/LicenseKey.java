/*
 * Parses and holds a license key artifact: the text after the rck_v1_ prefix is URL-safe Base64 of
 * a flat JSON object with string fields t, s, c and k, which the nested Parser turns into
 * KeyParts. parse then checks the tenant against a UUID pattern, the key id, the decoded secret
 * length and a SHA-256-based checksum. It returns either a valid key or an error instance that
 * carries an RC-KEY code and null fields. Instances are immutable; of clones the secret on the way
 * in and every read returns a fresh copy.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.regex.Pattern;

public final class LicenseKey {

  public static final String PREFIX = "rck_v1_";

  /** Decoded secret length in bytes. */
  public static final int KEY_LENGTH = 32;

  public static final String RECORD_FORMAT = "rec-1";

  private static final Pattern TENANT_PATTERN =
      Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");

  /**
   * Letters, digits, underscore and hyphen, 1 to 128 characters; parse also applies it to the
   * tenant, which any string matching TENANT_PATTERN already satisfies.
   */
  private static final Pattern KEY_ID_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{1,128}$");

  private final String tenantId;
  private final String keyId;
  private final byte[] secret;
  /**
   * Null for a valid key; when set, the tenant, key id and secret are all null.
   */
  private final String error;

  private LicenseKey(String tenantId, String keyId, byte[] secret, String error) {
    this.tenantId = tenantId;
    this.keyId = keyId;
    this.secret = secret;
    this.error = error;
  }

  /**
   * Stores the array as given, so callers pass a fresh or cloned array.
   */
  private static LicenseKey build(String tenantId, String keyId, byte[] secret) {
    return new LicenseKey(tenantId, keyId, secret, null);
  }

  /** Build a valid key from raw components without the artifact encoding. */
  public static LicenseKey of(String tenantId, String keyId, byte[] secret) {
    // Clones the secret and turns null into an empty array; no format, length or checksum checks
    // run, so the result is valid even for parts that parse would reject.
    return build(tenantId, keyId, secret == null ? new byte[0] : secret.clone());
  }

  private static LicenseKey error(String code) {
    return new LicenseKey(null, null, null, code);
  }

  public boolean isValid() {
    return error == null;
  }

  public String getError() {
    return error;
  }

  public String getTenant() {
    return tenantId;
  }

  public String getKeyId() {
    return keyId;
  }

  public byte[] getSecret() {
    return secret == null ? null : secret.clone();
  }

  public String tenantId() {
    return tenantId;
  }

  public String keyId() {
    return keyId;
  }

  /** A copy of the secret, as {@link #getSecret()}; null for error instances. */
  public byte[] secret() {
    return getSecret();
  }

  /**
   * The UUID the key identifies its holder by: the tenant id, the only UUID the envelope carries.
   * Null for error instances.
   */
  public String serverUuid() {
    return tenantId;
  }

  /** First 8 hex chars of SHA-256(secret). */
  public String getSecretFingerprint() {
    // Error instances have no secret and yield an empty string instead of a hash.
    if (secret == null) {
      return "";
    }
    return fingerprintOf(secret);
  }

  /** First 8 hex chars of SHA-256(bytes), or of empty for null. */
  public static String fingerprintOf(byte[] bytes) {
    // Eight hex characters cover the first 4 bytes of the digest; null is hashed as an empty
    // array.
    return RequestSigner.toHex(sha256(bytes == null ? new byte[0] : bytes)).substring(0, 8);
  }

  /**
   * Codes by stage: 001 for null input or a missing prefix, 002 for bad Base64 or JSON, 003 for a
   * bad tenant, key id, secret encoding or secret length, 004 for a checksum mismatch.
   */
  public static LicenseKey parse(String artifact) {
    if (artifact == null) {
      return error("RC-KEY-001");
    }
    String value = stripQuotes(artifact);
    if (!value.startsWith(PREFIX)) {
      return error("RC-KEY-001");
    }

    byte[] jsonBytes;
    try {
      // The URL-safe decoder rejects the + and / characters of standard Base64, which leads to
      // RC-KEY-002.
      jsonBytes =
          Base64.getUrlDecoder().decode(value.substring(PREFIX.length()));
    } catch (IllegalArgumentException e) {
      return error("RC-KEY-002");
    }

    KeyParts parts = parseJson(new String(jsonBytes, StandardCharsets.UTF_8));
    if (parts == null) {
      return error("RC-KEY-002");
    }
    if (!TENANT_PATTERN.matcher(parts.tenant).matches()
        || !KEY_ID_PATTERN.matcher(parts.tenant).matches()) {
      return error("RC-KEY-003");
    }
    if (!KEY_ID_PATTERN.matcher(parts.keyId).matches()) {
      return error("RC-KEY-003");
    }
    byte[] secret;
    try {
      // Unlike the envelope, the secret uses the standard Base64 alphabet; 32 bytes encode as 44
      // characters with padding.
      secret = Base64.getDecoder().decode(parts.secret);
    } catch (IllegalArgumentException e) {
      return error("RC-KEY-003");
    }
    if (secret.length != KEY_LENGTH) {
      return error("RC-KEY-003");
    }
    // The checksum is taken over the secret's Base64 text exactly as carried, not over the decoded
    // bytes, so it depends on that exact encoding.
    if (!fingerprint(parts.tenant, parts.secret, parts.keyId).equals(parts.checksum)) {
      return error("RC-KEY-004");
    }
    return build(parts.tenant, parts.keyId, secret);
  }

  /**
   * Hashes tenant, secret and key id joined by newlines and keeps the first 8 hex characters of
   * the SHA-256 digest.
   */
  static String fingerprint(String tenant, String secret, String keyId) {
    return RequestSigner.toHex(sha256((tenant + "\n" + secret + "\n" + keyId)
            .getBytes(StandardCharsets.UTF_8)))
        .substring(0, 8);
  }

  /**
   * Trims, strips one matching pair of double or single quotes and trims again; for example "
   * 'abc '  " becomes abc, while a mismatched pair or a lone quote is kept.
   */
  static String stripQuotes(String value) {
    String trimmed = value.trim();
    if (trimmed.length() < 2) {
      return trimmed;
    }
    char first = trimmed.charAt(0);
    char last = trimmed.charAt(trimmed.length() - 1);
    if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
      return trimmed.substring(1, trimmed.length() - 1).trim();
    }
    return trimmed;
  }

  static KeyParts parseJson(String json) {
    if (json == null) {
      return null;
    }
    return new Parser(json).parse();
  }

  private static byte[] sha256(byte[] bytes) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(bytes);
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this branch is not expected to run.
      throw new IllegalStateException("SHA-256 is unavailable", e);
    }
  }

  /** The decoded, unverified key fields carried by the {@code rck_v1_} envelope. */
  static final class KeyParts {
    final String tenant;
    final String secret;
    final String checksum;
    final String keyId;

    KeyParts(String tenant, String secret, String checksum, String keyId) {
      this.tenant = tenant;
      this.secret = secret;
      this.checksum = checksum;
      this.keyId = keyId;
    }
  }

  /**
   * Single-use cursor over one JSON string; pos only moves forward, and each method continues from
   * where the last one stopped.
   */
  private static final class Parser {
    private final String input;
    private int pos;

    Parser(String input) {
      this.input = input;
      this.pos = 0;
    }

    /**
     * Accepts only a flat object whose values are all strings and which has each of t, s, c and k
     * exactly once; an empty object, a non-string value, an unknown or repeated key, a trailing
     * comma or any text after the closing brace returns null.
     */
    KeyParts parse() {
      skipWhitespace();
      if (!accept('{')) {
        return null;
      }
      String tenant = null;
      String secret = null;
      String checksum = null;
      String keyId = null;

      skipWhitespace();
      if (peek() == '}') {
        return null;
      }
      while (true) {
        skipWhitespace();
        String key = parseString();
        if (key == null) {
          return null;
        }
        skipWhitespace();
        if (!accept(':')) {
          return null;
        }
        skipWhitespace();
        String value = parseString();
        if (value == null) {
          return null;
        }
        if ("t".equals(key)) {
          if (tenant != null) {
            return null;
          }
          tenant = value;
        } else if ("s".equals(key)) {
          if (secret != null) {
            return null;
          }
          secret = value;
        } else if ("c".equals(key)) {
          if (checksum != null) {
            return null;
          }
          checksum = value;
        } else if ("k".equals(key)) {
          if (keyId != null) {
            return null;
          }
          keyId = value;
        } else {

          // An unknown field name rejects the whole envelope.
          return null;
        }

        skipWhitespace();
        char next = peek();
        if (next == ',') {
          pos++;
          continue;
        }
        if (next == '}') {
          pos++;
          break;
        }
        return null;
      }

      skipWhitespace();
      // Trailing characters are refused, so the whole decoded text must be the object.
      if (pos != input.length()) {
        return null;
      }
      if (tenant == null || secret == null || checksum == null || keyId == null) {
        return null;
      }
      return new KeyParts(tenant, secret, checksum, keyId);
    }

    private String parseString() {
      if (peek() != '"') {
        return null;
      }
      pos++;
      StringBuilder out = new StringBuilder();
      while (pos < input.length()) {
        char c = input.charAt(pos++);
        if (c == '"') {
          return out.toString();
        }
        if (c == '\\') {
          if (pos >= input.length()) {
            return null;
          }
          char esc = input.charAt(pos++);
          switch (esc) {
            case '"':
              out.append('"');
              break;
            case '\\':
              out.append('\\');
              break;
            case '/':
              out.append('/');
              break;
            case 'b':
              out.append('\b');
              break;
            case 'f':
              out.append('\f');
              break;
            case 'n':
              out.append('\n');
              break;
            case 'r':
              out.append('\r');
              break;
            case 't':
              out.append('\t');
              break;
            case 'u':
              if (pos + 4 > input.length()) {
                return null;
              }
              String hex = input.substring(pos, pos + 4);
              try {
                out.append((char) Integer.parseInt(hex, 16));
              } catch (NumberFormatException e) {
                return null;
              }
              pos += 4;
              break;
            default:
              return null;
          }
          continue;
        }
        if (c < 0x20) {
          return null;
        }
        out.append(c);
      }
      return null;
    }

    /**
     * NUL stands for end of input, and no caller tests peek against NUL.
     */
    private char peek() {
      return pos < input.length() ? input.charAt(pos) : '\0';
    }

    private boolean accept(char expected) {
      if (pos < input.length() && input.charAt(pos) == expected) {
        pos++;
        return true;
      }
      return false;
    }

    /**
     * Only space, tab, newline and carriage return are skipped, the same set JSON treats as
     * whitespace.
     */
    private void skipWhitespace() {
      while (pos < input.length()) {
        char c = input.charAt(pos);
        if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
          pos++;
        } else {
          return;
        }
      }
    }
  }
}
