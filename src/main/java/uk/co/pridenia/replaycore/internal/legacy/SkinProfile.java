/*
 * Holds a skin appearance, four pot sherd ids and a map id, and the constructor validates each
 * input. An invalid appearance field or sherd array is stored as null instead of failing, while a
 * map id below -1 throws. The has methods and isEmpty report which parts were kept, and the sherd
 * array is copied both on the way in and on the way out.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

/**
 * Validated skin appearance, pot sherds and map id; invalid inputs are
 * dropped to null.
 */
public final class SkinProfile {
    /**
     * These limits count chars and are checked before any parsing, so an over-long value is
     * dropped without being decoded or matched.
     */
    public static final int MAX_TEXTURE_VALUE_LENGTH = 2048;
    public static final int MAX_TEXTURE_URL_LENGTH = 256;
    public static final int MAX_SHERD_LENGTH = 128;

    private final String textureValue;
    private final String textureUrl;
    private final String model;
    private final String uuid;
    private final String username;
    private final String[] sherds;
    private final int mapId;

    public SkinProfile(String textureValue, String textureUrl, String model, String uuid, String username, String[] sherds) {
        // A map id of -1 means there is none; hasMapId reports only ids of zero or more.
        this(textureValue, textureUrl, model, uuid, username, sherds, -1);
    }

    public SkinProfile(String textureValue, String textureUrl, String model, String uuid, String username, String[] sherds, int mapId) {
        this.textureValue = isValidTextureValue(textureValue) ? textureValue : null;
        this.textureUrl = isValidTextureUrl(textureUrl) ? textureUrl : null;
        this.model = ("slim".equals(model) || "wide".equals(model)) ? model : null;
        this.uuid = isValidUuid(uuid) ? uuid : null;
        this.username = isValidUsername(username) ? username : null;
        // The array is copied only after it passes validation, so later changes to the caller's
        // array do not reach this profile.
        this.sherds = isValidSherds(sherds) ? sherds.clone() : null;
        // Unlike the other inputs, a bad map id throws instead of being dropped; -1 and every
        // non-negative id pass.
        if (mapId < -1) throw new IllegalArgumentException("map id must be -1 or non-negative");
        this.mapId = mapId;
    }

    public boolean hasAppearance() {
        return textureValue != null || textureUrl != null || model != null || uuid != null || username != null;
    }

    public boolean hasSherds() {
        return sherds != null;
    }

    public boolean hasMapId() {
        return mapId >= 0;
    }

    public boolean isEmpty() {
        return !hasAppearance() && !hasSherds() && !hasMapId();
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

    public String getUsername() {
        return username;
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

    private static boolean isValidTextureValue(String value) {
        if (value == null || value.isEmpty() || value.length() > MAX_TEXTURE_VALUE_LENGTH) return false;
        try {
            // The basic decoder throws on characters outside the standard Base64 alphabet or on
            // bad padding. The decoded bytes are discarded, because only whether decoding succeeds
            // matters here.
            Base64.getDecoder().decode(value);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private static boolean isValidTextureUrl(String url) {
        if (url == null || url.isEmpty() || url.length() > MAX_TEXTURE_URL_LENGTH) return false;
        try {
            URI uri = new URI(url);
            // Accepts only https on the textures.minecraft.net host, with a path of /texture/ plus
            // one segment of letters, digits, underscores or hyphens, and with no user info, query
            // or fragment. A malformed URI throws and is rejected.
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

    private static boolean isValidUuid(String uuid) {
        if (uuid == null) return false;
        try {
            // fromString also parses short forms, so this round trip demands the canonical form.
            // For example, 1-2-3-4-5 parses but prints as 00000001-0002-0003-0004-000000000005 and
            // is rejected. Upper-case hex passes and is stored as given.
            return UUID.fromString(uuid).toString().equals(uuid.toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private static boolean isValidUsername(String username) {
        return username != null && username.matches("[A-Za-z0-9_]{1,16}");
    }

    private static boolean isValidSherds(String[] values) {
        // Exactly four entries are required, and one invalid entry drops the whole array.
        if (values == null || values.length != 4) return false;
        for (String sherd : values) {
            if (!isValidSherd(sherd)) return false;
        }
        return true;
    }

    private static boolean isValidSherd(String sherd) {
        if (sherd == null || sherd.length() > MAX_SHERD_LENGTH) return false;
        // Length is checked before the regex. An entry must be minecraft:brick or a
        // minecraft:-prefixed lower-case name ending in _pottery_sherd.
        return "minecraft:brick".equals(sherd) || sherd.matches("minecraft:[a-z0-9_]+_pottery_sherd");
    }
}
