/*
 * Builds a JSON inventory of local settings, message catalogues and menus, and its hash, keeping
 * only entries that the setting and message schemas accept. buildInventory copies each value
 * through copyPlain into plain Boolean, String, Long, List and Map form and validates it; any
 * entry that fails is added to one shared, ordered set of omitted paths instead of failing the
 * build. checkValueLimits, collectMessages and collectMenus then prune and extend the same maps
 * and set, in that order. The hash covers only the values/messages/menus document, so capability
 * flags and version strings never change it.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Builds the schema-bound local configuration inventory. Only values known to
 * the configuration and message schemas are emitted.
 */
public final class ConfigInventory
{
	/**
	 * Minimal typed adapter for a local configuration snapshot.
	 * Paths are stable schema names.
	 */
	public interface ConfigSource
	{
		/**
		 * Returns whether a setting is explicitly present in local configuration.
		 *
		 * @param path stable setting path
		 * @return true when present
		 */
		boolean hasKey(String path);

		/**
		 * @param path stable setting path
		 * @return the value of the setting, or null
		 */
		Object getValue(String path);
	}

	/**
	 * Lowercase language code of two or three letters, optionally with an underscore and a
	 * two-letter region: "en_gb" and "fil" match, "en_GB" does not.
	 */
	private static final Pattern LOCALE_PATTERN = Pattern.compile("[a-z]{2,3}(?:_[a-z]{2})?");
	/**
	 * One to 48 characters, starting with a lowercase letter or digit, then lowercase letters,
	 * digits, '_' or '-'.
	 */
	private static final Pattern MENU_NAME_PATTERN = Pattern.compile("[a-z0-9][a-z0-9_-]{0,47}");
	/**
	 * Upper bound on stored locales; it also counts an en_gb catalogue made from recorder
	 * messages, and catalogues past the cap are reported as omitted.
	 */
	private static final int MAX_CATALOGUES = 16;

	/**
	 * SHA-256 hex of the values/messages/menus document only, not of the full inventory bytes.
	 */
	private final String hash;
	private final byte[] bytes;
	/**
	 * True when anything was kept or any path was omitted.
	 */
	private final boolean hasData;

	private ConfigInventory(String hash, byte[] bytes, boolean hasData)
	{
		this.hash = hash;
		this.bytes = bytes;
		this.hasData = hasData;
	}

	public String getHash()
	{
		return this.hash;
	}

	public boolean hasData()
	{
		return this.hasData;
	}

	byte[] getBytes()
	{
		// Returns a copy so callers cannot change the stored inventory bytes.
		return this.bytes.clone();
	}

	/**
	 * Compares plain copies, so Integer 5 and Long 5 count as equal because copyPlain widens both
	 * to Long; if either value is rejected by copyPlain (for example a Double, or nesting deeper
	 * than 12), the values count as different.
	 */
	public static boolean valuesDiffer(Object a, Object b)
	{
		try
		{
			return !Objects.equals(
					copyPlain(a, 0), copyPlain(b, 0));
		}
		catch (IOException ignored)
		{
			return true;
		}
	}

	/**
	 * Same as buildInventory with no menu files and no menu directory entries.
	 */
	public static ConfigInventory build(
			ConfigSource source, Map<String, Object> messageMap,
			String packageVersion, String minecraftVersion,
			Map<String, Object> runtimeCapabilities) throws IOException
	{
		return buildInventory(source, messageMap, Collections.<String, Object>emptyMap(),
				Collections.<String>emptyList(), packageVersion, minecraftVersion,
				runtimeCapabilities);
	}

