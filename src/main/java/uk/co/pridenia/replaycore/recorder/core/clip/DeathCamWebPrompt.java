/*
 * Builds viewer URLs from a configured template holding an {id} placeholder. url() substitutes a
 * replay id and can append a death query parameter. The death-token methods instead turn a minted
 * token into a watch path, preferring an explicitly configured template, then a URL carried by the
 * mint result, then the configured or default template. Token URLs built here go through
 * validDeathTokenUrl, which keeps only absolute http(s) URLs and allows plain http only for
 * loopback hosts. Rejected input yields null.
 */
package uk.co.pridenia.replaycore.recorder.core.clip;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

public final class DeathCamWebPrompt {

  public static final String DEFAULT_WEB_VIEWER_URL = "https://viewer.example/en/replays/{id}";
  public static final String DEATH_LATEST = "latest";

  private DeathCamWebPrompt() {
  }

  /**
   * Returns null when the template or id is missing, or when the template has no {id}; every {id}
   * occurrence is replaced. Example: template "/r/{id}#t" with selector " Latest " gives
   * "/r/<id>?death=latest#t".
   */
  public static String url(String webViewerUrlTemplate, UUID replayId, String deathSelector) {
    if (webViewerUrlTemplate == null || replayId == null) {
      return null;
    }
    String template = webViewerUrlTemplate.trim();
    if (template.isEmpty() || !template.contains("{id}")) {
      return null;
    }
    String base = template.replace("{id}", replayId.toString());
    // A selector that is neither "latest" nor all digits is dropped, so the plain base URL comes
    // back instead of null.
    String selector = sanitiseSelector(deathSelector);
    if (selector == null) {
      return base;
    }
    return appendQuery(base, "death", selector);
  }

  /**
   * Build a death-clip watch URL for a token from the configured web-viewer template.
   *
   * <p>The {@code /replays/{id}} segment of the template is replaced by {@code /watch/d/<token>}.
   * An unparseable template falls back to the default template; a template without that
   * segment falls back to its origin.
   */
  public static String deathTokenUrl(String webViewerUrlTemplate, String token) {
    if (token == null) {
      return null;
    }
    String template = webViewerUrlTemplate == null ? "" : webViewerUrlTemplate.trim();
    String trimmedToken = token.trim();
    // Token format is checked before any template work, so a malformed token never reaches URL
    // building.
    if (trimmedToken.isEmpty() || !isWatchToken(trimmedToken)) {
      return null;
    }
    // parseTemplate returns null for both an empty and an unparseable template, so both cases fall
    // back to the default template.
    URI configuredTemplate = parseTemplate(template);
    if (configuredTemplate == null) {
      return validDeathTokenUrl(deathTokenUrlFromTemplate(DEFAULT_WEB_VIEWER_URL, trimmedToken));
    }
    String url = deathTokenUrlFromTemplate(template, trimmedToken);
    // A parseable template without "/replays/{id}" still yields a link at its scheme, host and
    // port.
    if (url == null) {
      url = deathTokenUrlFromOrigin(configuredTemplate, trimmedToken);
    }
    return validDeathTokenUrl(url);
  }

  /**
   * Order of preference: a non-default configured template, then the mint result's own watchUrl,
   * then deathTokenUrl, which may use the default template.
   */
  public static String preferredDeathTokenUrl(String webViewerUrlTemplate, WatchLinkMintResult result) {
    if (result == null) {
      return null;
    }
    String explicit = explicitTemplateUrl(webViewerUrlTemplate, result.token());
    if (explicit != null) {
      return explicit;
    }
    // The result's watchUrl is returned unchanged here, without passing through
    // validDeathTokenUrl.
    if (result.watchUrl() != null) {
      return result.watchUrl();
    }
    return deathTokenUrl(webViewerUrlTemplate, result.token());
  }

  private static String explicitTemplateUrl(String template, String token) {
    String configured = template == null ? "" : template.trim();
    // An empty template or the default template is not treated as explicit, so the minted watchUrl
    // wins over them.
    if (configured.isEmpty() || DEFAULT_WEB_VIEWER_URL.equals(configured)) {
      return null;
    }
    String trimmedToken = token == null ? "" : token.trim();
    if (!isWatchToken(trimmedToken)) {
      return null;
    }
    URI uri = parseTemplate(configured);
    if (uri == null) {
      return null;
    }
    String url = deathTokenUrlFromTemplate(configured, trimmedToken);
    if (url == null) {
      url = deathTokenUrlFromOrigin(uri, trimmedToken);
    }
    return validDeathTokenUrl(url);
  }

