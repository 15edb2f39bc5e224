package uk.co.pridenia.replaycore.internal.legacy;

/**
 * The action resulting from a click in the replay list GUI.
 */
public enum ListAction {
    /** Go to the previous results page. */
    PREV_PAGE,
    /** Go to the next results page. */
    NEXT_PAGE,
    /** Cycle to the next sort method. */
    CYCLE_SORT,
    /** Open the selected replay. */
    OPEN_REPLAY,
    /** Do nothing. */
    NOTHING
}