	public static ConfigInventory buildInventory(
			ConfigSource source, Map<String, Object> messageFiles,
			Map<String, Object> menuFiles, Collection<String> menuDirectoryEntries,
			String packageVersion, String minecraftVersion,
			Map<String, Object> runtimeCapabilities) throws IOException
	{
		if (source == null)
		{
			throw new IllegalArgumentException("source must not be null");
		}

		LinkedHashMap<String, Object> values = new LinkedHashMap<>();
		LinkedHashMap<String, Object> locales = new LinkedHashMap<>();
		LinkedHashMap<String, Object> menus = new LinkedHashMap<>();
		LinkedHashSet<String> corruptPaths = new LinkedHashSet<>();

		// Settings are read in schema order, so values keeps a fixed key order for the same input,
		// which keeps the hash repeatable.
		for (Map.Entry<String, ManagedConfigSchema.SettingDefinition> definition : ManagedConfigSchema.allSettings().entrySet())
		{
			String path = definition.getKey();
			// Absent settings are skipped silently; only present but invalid ones are reported.
			if (!source.hasKey(path))
			{
				continue;
			}
			try
			{
				// An IOException from copyPlain or from the definition's validate omits only this
				// path; other exceptions propagate out of the build.
				Object value = copyPlain(source.getValue(path), 0);
				definition.getValue().validate(value);
				values.put(path, value);
			}
			catch (IOException exception)
			{
				corruptPaths.add(path);
			}
		}
		// Runs after all settings are collected, because it checks pairs of settings against each
		// other.
		checkValueLimits(values, corruptPaths);

		LinkedHashMap<String, Object> recordingMessages = new LinkedHashMap<>();
		for (String key : ManagedMessageSchema.messageKeys())
		{
			if (!key.startsWith("recorder."))
			{
				continue;
			}
			// Recorder messages are read from the config under "messages." plus the key without
			// its "recorder." prefix, e.g. "recorder.start" from "messages.start", but are stored
			// and reported under the schema key.
			String path = "messages." + key.substring("recorder.".length());
			if (!source.hasKey(path))
			{
				continue;
			}
			try
			{
				recordingMessages.put(key, validateMessage(key, source.getValue(path)));
			}
			catch (IOException exception)
			{
				corruptPaths.add(key);
			}
		}
		if (!recordingMessages.isEmpty())
		{
			// Stored before collectMessages so that collectLocale merges plugin messages into this
			// same en_gb map instead of replacing it.
			locales.put("en_gb", recordingMessages);
		}
		collectMessages(messageFiles, locales, corruptPaths);
		collectMenus(menuFiles, menuDirectoryEntries, menus, corruptPaths);

		LinkedHashMap<String, Object> document = new LinkedHashMap<>();
		document.put("values", values);
		document.put("messages", locales);
		document.put("menus", menus);
		// The hash depends on the insertion order of every nested map, which is why all maps here
		// are LinkedHashMaps filled in a fixed order.
		String documentHash = RequestSigner.sha256Hex(
				JsonCodec.stringify(document).getBytes(StandardCharsets.UTF_8));

		LinkedHashMap<String, Object> capabilities = new LinkedHashMap<>();
		if (runtimeCapabilities != null)
		{
			Object legacy = runtimeCapabilities.get("lane");
			// Any lane value other than exactly "legacy" or "modern" is dropped.
			if ("legacy".equals(legacy) || "modern".equals(legacy))
			{
				capabilities.put("lane", legacy);
			}
			copyBoolean(runtimeCapabilities, capabilities, "folia");
			copyBoolean(runtimeCapabilities, capabilities, "recorderMessages");
			copyBoolean(runtimeCapabilities, capabilities, "pluginMessages");
			copyBoolean(runtimeCapabilities, capabilities, "menus");
		}
		// A missing or non-Boolean menus flag is reported as false.
		if (!capabilities.containsKey("menus"))
		{
			capabilities.put("menus", Boolean.FALSE);
		}
		capabilities.put("managedConfig", Boolean.TRUE);
		capabilities.put("schemaVersion", 1L);
		if (!corruptPaths.isEmpty())
		{
			// Omitted paths are listed in the order they were first recorded.
			capabilities.put("omittedPaths", new ArrayList<>(corruptPaths));
		}

		LinkedHashMap<String, Object> inventory = new LinkedHashMap<>();
		inventory.put("schemaVersion", 1L);
		inventory.put("document", document);
		inventory.put("hash", documentHash);
		inventory.put("capabilities", capabilities);
		// Null becomes an empty string; versions are trimmed and limited to 64 and 32 UTF-8 bytes
		// respectively.
		inventory.put("pluginVersion", normalizeVersion(packageVersion, 64));
		inventory.put("minecraftVersion", normalizeVersion(minecraftVersion, 32));
		byte[] bytes = JsonCodec.stringify(inventory).getBytes(StandardCharsets.UTF_8);
		// The limit is 448 * 1024 = 458752 bytes of UTF-8 JSON.
		if (bytes.length > 448 * 1024)
		{
			throw new IOException("ReplayCore local configuration inventory is too large");
		}
		// Omissions count as data, so a configuration whose entries all failed still reports
		// hasData.
		boolean hasData = !values.isEmpty() || !locales.isEmpty() || !menus.isEmpty() || !corruptPaths.isEmpty();
		return new ConfigInventory(documentHash, bytes, hasData);
	}

