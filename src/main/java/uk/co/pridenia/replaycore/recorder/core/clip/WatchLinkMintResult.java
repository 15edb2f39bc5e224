package uk.co.pridenia.replaycore.recorder.core.clip;

/**
 * The outcome of minting a watch link: the link token and, when the cloud sent one, the watch URL
 * exactly as returned.
 *
 * <p>Immutable value holder. Pure — no Bukkit types.
 */
public final class WatchLinkMintResult {

    private final String token;
    private final String watchUrl;

    private WatchLinkMintResult(String token, String watchUrl) {
        this.token = token;
        this.watchUrl = watchUrl;
    }

    /**
     * Builds a result from a cloud mint response. Returns null when the token is null or blank. A
     * null or blank watch URL leaves a result carrying only the token.
     */
    public static WatchLinkMintResult fromCloud(String token, String watchUrl) {
        if (token == null || token.trim().isEmpty()) {
            return null;
        }
        String url = watchUrl == null || watchUrl.trim().isEmpty() ? null : watchUrl;
        return new WatchLinkMintResult(token, url);
    }

    /** A result carrying only the token; the link is then derived from the viewer template. */
    public static WatchLinkMintResult tokenOnly(String token) {
        return new WatchLinkMintResult(token, null);
    }

    /** The minted link token. */
    public String token() {
        return token;
    }

    /** The watch URL the cloud returned, or null when it sent none. */
    public String watchUrl() {
        return watchUrl;
    }
}
