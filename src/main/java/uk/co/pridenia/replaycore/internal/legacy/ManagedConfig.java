/*
 * Immutable snapshot of a managed configuration bundle: a document root that holds values,
 * messages and menus maps, plus revision, hash, load and expiry times, and the apply mode of each
 * setting. The constructor deep-copies the root into unmodifiable maps and lists and copies the
 * overrides, so later changes to the caller's maps do not reach the snapshot. Many accessors are
 * aliases over the same fields. changedValueKeys and changedMessageKeys compare this snapshot with
 * an earlier one and report which keys differ.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ManagedConfig {
  private final int version;
  private final String locale;
  private final String defaultLocale;
  private final String source;
  private final boolean stale;
  private final long generation;
  private final String hash;
  private final Instant loadedAt;
  private final Instant expiresAt;
  private final Map<String, Object> root;
  private final Map<String, String> overrides;
  private final String rawSource;

  /**
   * Root and overrides must both be non-null, because the root is iterated and the overrides are
   * copied here; rawSource is kept as given.
   */
  ManagedConfig(int version, String locale, String defaultLocale, String source, boolean stale,
      long generation, String hash, Instant loadedAt, Instant expiresAt,
      Map<String, Object> root, Map<String, String> overrides, String rawSource) {
    this.version = version;
    this.locale = locale;
    this.defaultLocale = defaultLocale;
    this.source = source;
    this.stale = stale;
    this.generation = generation;
    this.hash = hash;
    this.loadedAt = loadedAt;
    this.expiresAt = expiresAt;
    this.root = deepCopy(root);
    this.overrides = Collections.unmodifiableMap(new LinkedHashMap<>(overrides));
    this.rawSource = rawSource;
  }

  public int getVersion() { return version; }
  public String getLocale() { return locale; }
  public String getDefaultLocale() { return defaultLocale; }
  public String getSource() { return source; }
  public boolean isStale() { return stale; }
  public long getGeneration() { return generation; }
  public String getHash() { return hash; }
  public Instant getLoadedAt() { return loadedAt; }
  public Instant getExpiresAt() { return expiresAt; }
  public Map<String, Object> getRoot() { return root; }
  public Map<String, String> getOverrides() { return overrides; }

  /**
   * Unchecked cast of the root entry; each of these three returns null when the document has no
   * such section.
   */
  public Map<String, Object> values() { return (Map<String, Object>) root.get("values"); }
  public Map<String, Object> messages() { return (Map<String, Object>) root.get("messages"); }
  public Map<String, Object> menus() { return (Map<String, Object>) root.get("menus"); }
  /**
   * Weak ETag built from revision and hash; for generation 7 and hash ab12 it reads W/"7-ab12", so
   * a change in either changes it.
   */
  public String etag() { return "W/\"" + generation + "-" + hash + "\""; }
  String getRawSource() { return rawSource; }

  // The validator builds this from an envelope: version is the schema version, locale the tenant
  // id, defaultLocale the server id, source the minimum plugin version, stale the managed flag,
  // generation the revision, root the document and overrides the apply modes.

  public String serverId() { return defaultLocale; }
  public long revision() { return generation; }
  public long getRevision() { return generation; }
  /** Whether the bundle is managed (authoritative); an unmanaged bundle carries no settings. */
  public boolean isAuthoritative() { return stale; }
  public boolean hasSettings() { return stale; }
  /** The document hash. */
  public String digest() { return hash; }
  /** Changes with every revision or content change: the ETag. */
  public String version() { return etag(); }
  public String getEtag() { return etag(); }
  public Map<String, Object> getSettings() { return values(); }
  public Map<String, Object> settingValues() { return values(); }
  /** The apply mode of each setting. */
  public Map<String, String> getSettingRules() { return overrides; }
  public Map<String, Object> getMessages() { return messages(); }
  /** The message catalogues by locale. */
  public Map<String, Object> sectionValues() { return messages(); }
  public Map<String, Object> getMenus() { return menus(); }
  /** The whole document (values, messages, menus), as the managed-configuration listener takes it. */
  public Map<String, Object> managedValues() { return root; }
  /**
   * Alias that compares only the values map; message changes are not reported by it.
   */
  public Set<String> changedKeys(ManagedConfig previous) { return changedValueKeys(previous); }
  public Set<String> changedKeysWithPrefix(ManagedConfig previous, String prefix) {
    return changedMessageKeys(previous, prefix);
  }

  /**
   * Takes the union of keys from both snapshots in first-seen order and keeps those whose values
   * differ by equals, so a key present on one side only counts as changed. A null previous
   * compares against an empty map, reporting every current key. For example {a:1,b:2} before and
   * {a:1,c:3} now give b, c.
   */
  public Set<String> changedValueKeys(ManagedConfig previous) {
    Map<String, Object> before = previous == null || previous.values() == null
        ? Collections.<String, Object>emptyMap() : previous.values();
    Map<String, Object> current = values() == null ? Collections.<String, Object>emptyMap() : values();
    LinkedHashSet<String> keys = new LinkedHashSet<>();
    keys.addAll(before.keySet());
    keys.addAll(current.keySet());
    LinkedHashSet<String> changed = new LinkedHashSet<>();
    for (String key : keys) {
      if (!Objects.equals(before.get(key), current.get(key))) changed.add(key);
    }
    return Collections.unmodifiableSet(changed);
  }

  @SuppressWarnings("unchecked")
  public Set<String> changedMessageKeys(ManagedConfig previous, String domain) {
    Map<String, Object> before = previous == null || previous.messages() == null
        ? Collections.<String, Object>emptyMap() : previous.messages();
    Map<String, Object> current = messages() == null ? Collections.<String, Object>emptyMap() : messages();
    LinkedHashSet<String> keys = new LinkedHashSet<>();
    keys.addAll(before.keySet());
    keys.addAll(current.keySet());
    LinkedHashSet<String> changed = new LinkedHashSet<>();
    for (String key : keys) {
      Object previousTranslations = before.get(key);
      Object currentTranslations = current.get(key);
      Map<String, Object> oldTranslations = previousTranslations instanceof Map
          ? (Map<String, Object>) previousTranslations : Collections.<String, Object>emptyMap();
      Map<String, Object> newTranslations = currentTranslations instanceof Map
          ? (Map<String, Object>) currentTranslations : Collections.<String, Object>emptyMap();
      LinkedHashSet<String> subKeys = new LinkedHashSet<>();
      subKeys.addAll(oldTranslations.keySet());
      subKeys.addAll(newTranslations.keySet());
      for (String subKey : subKeys) {
        if (domain != null && !subKey.startsWith(domain)) continue;
        if (!Objects.equals(oldTranslations.get(subKey), newTranslations.get(subKey))) {
          changed.add(subKey);
        }
      }
    }
    return Collections.unmodifiableSet(changed);
  }

  /**
   * Recursively copies nested maps and lists into unmodifiable LinkedHashMaps and lists, keeping
   * insertion order; any other value, such as a string or number, is reused as it is.
   */
  private static Map<String, Object> deepCopy(Map<String, Object> source) {
    LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : source.entrySet()) {
      copy.put(entry.getKey(), deepCopy(entry.getValue()));
    }
    return Collections.unmodifiableMap(copy);
  }

  @SuppressWarnings("unchecked")
  private static Object deepCopy(Object value) {
    if (value instanceof Map) {
      return deepCopy((Map<String, Object>) value);
    }
    if (value instanceof List<?> list) {
      ArrayList<Object> copy = new ArrayList<>();
      for (Object item : list) copy.add(deepCopy(item));
      return Collections.unmodifiableList(copy);
    }
    return value;
  }
}