	/**
	 * Accepts two shapes: a flat map where any key starting with "plugin." makes the whole map one
	 * en_gb catalogue, or a map from locale name to catalogue map.
	 */
	private static void collectMessages(
			Map<String, Object> messageFiles, Map<String, Object> locales,
			Set<String> corruptPaths)
	{
		if (messageFiles == null)
		{
			return;
		}
		boolean flatPluginCatalogue = false;
		for (String key : messageFiles.keySet())
		{
			if (key != null && key.startsWith("plugin."))
			{
				flatPluginCatalogue = true;
			}
		}
		if (flatPluginCatalogue)
		{
			// In the flat shape, keys that do not start with "plugin." are ignored by
			// collectLocale rather than treated as locales.
			collectLocale("en_gb", messageFiles, locales, corruptPaths);
			return;
		}
		for (Map.Entry<String, Object> entry : messageFiles.entrySet())
		{
			// Only catalogues that contributed at least one message count toward the cap, since
			// collectLocale stores nothing for an empty result; past the cap, well-formed locale
			// names are reported by name and all others under one generic path.
			if (locales.size() >= MAX_CATALOGUES)
			{
				if (entry.getKey() != null
						&& LOCALE_PATTERN.matcher(entry.getKey()).matches())
				{
					corruptPaths.add("messages." + entry.getKey());
				}
				else
				{
					corruptPaths.add("messages.invalid-catalogue");
				}
				continue;
			}
			// A null or malformed locale name, or a catalogue that is not a map, is reported under
			// the generic path and skipped.
			if (entry.getKey() == null
					|| !LOCALE_PATTERN.matcher(entry.getKey()).matches()
					|| !(entry.getValue() instanceof Map))
			{
				corruptPaths.add("messages.invalid-catalogue");
				continue;
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> catalogue = (Map<String, Object>) (Map<?, ?>) entry.getValue();
			collectLocale(entry.getKey(), catalogue, locales, corruptPaths);
		}
	}

	/**
	 * Directory entries are only reported, never loaded: each "menus.<valid name>" entry is added
	 * to the omitted paths as given, malformed non-null entries collapse to "menus.invalid", and
	 * nulls are ignored.
	 */
	private static void collectMenus(
			Map<String, Object> menuFiles,
			Collection<String> menuDirectoryEntries,
			Map<String, Object> menus,
			Set<String> corruptPaths)
	{
		if (menuDirectoryEntries != null)
		{
			for (String entry : menuDirectoryEntries)
			{
				if (entry == null || !entry.startsWith("menus.")
						|| !MENU_NAME_PATTERN.matcher(
								entry.substring("menus.".length())).matches())
				{
					if (entry != null)
					{
						corruptPaths.add("menus.invalid");
					}
					continue;
				}
				corruptPaths.add(entry);
			}
		}
		if (menuFiles == null)
		{
			return;
		}
		for (Map.Entry<String, Object> entry : menuFiles.entrySet())
		{
			String name = entry.getKey();
			// A valid name arriving after 32 menus are already stored is reported under its own
			// name; invalid names share "menus.invalid".
			if (name == null || !MENU_NAME_PATTERN.matcher(name).matches()
					|| menus.size() >= 32)
			{
				corruptPaths.add(name == null
						|| !MENU_NAME_PATTERN.matcher(name).matches()
						?
						"menus.invalid"
						:
						"menus." + name);
				continue;
			}
			try
			{
				// The plain copy must be a map before structural validation; the action references
				// between menus are checked later, against the full set.
				Object document = copyPlain(entry.getValue(), 0);
				if (!(document instanceof Map))
				{
					throw new IOException("menu is not an object");
				}
				@SuppressWarnings("unchecked")
				Map<String, Object> plainDocument = (Map<String, Object>) document;
				ManagedConfigValidator.validateMenu(plainDocument);
				menus.put(name, plainDocument);
			}
			catch (IOException exception)
			{
				corruptPaths.add("menus." + name);
			}
		}
		// Drop menus whose references fail until the remaining set is stable.
		for (;;)
		{
			// Removing a menu can break menus already checked in the same pass, so passes repeat
			// until one removes nothing. Example: A refers to B and B to a missing C; pass one
			// drops B, pass two drops A, pass three changes nothing.
			boolean changed = false;
			// Iterates over a copy of the names because menus.remove changes the key set.
			for (String entry : new ArrayList<String>(menus.keySet()))
			{
				try
				{
					ManagedConfigValidator.validateMenuActions(entry, (Map<String, Object>) menus.get(entry), menus);
				}
				catch (IOException exception)
				{
					menus.remove(entry);
					corruptPaths.add("menus." + entry);
					changed = true;
				}
			}
			if (!changed)
			{
				break;
			}
		}
	}

	/**
	 * Merges validated "plugin." messages into a copy of any map already stored for the locale, so
	 * earlier recorder messages survive; keys without a message schema are skipped without being
	 * reported.
	 */
	private static void collectLocale(
			String locale, Map<String, Object> flatMessages,
			Map<String, Object> locales, Set<String> corruptPaths)
	{
		Object existing = locales.get(locale);
		@SuppressWarnings("unchecked")
		LinkedHashMap<String, Object> output =
				existing instanceof Map
						? new LinkedHashMap<String, Object>((Map<String, Object>) existing)
						: new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> entry : flatMessages.entrySet())
		{
			String key = entry.getKey();
			if (key == null || !key.startsWith("plugin.")
					|| ManagedMessageSchema.findSchema(key) == null)
			{
				continue;
			}
			// plugin.prefix is accepted only in en_gb; in any other locale it is reported as
			// omitted.
			if (!"en_gb".equals(locale) && "plugin.prefix".equals(key))
			{
				corruptPaths.add("messages." + locale + "." + key);
				continue;
			}
			try
			{
				output.put(key, validateMessage(key, entry.getValue()));
			}
			catch (IOException exception)
			{
				corruptPaths.add("messages." + locale + "." + key);
			}
		}
		// A locale left with no valid messages is not stored.
		if (!output.isEmpty())
		{
			locales.put(locale, output);
		}
	}