  private static String deathTokenUrlFromTemplate(String template, String token) {
    int cut = template.length();
    int queryStart = template.indexOf('?');
    if (queryStart >= 0) {
      cut = queryStart;
    }
    int hash = template.indexOf('#');
    if (hash >= 0 && hash < cut) {
      cut = hash;
    }
    String path = template.substring(0, cut);
    int marker = path.indexOf("/replays/{id}");
    if (marker < 0) {
      return null;
    }
    String base = path.substring(0, marker);
    return base + "/watch/d/" + token;
  }

  private static URI parseTemplate(String template) {
    if (template == null || template.isEmpty()) {
      return null;
    }
    try {
      // {id} is swapped for a plain word first, because URI rejects raw braces and would otherwise
      // fail every template.
      return new URI(template.replace("{id}", "placeholder"));
    } catch (URISyntaxException ignored) {
      return null;
    }
  }

  /**
   * Keeps only scheme, host and port; the path becomes "/en/watch/d/<token>", and user info, query
   * and fragment are dropped.
   */
  private static String deathTokenUrlFromOrigin(URI template, String token) {
    if (!isAbsoluteHttpUrl(template)) {
      return null;
    }
    try {
      return new URI(template.getScheme(), null, template.getHost(), template.getPort(),
          "/en/watch/d/" + token, null, null).toString();
    } catch (URISyntaxException ignored) {
      return null;
    }
  }

  private static String validDeathTokenUrl(String value) {
    if (value == null) {
      return null;
    }
    try {
      URI uri = new URI(value);
      if (!isAbsoluteHttpUrl(uri)) {
        return null;
      }
      String scheme = uri.getScheme().toLowerCase(java.util.Locale.ROOT);
      // Plain http is allowed only for loopback hosts; the scheme is lowercased so "HTTPS" also
      // passes.
      if (!"https".equals(scheme) && !isLoopbackHost(uri.getHost())) {
        return null;
      }
      return uri.toString();
    } catch (URISyntaxException | IllegalArgumentException ignored) {
      return null;
    }
  }

  private static boolean isLoopbackHost(String host) {
    if (host == null || host.isEmpty()) {
      return false;
    }
    String h = host;
    if (h.startsWith("[") && h.endsWith("]")) {
      h = h.substring(1, h.length() - 1);
    }
    if ("localhost".equalsIgnoreCase(h) || "::1".equals(h) || "0:0:0:0:0:0:0:1".equals(h)) {
      return true;
    }
    return isIpv4Literal(h) && h.startsWith("127.");
  }

  private static boolean isIpv4Literal(String h) {
    // Limit -1 keeps trailing empty parts, so "127.0.0." gives four parts with an empty last one
    // and is rejected.
    String[] parts = h.split("\\.", -1);
    if (parts.length != 4) {
      return false;
    }
    for (String part : parts) {
      if (part.isEmpty() || part.length() > 3) {
        return false;
      }
      for (int i = 0; i < part.length(); i++) {
        char c = part.charAt(i);
        if (c < '0' || c > '9') {
          return false;
        }
      }
      if (Integer.parseInt(part) > 255) {
        return false;
      }
    }
    return true;
  }

  private static boolean isAbsoluteHttpUrl(URI uri) {
    if (uri == null || !uri.isAbsolute() || uri.getHost() == null) {
      return false;
    }
    String scheme = uri.getScheme();
    return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
  }

  /**
   * Allows 22 to 64 characters drawn only from letters, digits, '-' and '_', so the token can be
   * appended to a path without escaping.
   */
  private static boolean isWatchToken(String token) {
    int len = token.length();
    if (len < 22 || len > 64) {
      return false;
    }
    for (int i = 0; i < len; i++) {
      char c = token.charAt(i);
      boolean ok = (c >= 'A' && c <= 'Z')
          || (c >= 'a' && c <= 'z')
          || (c >= '0' && c <= '9')
          || c == '-'
          || c == '_';
      if (!ok) {
        return false;
      }
    }
    return true;
  }

  private static String sanitiseSelector(String deathSelector) {
    if (deathSelector == null) {
      return null;
    }
    String v = deathSelector.trim();
    if (v.isEmpty()) {
      return null;
    }
    // Any casing of "latest" is normalised to the lowercase constant.
    if (v.equalsIgnoreCase(DEATH_LATEST)) {
      return DEATH_LATEST;
    }
    for (int idx = 0; idx < v.length(); idx++) {
      char c = v.charAt(idx);
      if (c < '0' || c > '9') {
        return null;
      }
    }
    return v;
  }

  /**
   * Inserts key=value before any fragment, using '&' if the part before '#' already has a query.
   * The value is not percent-encoded; url() passes only "latest" or digits.
   */
  private static String appendQuery(String url, String key, String value) {
    int hash = url.indexOf('#');
    String fragment = "";
    String head = url;
    if (hash >= 0) {
      fragment = url.substring(hash);
      head = url.substring(0, hash);
    }
    char separator = head.indexOf('?') >= 0 ? '&' : '?';
    return head + separator + key + '=' + value + fragment;
  }
}
