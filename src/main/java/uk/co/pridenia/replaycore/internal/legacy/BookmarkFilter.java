/*
 * Predicate over integration bookmarks that says whether each one passes.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;

public interface BookmarkFilter {

    boolean matches(IntegrationBookmark bookmark);
}