	private static void copyBoolean(
			Map<String, Object> source, Map<String, Object> target, String key)
	{
		Object value = source.get(key);
		// Only real Boolean values are copied; a string such as "true" is ignored.
		if (value instanceof Boolean)
		{
			target.put(key, value);
		}
	}

	/**
	 * Accepts a string, a list of strings, or a one-entry map holding a "text" string or a "lines"
	 * list, and returns {"text": s} or {"lines": [...]}; e.g. ["a", "b"] becomes {"lines": ["a",
	 * "b"]}.
	 */
	private static Object validateMessage(String key, Object value) throws IOException
	{
		ManagedMessageSchema.MessageSchema schema = ManagedMessageSchema.findSchema(key);
		if (schema == null)
		{
			throw new IOException("unsupported message");
		}
		Object plain = copyPlain(value, 0);
		List<String> texts = new ArrayList<>();
		LinkedHashMap<String, Object> normalized = new LinkedHashMap<>();
		if (plain instanceof Map)
		{
			@SuppressWarnings("unchecked")
			Map<String, Object> object = (Map<String, Object>) plain;
			// A map with both "text" and "lines", or with any extra key, is rejected.
			if (object.size() != 1)
			{
				throw new IOException("invalid message value");
			}
			if (object.get("text") instanceof String)
			{
				texts.add((String) object.get("text"));
				normalized.put("text", texts.get(0));
			}
			else if (object.get("lines") instanceof List)
			{
				for (Object line : (List<?>) object.get("lines"))
				{
					if (!(line instanceof String))
					{
						throw new IOException("invalid message line");
					}
					texts.add((String) line);
				}
				normalized.put("lines", texts);
			}
			else
			{
				throw new IOException("invalid message value");
			}
		}
		else if (plain instanceof String)
		{
			texts.add((String) plain);
			normalized.put("text", plain);
		}
		else if (plain instanceof List)
		{
			for (Object line : (List<?>) plain)
			{
				if (!(line instanceof String))
				{
					throw new IOException("invalid message line");
				}
				texts.add((String) line);
			}
			normalized.put("lines", texts);
		}
		else
		{
			throw new IOException("invalid message value");
		}
		// An empty lines list is rejected; a schema of type "text" needs the text form and any
		// other type needs the lines form, so ["a"] fails against a text schema.
		if (texts.isEmpty() || "text".equals(schema.getType()) != normalized.containsKey("text"))
		{
			throw new IOException("message kind does not match schema");
		}
		schema.validateTexts(texts);
		return normalized;
	}

