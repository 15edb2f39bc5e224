/*
 * Single-method predicate that decides whether an IntegrationBookmark matches.
 */
package uk.co.pridenia.replaycore.internal.modern;

import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;

public interface BookmarkFilter {
    boolean matches(IntegrationBookmark bookmark);
}
