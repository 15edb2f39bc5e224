/*
 * Holds an immutable view of a loaded configuration document together with its locale, variant,
 * source, fallback flag, revision, content hash, load and expiry times and metadata. On
 * construction the document is deep-copied: nested maps and lists become unmodifiable copies that
 * keep insertion order, while other values are kept as they are. The accessors expose the
 * document's "values", "messages" and "menus" sections. etag builds a weak tag from the revision
 * and the hash. The two changed-key methods compare this snapshot with an earlier one.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ConfigSnapshot {

    private final int schemaVersion;
    private final String locale;
    private final String variant;
    private final String source;
    private final boolean fallback;
    private final long revision;
    private final String contentHash;
    private final Instant loadedAt;
    private final Instant expiresAt;
    private final Map<String, Object> document;
    private final Map<String, String> metadata;
    private final String rawSource;

    /**
     * The document and metadata maps must be non-null, because both are iterated or copied here.
     */
    ConfigSnapshot(int schemaVersion, String locale, String variant, String source, boolean fallback,
                   long revision, String contentHash, Instant loadedAt, Instant expiresAt,
                   Map<String, Object> document, Map<String, String> metadata, String rawSource) {
        this.schemaVersion = schemaVersion;
        this.locale = locale;
        this.variant = variant;
        this.source = source;
        this.fallback = fallback;
        this.revision = revision;
        this.contentHash = contentHash;
        this.loadedAt = loadedAt;
        this.expiresAt = expiresAt;
        // Freezing means that later edits to the caller's maps or lists do not reach this
        // snapshot.
        this.document = freezeMap(document);
        this.metadata = Collections.unmodifiableMap(new LinkedHashMap<String, String>(metadata));
        this.rawSource = rawSource;
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }

    public String getLocale() {
        return locale;
    }

    public String getVariant() {
        return variant;
    }

    public String getSource() {
        return source;
    }

    public boolean isFallback() {
        return fallback;
    }

    public long getRevision() {
        return revision;
    }

    public String getContentHash() {
        return contentHash;
    }

    public Instant getLoadedAt() {
        return loadedAt;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }

    public Map<String, Object> getDocument() {
        return document;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getValues() {
        // Returns null when the document has no "values" entry, and throws ClassCastException when
        // that entry is not a map.
        return (Map<String, Object>) document.get("values");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getMessages() {
        return (Map<String, Object>) document.get("messages");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getMenus() {
        return (Map<String, Object>) document.get("menus");
    }

    public String etag() {
        // For example, revision 7 and hash "abc" give W/"7-abc".
        return "W/\"" + revision + "-" + contentHash + "\"";
    }

    String getRawSource() {
        return rawSource;
    }

    /**
     * Checks the union of both snapshots' value keys with Objects.equals, so a key counts as
     * changed when it was added, removed or given a different value. For example, before {a:1,
     * b:2} and after {a:1, c:3} give {b, c}, with older keys listed first. A null other counts as
     * empty. Both snapshots must contain a "values" map.
     */
    public Set<String> changedValueKeys(ConfigSnapshot other) {
        Map<String, Object> before = other == null ? Collections.<String, Object>emptyMap() : other.getValues();
        LinkedHashSet<String> changed = new LinkedHashSet<String>();
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        keys.addAll(before.keySet());
        keys.addAll(getValues().keySet());
        for (String key : keys) {
            if (!Objects.equals(before.get(key), getValues().get(key))) {
                changed.add(key);
            }
        }
        return Collections.unmodifiableSet(changed);
    }

    @SuppressWarnings("unchecked")
    public Set<String> changedMessageKeys(ConfigSnapshot other, String variantPrefix) {
        // Messages form two levels, variant name then message key. Within each variant, the keys
        // of both snapshots are compared, and an entry that is not a map counts as empty. Changed
        // message keys are reported without their variant name, so a key that changed in two
        // variants appears once.
        Map<String, Object> before = other == null ? Collections.<String, Object>emptyMap() : other.getMessages();
        LinkedHashSet<String> changed = new LinkedHashSet<String>();
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        keys.addAll(before.keySet());
        keys.addAll(getMessages().keySet());
        for (String variantName : keys) {
            Object beforeValue = before.get(variantName);
            Object afterValue = getMessages().get(variantName);
            Map<String, Object> beforeMap = beforeValue instanceof Map
                    ? (Map<String, Object>) beforeValue : Collections.<String, Object>emptyMap();
            Map<String, Object> afterMap = afterValue instanceof Map
                    ? (Map<String, Object>) afterValue : Collections.<String, Object>emptyMap();
            LinkedHashSet<String> nested = new LinkedHashSet<String>();
            nested.addAll(beforeMap.keySet());
            nested.addAll(afterMap.keySet());
            for (String key : nested) {
                // A null prefix disables filtering; otherwise only message keys beginning with the
                // prefix are compared.
                if (variantPrefix != null && !key.startsWith(variantPrefix)) {
                    continue;
                }
                if (!Objects.equals(beforeMap.get(key), afterMap.get(key))) {
                    changed.add(key);
                }
            }
        }
        return Collections.unmodifiableSet(changed);
    }

    /**
     * Recurses through freezeValue, so maps nested at any depth come back as unmodifiable
     * LinkedHashMaps that keep the source order.
     */
    private static Map<String, Object> freezeMap(Map<String, Object> source) {
        LinkedHashMap<String, Object> copy = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            copy.put(entry.getKey(), freezeValue(entry.getValue()));
        }
        return Collections.unmodifiableMap(copy);
    }

    @SuppressWarnings("unchecked")
    private static Object freezeValue(Object value) {
        if (value instanceof Map) {
            return freezeMap((Map<String, Object>) value);
        }
        if (value instanceof List) {
            ArrayList<Object> copy = new ArrayList<Object>();
            for (Object item : (List<Object>) value) {
                copy.add(freezeValue(item));
            }
            return Collections.unmodifiableList(copy);
        }
        // Only maps and lists are copied; any other value is returned as the same reference.
        return value;
    }
}