	/**
	 * Unpaired keys are dropped first, so the comparisons below see both keys of a pair or
	 * neither.
	 */
	private static void checkValueLimits(
			Map<String, Object> values, Set<String> corruptPaths)
	{
		dropUnpairedKeys(values, corruptPaths,
				"clip.min-duration-seconds", "clip.max-duration-seconds");
		dropUnpairedKeys(values, corruptPaths,
				"recording.combat-fidelity.idle-min-importance",
				"recording.combat-fidelity.combat-min-importance");
		// Arena bounds are compared only when both are present; a lone arena bound is kept.
		for (String axis : new String[]{"x", "y", "z"})
		{
			String minimumPath = "arena.min." + axis;
			String maximumPath = "arena.max." + axis;
			if (values.containsKey(minimumPath) && values.containsKey(maximumPath)
					&& toLongOrMin(values.get(minimumPath))
							> toLongOrMin(values.get(maximumPath)))
			{
				dropPair(values, corruptPaths, minimumPath, maximumPath);
			}
		}
		if (values.containsKey("clip.min-duration-seconds")
				&& values.containsKey("clip.max-duration-seconds")
				&& toLongOrMin(values.get("clip.min-duration-seconds"))
						> toLongOrMin(values.get("clip.max-duration-seconds")))
		{
			dropPair(values, corruptPaths,
					"clip.min-duration-seconds", "clip.max-duration-seconds");
		}
		// Idle importance must be strictly below combat importance; idle 3 with combat 3 drops
		// both.
		if (values.containsKey("recording.combat-fidelity.idle-min-importance")
				&& values.containsKey("recording.combat-fidelity.combat-min-importance")
				&& toLongOrMin(values.get("recording.combat-fidelity.idle-min-importance"))
						>= toLongOrMin(values.get("recording.combat-fidelity.combat-min-importance")))
		{
			dropPair(values, corruptPaths,
					"recording.combat-fidelity.idle-min-importance",
					"recording.combat-fidelity.combat-min-importance");
		}
		checkWebViewerUrl(values, corruptPaths, "replays.web-viewer-url", true);
		checkWebViewerUrl(values, corruptPaths, "deathcam.web-viewer-url", false);
	}

