package uk.co.pridenia.replaycore.api.plugin;

/**
 * Bookmark accepted by the legacy {@link RecordingService#addBookmark(Bookmark)}.
 *
 * @deprecated Bookmarks are no longer supported; use {@link IntegrationBookmark} through
 *     {@link ReplayCoreTimelineApi}.
 */
@Deprecated
public interface Bookmark {
}
