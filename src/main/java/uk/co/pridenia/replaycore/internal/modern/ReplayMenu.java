package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The state and layout of the replay-browser menu: a chest-style GUI listing replays, 45 per page
 * in the first five rows, with a navigation row at the bottom (previous page, sort, filler, next
 * page).
 *
 * <p>This is the platform-neutral half of the menu: pagination, cycling sort modes, building the
 * item layout and hit-testing clicks by slot. Paging and sorting work on the full replay list held
 * here, so they need no further loading.
 */
public final class ReplayMenu {

  /** Total inventory slots (6 rows of 9). */
  public static final int SLOT_COUNT = 54;

  /** Replay buttons per page: the five-row content block (9 columns x 5 rows). */
  public static final int ITEMS_PER_PAGE = 45;

  /** Slot of the previous-page button (left end of the navigation row). */
  public static final int PREV_PAGE_SLOT = 45;

  /** Slot of the sort-mode control (second slot of the navigation row). */
  public static final int SORT_SLOT = 46;

  /** Slot of the next-page button (right end of the navigation row). */
  public static final int NEXT_PAGE_SLOT = 53;

  /** First/last slots of the navigation row filled with the filler item. */
  static final int FILLER_START_SLOT = 47;
  static final int FILLER_END_SLOT = 52;

  private final java.util.List<ReplaySummary> allReplays;
  private final SortOrder sortOrder;
  private final java.util.List<ReplaySummary> visibleReplays;
  private final int pageIndex;
  private final int pageCount;
  private final String title;
  private final String searchTerm;
  private final String errorMessage;

  /** One inventory position: its label, lore, and (for a replay button) the replay it opens. */
  public static final class MenuItem {

    /** What the slot does / how it should be styled. */
    public enum ItemType {
      REPLAY,
      PREV_PAGE,
      SORT,
      NEXT_PAGE,
      FILLER,
      EMPTY_PLACEHOLDER,
      ERROR_PLACEHOLDER,
    }

    private final ItemType type;
    private final String title;
    private final java.util.List<String> lore;
    private final String replayId;
    private final String highlight;

    private MenuItem(
        ItemType type,
        String title,
        java.util.List<String> lore,
        String replayId,
        String highlight) {
      this.type = type;
      this.title = title;
      // Lore is copied into an unmodifiable list, and null becomes empty. Items can therefore be
      // shared, as the filler is.
      this.lore =
          lore == null
              ? Collections.<String>emptyList()
              : Collections.unmodifiableList(new ArrayList<String>(lore));
      this.replayId = replayId;
      this.highlight = highlight;
    }

    public ItemType getType() {
      return type;
    }

    /** The display name for this slot. A single space on fillers. */
    public String getTitle() {
      return title;
    }

    /** Lore lines for this slot, in display order. Empty when the slot has no lore. */
    public java.util.List<String> getLore() {
      return lore;
    }

    /** Replay id this slot opens, or {@code null} for non-replay slots. */
    public String getReplayId() {
      return replayId;
    }

    /** The highlight text of a replay slot, or {@code null} for non-replay slots. */
    public String getHighlight() {
      return highlight;
    }
  }

  /**
   * Builds the menu for the given replays, sort order and page (clamped to the valid range).
   *
   * @param focusedReplayId the term used to build each replay's highlight, or blank/null for none
   */
  public ReplayMenu(
      String title, java.util.List<ReplaySummary> replays, SortOrder sortOrder, int pageIndex, String focusedReplayId) {
    this(title, replays, sortOrder, pageIndex, focusedReplayId, null);
  }

