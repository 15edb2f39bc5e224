/*
 * Holds skin and profile data as an immutable value whose constructor silently turns each invalid
 * field into null instead of rejecting the input. Only an out-of-range map id throws. hasData,
 * hasSherds and hasMapId report which parts survived, and isEmpty is true only when none did. The
 * sherd array is copied on the way in and on every get.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

public final class PlayerSkin {
    /**
     * These limits count chars, checked before any parsing.
     */
    public static final int MAX_TEXTURE_VALUE_LENGTH = 2048;
    public static final int MAX_TEXTURE_URL_LENGTH = 256;
    public static final int MAX_SHERD_ID_LENGTH = 128;

    private final String textureValue;
    private final String textureUrl;
    private final String model;
    private final String uuid;
    private final String name;
    private final String[] sherds;
    private final int mapId;

    public PlayerSkin(String textureValue, String textureUrl, String model, String uuid, String name,
                      String[] sherds) {
        this(textureValue, textureUrl, model, uuid, name, sherds, -1);
    }

    public PlayerSkin(String textureValue, String textureUrl, String model, String uuid, String name,
                      String[] sherds, int mapId) {
        // Each field is checked independently. For example, a valid URL with a malformed UUID
        // keeps the URL, and uuid becomes null.
        this.textureValue = isValidTextureValue(textureValue) ? textureValue : null;
        this.textureUrl = isValidTextureUrl(textureUrl) ? textureUrl : null;
        // Only the exact lowercase strings "slim" and "wide" are kept.
        this.model = "slim".equals(model) || "wide".equals(model) ? model : null;
        this.uuid = isValidUuid(uuid) ? uuid : null;
        this.name = isValidName(name) ? name : null;
        this.sherds = isValidSherds(sherds) ? sherds.clone() : null;
        // -1 means there is no map, which is what the six-argument constructor passes. hasMapId
        // treats any value of 0 or more as present.
        if (mapId < -1) {
            throw new IllegalArgumentException("map id must be -1 or non-negative");
        }
        this.mapId = mapId;
    }

    /**
     * Sherds and the map id do not count here. isEmpty combines all three checks.
     */
    public boolean hasData() {
        return textureValue != null || textureUrl != null || model != null || uuid != null || name != null;
    }

    public boolean hasSherds() {
        return sherds != null;
    }

    public boolean hasMapId() {
        return mapId >= 0;
    }

    public boolean isEmpty() {
        return !hasData() && !hasSherds() && !hasMapId();
    }

    public String getTextureValue() {
        return textureValue;
    }

    public String getTextureUrl() {
        return textureUrl;
    }

    public String getModel() {
        return model;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String[] getSherds() {
        return sherds == null ? null : sherds.clone();
    }

    public int getMapId() {
        return mapId;
    }

    public byte[] getTextureValueBytes() {
        return textureValue == null ? null : textureValue.getBytes(StandardCharsets.UTF_8);
    }

    public byte[] getTextureUrlBytes() {
        return textureUrl == null ? null : textureUrl.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Decodes only to test that the value is valid Base64, and the result is thrown away. The
     * length check runs first, which bounds the decoding work.
     */
    private static boolean isValidTextureValue(String value) {
        if (value == null || value.isEmpty() || value.length() > MAX_TEXTURE_VALUE_LENGTH) {
            return false;
        }
        try {
            Base64.getDecoder().decode(value);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Accepts only an https URL on textures.minecraft.net whose path is "/texture/" followed by
     * one segment of letters, digits, '_' or '-', with no user info, query or fragment. Scheme and
     * host are compared case-insensitively.
     */
    private static boolean isValidTextureUrl(String value) {
        if (value == null || value.isEmpty() || value.length() > MAX_TEXTURE_URL_LENGTH) {
            return false;
        }
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "textures.minecraft.net".equalsIgnoreCase(uri.getHost())
                    && uri.getUserInfo() == null
                    && uri.getQuery() == null
                    && uri.getFragment() == null
                    && uri.getPath() != null
                    && uri.getPath().matches("/texture/[A-Za-z0-9_-]+");
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Uses a round-trip check. UUID.fromString accepts short groups such as "1-2-3-4-5", which
     * prints back as "00000001-0002-...", so comparing that output with the lowercased input keeps
     * only the full hyphenated 36-char form, in either case.
     */
    private static boolean isValidUuid(String value) {
        if (value == null) {
            return false;
        }
        try {
            return UUID.fromString(value).toString().equals(value.toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Allows 1 to 16 ASCII letters, digits or underscores.
     */
    private static boolean isValidName(String value) {
        return value != null && value.matches("[A-Za-z0-9_]{1,16}");
    }

    /**
     * Requires exactly four entries, all valid. A single bad entry drops the whole array to null.
     */
    private static boolean isValidSherds(String[] value) {
        if (value == null || value.length != 4) {
            return false;
        }
        for (String sherd : value) {
            if (!isValidSherd(sherd)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts "minecraft:brick" or a lowercase "minecraft:<id>_pottery_sherd", up to 128 chars.
     */
    private static boolean isValidSherd(String value) {
        return value != null
                && value.length() <= MAX_SHERD_ID_LENGTH
                && ("minecraft:brick".equals(value)
                || value.matches("minecraft:[a-z0-9_]+_pottery_sherd"));
    }

}
