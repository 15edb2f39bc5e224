package uk.co.pridenia.replaycore.api.plugin;

import java.util.Objects;

/**
 * A signed profile texture (skin) as served by the session service.
 */
public final class SignedTexture {
    private final String value;
    private final String signature;

    /**
     * @param value base64 texture property value, non-null
     * @param signature base64 signature of the value, non-null
     */
    public SignedTexture(final String value, final String signature) {
        this.value = Objects.requireNonNull(value, "value must not be null");
        this.signature = Objects.requireNonNull(signature, "signature must not be null");
    }

    public String value() {
        return value;
    }

    public String signature() {
        return signature;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SignedTexture)) {
            return false;
        }
        final SignedTexture texture = (SignedTexture) other;
        return value.equals(texture.value) && signature.equals(texture.signature);
    }

    @Override
    public int hashCode() {
        return 31 * value.hashCode() + signature.hashCode();
    }
}