  private ReplayMenu(
      String title,
      java.util.List<ReplaySummary> replays,
      SortOrder sortOrder,
      int pageIndex,
      String focusedReplayId,
      String errorMessage) {
    this.title = title == null ? "" : title;
    // The list is copied, so later changes to the caller's list do not reach this menu.
    this.allReplays =
        replays == null ? Collections.<ReplaySummary>emptyList() : Collections.unmodifiableList(new ArrayList<ReplaySummary>(replays));
    this.sortOrder = sortOrder == null ? SortOrder.ALL : sortOrder;
    this.searchTerm = focusedReplayId == null ? "" : focusedReplayId.trim();
    this.errorMessage = errorMessage;
    // Sorting is always applied to the unsorted allReplays. Cycling sort order therefore starts
    // from the caller's order each time.
    this.visibleReplays = this.sortOrder.sortReplays(this.allReplays);
    // Ceiling division with a minimum of one page. For example, 0 replays gives 1 page, 45 gives 1
    // page and 46 gives 2 pages.
    int computedPageCount = Math.max(1, (visibleReplays.size() + ITEMS_PER_PAGE - 1) / ITEMS_PER_PAGE);
    this.pageCount = computedPageCount;
    // A negative page becomes 0, and a page past the end becomes the last page. With 2 pages, a
    // request for page 7 yields index 1.
    this.pageIndex = pageIndex < 0 ? 0 : Math.min(pageIndex, computedPageCount - 1);
  }

  public SortOrder getSortOrder() {
    return sortOrder;
  }

  public int getPageIndex() {
    return pageIndex;
  }

  public int getPageCount() {
    return pageCount;
  }

  public String getTitle() {
    return title;
  }

  public boolean hasError() {
    return errorMessage != null;
  }

  /** Same menu sorted by the next sort order, back on page 0. */
  public ReplayMenu cycleSort() {
    // The already-trimmed search term and the error message are carried over. An error menu
    // therefore stays an error menu after every transition.
    return new ReplayMenu(title, allReplays, sortOrder.next(), 0, searchTerm, errorMessage);
  }

  /** Same menu one page back, clamped at the first page. */
  public ReplayMenu previousPage() {
    return new ReplayMenu(title, allReplays, sortOrder, Math.max(0, pageIndex - 1), searchTerm, errorMessage);
  }

  /** Same menu one page forward, clamped at the last page. */
  public ReplayMenu nextPage() {
    return new ReplayMenu(title, allReplays, sortOrder, Math.min(pageCount - 1, pageIndex + 1), searchTerm, errorMessage);
  }

  /** Same menu sorted by {@code order}, back on page 0. */
  public ReplayMenu withSortOrder(SortOrder order) {
    return new ReplayMenu(title, allReplays, order, 0, searchTerm, errorMessage);
  }

  /** An error menu showing {@code message} instead of replays (no error when it is null). */
  public static ReplayMenu of(String gameTitle, String message) {
    // A null message gives an ordinary empty menu, not an error menu.
    return new ReplayMenu(gameTitle, Collections.<ReplaySummary>emptyList(), SortOrder.ALL, 0, null, message);
  }

  /** The inventory window title for the current page and sort mode. */
  public String getInventoryTitle() {
    if (hasError()) {
      return "Replays - " + title;
    }
    // For example, page index 1 of 3 under RECENCY reads "Replays - X (page 2/3, Recent)".
    if (pageCount > 1) {
      return "Replays - "
          + title
          + " (page "
          + (pageIndex + 1)
          + "/"
          + pageCount
          + ", "
          + sortOrder.getLabel()
          + ")";
    }
    return "Replays - " + title + " (" + sortOrder.getLabel() + ")";
  }

  /** All 54 slots in order: replay buttons first, then the navigation row. Empty slots are null. */
  public java.util.List<MenuItem> buildItems() {
    java.util.List<MenuItem> items = new ArrayList<MenuItem>(SLOT_COUNT);
    for (int i = 0; i < SLOT_COUNT; i++) {
      items.add(null);
    }
    if (hasError()) {
      // Slot 22 is the middle of the five-row block (row 2, column 4). Error menus return before
      // the navigation row is added, so slots 45 to 53 stay null.
      items.set(22, errorItem());
      return Collections.unmodifiableList(items);
    }
    if (visibleReplays.isEmpty()) {
      items.set(22, emptyItem());
      addNavigationItems(items);
      return Collections.unmodifiableList(items);
    }
    // Example: page index 1 with 100 replays shows replays 45 to 89 in slots 0 to 44.
    int start = pageIndex * ITEMS_PER_PAGE;
    int end = Math.min(visibleReplays.size(), start + ITEMS_PER_PAGE);
    // Slots restart at 0 on every page. At most 45 replays are placed, so they never reach the
    // navigation row.
    int slot = 0;
    for (int i = start; i < end; i++) {
      ReplaySummary replay = visibleReplays.get(i);
      items.set(slot, replayItem(replay));
      slot++;
    }
    addNavigationItems(items);
    return Collections.unmodifiableList(items);
  }