	/**
	 * Non-string or empty values are left alone; otherwise the URL must be https with a host, no
	 * user info, no explicit port, and a host equal to the one allowed domain or a subdomain of it
	 * (case-insensitive). On failure the value is removed and its path reported.
	 */
	private static void checkWebViewerUrl(
			Map<String, Object> values, Set<String> corruptPaths,
			String path, boolean requirePlaceholder)
	{
		Object value = values.get(path);
		if (!(value instanceof String) || ((String) value).isEmpty())
		{
			return;
		}
		String text = (String) value;
		try
		{
			// The {id} placeholder is replaced before parsing because braces are not legal URI
			// characters.
			URI uri = new URI(text.replace("{id}", "replay-id"));
			if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
					|| uri.getHost().isEmpty() || uri.getUserInfo() != null
					|| requirePlaceholder && !text.contains("{id}"))
			{
				throw new URISyntaxException(text, "unsafe");
			}
			String host = uri.getHost().toLowerCase(Locale.ROOT);
			if (!("viewer.example".equals(host)
					|| host.endsWith(".viewer.example")) || uri.getPort() != -1)
			{
				throw new URISyntaxException(text, "unsafe host");
			}
		}
		catch (URISyntaxException ignored)
		{
			values.remove(path);
			corruptPaths.add(path);
		}
	}

	private static void dropUnpairedKeys(
			Map<String, Object> values, Set<String> corruptPaths,
			String leftPath, String rightPath)
	{
		if (values.containsKey(leftPath) != values.containsKey(rightPath))
		{
			dropPair(values, corruptPaths, leftPath, rightPath);
		}
	}

	private static void dropPair(
			Map<String, Object> values, Set<String> corruptPaths,
			String leftPath, String rightPath)
	{
		// Map.remove returns null both for an absent key and for a stored null, so such an entry
		// is removed without being reported.
		if (values.remove(leftPath) != null)
		{
			corruptPaths.add(leftPath);
		}
		if (values.remove(rightPath) != null)
		{
			corruptPaths.add(rightPath);
		}
	}

	private static long toLongOrMin(Object value)
	{
		return value instanceof Long ? ((Long) value).longValue() : Long.MIN_VALUE;
	}

	/**
	 * Returns new containers holding only null, Boolean, String, Long, List and String-keyed Map;
	 * Byte, Short and Integer widen to Long, and every other type, including Double and other
	 * numbers, throws. Depths 0 to 12 are allowed, so 13 levels of nesting pass.
	 */
	private static Object copyPlain(Object value, int depth) throws IOException
	{
		if (depth > 12)
		{
			throw new IOException("local value is too deeply nested");
		}
		if (value == null || value instanceof Boolean || value instanceof String
				|| value instanceof Long)
		{
			return value;
		}
		if (value instanceof Byte || value instanceof Short || value instanceof Integer)
		{
			return Long.valueOf(((Number) value).longValue());
		}
		if (value instanceof List)
		{
			ArrayList<Object> output = new ArrayList<>();
			for (Object child : (List<?>) value)
			{
				output.add(copyPlain(child, depth + 1));
			}
			return output;
		}
		if (value instanceof Map)
		{
			LinkedHashMap<String, Object> output = new LinkedHashMap<>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
			{
				if (!(entry.getKey() instanceof String))
				{
					throw new IOException("local object key is invalid");
				}
				output.put((String) entry.getKey(), copyPlain(entry.getValue(), depth + 1));
			}
			return output;
		}
		throw new IOException("local value type is unsupported");
	}

	private static String normalizeVersion(String value, int maximumBytes)
			throws IOException
	{
		String version = value == null ? "" : value.trim();
		// Null was already replaced by an empty string, so the check always receives a non-null
		// string.
		ManagedConfigSchema.checkSafeText(version);
		if (version.getBytes(StandardCharsets.UTF_8).length > maximumBytes)
		{
			throw new IOException("local inventory version is too long");
		}
		return version;
	}
}
