package uk.co.pridenia.replaycore.internal.modern;

/**
 * What to do when a player clicks a slot in the replay-browser menu: flip a page, cycle the sort
 * order, open a replay, or ignore the click (filler, placeholder, or an empty slot).
 */
public enum ListingAction {
  /** Step back one page. */
  PREV_PAGE,
  /** Step forward one page. */
  NEXT_PAGE,
  /** Rotate to the next sort order. */
  CYCLE_SORT,
  /** Open the replay on that slot. */
  OPEN_REPLAY,
  /** Filler, a placeholder, or an empty slot: the click is ignored. */
  NOTHING
}