  private void addNavigationItems(java.util.List<MenuItem> items) {
    // The previous and next buttons appear only when there is a page to move to. Otherwise the
    // slot stays null, and actionAt applies the same page bounds.
    if (pageIndex > 0) {
      items.set(PREV_PAGE_SLOT, previousPageItem());
    }
    items.set(SORT_SLOT, sortItem());
    // One immutable filler instance fills slots 47 to 52.
    MenuItem filler = fillerItem();
    for (int slot = FILLER_START_SLOT; slot <= FILLER_END_SLOT; slot++) {
      items.set(slot, filler);
    }
    if (pageIndex < pageCount - 1) {
      items.set(NEXT_PAGE_SLOT, nextPageItem());
    }
  }

  private MenuItem replayItem(ReplaySummary replay) {
    String replayId = replay.getId();
    String displayName = replayTitle(replay);
    java.util.List<String> lore = replayLore(replay);
    String highlight = highlight(replayId);
    return new MenuItem(MenuItem.ItemType.REPLAY, displayName, lore, replayId, highlight);
  }

  private MenuItem previousPageItem() {
    java.util.List<String> lore = new ArrayList<String>();
    // pageIndex is 0-based, so it already equals the 1-based number of the previous page. For
    // example, index 2 (page 3) shows "Page 2 of N".
    lore.add("Page " + pageIndex + " of " + pageCount);
    lore.add("Click to go to previous page");
    return new MenuItem(MenuItem.ItemType.PREV_PAGE, "<- Previous page", lore, null, null);
  }

  private MenuItem nextPageItem() {
    java.util.List<String> lore = new ArrayList<String>();
    // Adding 2 turns the 0-based current index into the 1-based number of the next page. For
    // example, index 0 shows "Page 2 of N".
    lore.add("Page " + (pageIndex + 2) + " of " + pageCount);
    lore.add("Click to go to next page");
    return new MenuItem(MenuItem.ItemType.NEXT_PAGE, "Next page ->", lore, null, null);
  }

  private MenuItem sortItem() {
    java.util.List<String> lore = new ArrayList<String>();
    lore.add(sortOrder.getDescription());
    lore.add("Click to change sort order");
    lore.add("Current: " + sortOrder.getLabel());
    lore.add("Next: " + sortOrder.next().getLabel());
    return new MenuItem(MenuItem.ItemType.SORT, "Sort: " + sortOrder.getLabel(), lore, null, null);
  }

  /** A navigation-row filler slot with a blank label and no lore. */
  private static MenuItem fillerItem() {
    return new MenuItem(MenuItem.ItemType.FILLER, " ", Collections.<String>emptyList(), null, null);
  }

  private MenuItem emptyItem() {
    java.util.List<String> lore = new ArrayList<String>();
    lore.add("No replays have been recorded yet");
    lore.add("for " + title + ".");
    return new MenuItem(MenuItem.ItemType.EMPTY_PLACEHOLDER, "No replays found", lore, null, null);
  }

  private MenuItem errorItem() {
    java.util.List<String> lore = new ArrayList<String>();
    lore.add(errorMessage);
    lore.add("Please try again shortly.");
    return new MenuItem(MenuItem.ItemType.ERROR_PLACEHOLDER, "Could not load replays", lore, null, null);
  }

  /** The button's label: the optional name, else the replay id, else a neutral placeholder. */
  private static String replayTitle(ReplaySummary row) {
    String name = trimToNull(row.getDisplayName());
    String id = trimToNull(row.getId());
    if (name != null) {
      return name;
    }
    return id != null ? id : "Unknown replay";
  }

  /**
   * The button's lore: id, mode, server, date, length, quality, visibility and player count where
   * present, then an "open in browser" call-to-action.
   */
  private static java.util.List<String> replayLore(ReplaySummary row) {
    java.util.List<String> lore = new ArrayList<String>();
    String id = trimToNull(row.getId());
    if (id != null) {
      lore.add("ID: " + id);
    }
    String mode = trimToNull(row.getIntegration());
    if (mode != null) {
      lore.add("Game mode: " + mode);
    }
    String server = trimToNull(row.getServerName());
    if (server != null) {
      lore.add("Server: " + server);
    }
    String started = trimToNull(row.getStartedAt());
    if (started != null) {
      // Show only the leading date part (first 10 characters) when the value is long enough.
      String date = started.length() >= 10 ? started.substring(0, 10) : started;
      lore.add("Date: " + date);
    }
    String length = ReplayFormatter.formatDuration(row.getDurationMs());
    if (length != null) {
      lore.add("Length: " + length);
    }
    String quality = trimToNull(row.getQuality());
    if (quality != null) {
      lore.add("Quality: " + quality);
    }
    String visibility = trimToNull(row.getVisibility());
    if (visibility != null) {
      lore.add("Visibility: " + visibility);
    }
    if (!row.getParticipants().isEmpty()) {
      int playerCount = row.getParticipants().size();
      lore.add("Players: " + playerCount);
    }
    // A blank line separates the replay details from the call-to-action.
    lore.add("");
    lore.add("Click to open in your browser");
    return lore;
  }

  /** The highlight text for a replay button, built from the search term (if any) and the id. */
  private String highlight(String replayId) {
    // An empty search term is passed as null, not as "".
    return ReplayFormatter.fillIdTemplate(searchTerm.isEmpty() ? null : searchTerm, replayId);
  }

  /**
   * The replay id on {@code slot}, or {@code null} when the slot is a navigation item, filler,
   * placeholder, empty, or out of range.
   */
  public String replayIdAt(int slot) {
    if (slot < 0 || slot >= SLOT_COUNT) {
      return null;
    }
    // Rebuilds the whole 54-slot layout on every call, so the result always matches what
    // buildItems shows.
    MenuItem item = buildItems().get(slot);
    if (item != null && item.getType() == MenuItem.ItemType.REPLAY) {
      return item.getReplayId();
    }
    return null;
  }

  /**
   * What {@code slot} is for: a page flip (only when that button is shown, i.e. not on the first /
   * last page), the sort cycle, or opening a replay. Any other slot - empty, filler, placeholder,
   * a hidden nav slot or out of range - is {@link ListingAction#NOTHING}.
   */
  public ListingAction actionAt(int slot) {
    if (slot < 0 || slot >= SLOT_COUNT) {
      return ListingAction.NOTHING;
    }
    // Navigation slots are decided by page bounds before building items. These conditions must
    // match the ones in addNavigationItems.
    if (slot == PREV_PAGE_SLOT && pageIndex > 0) {
      return ListingAction.PREV_PAGE;
    }
    if (slot == NEXT_PAGE_SLOT && pageIndex < pageCount - 1) {
      return ListingAction.NEXT_PAGE;
    }
    if (slot == SORT_SLOT && !hasError()) {
      return ListingAction.CYCLE_SORT;
    }
    MenuItem item = buildItems().get(slot);
    if (item != null && item.getType() == MenuItem.ItemType.REPLAY) {
      return ListingAction.OPEN_REPLAY;
    }
    return ListingAction.NOTHING;
  }

  /**
   * The highlight text of the replay on {@code slot}, or {@code null} for non-replay slots and
   * out-of-range slots.
   */
  public String replayNameAt(int slot) {
    if (slot < 0 || slot >= SLOT_COUNT) {
      return null;
    }
    MenuItem item = buildItems().get(slot);
    if (item != null && item.getType() == MenuItem.ItemType.REPLAY) {
      return item.getHighlight();
    }
    return null;
  }

  private static String trimToNull(String value) {
    if (value == null) {
      return null;
    }
    String trimmed = value.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }
}
