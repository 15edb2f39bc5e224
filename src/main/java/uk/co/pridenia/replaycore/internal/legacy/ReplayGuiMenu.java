/*
 * Builds an immutable model of a 54-slot replay browser page. Slots 0–44 hold replays taken in
 * order from the sorted list for the current page, and the bottom row holds the previous, sort,
 * filler and next controls. Paging and sort changes return a new instance built from the same
 * copied replay list and never change the current one. Click lookups (replayIdAt, replayUrlAt,
 * actionAt) rebuild the full slot list on every call. An error menu shows one message slot and
 * offers no actions.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Platform-neutral menu model for browsing a server's ReplayCore replays.
 *
 * <p>This class does not depend on any Minecraft API; it only produces labels and lore lines
 * for each inventory slot.</p>
 */
public final class ReplayGuiMenu {
    /**
     * Slots 0–44 hold replays and 45–53 form the control row.
     */
    public static final int SLOT_COUNT = 54;
    public static final int PREV_PAGE_SLOT = 45;
    public static final int PAGE_SIZE = 45;
    public static final int SORT_SLOT = 46;
    public static final int NEXT_PAGE_SLOT = 53;
    /**
     * Slots 47 through 52 inclusive, six in all, get the filler item.
     */
    static final int FILLER_START_SLOT = 47;
    static final int FILLER_END_SLOT = 52;

    private final List<ReplaySummary> replays;
    /**
     * The replay list after sort.sortReplays has been applied; paging and slot building index only
     * this list.
     */
    private final List<ReplaySummary> sortedReplays;
    private final ReplaySort sort;
    private final int pageIndex;
    private final int pageCount;
    private final String title;
    /**
     * Holds the trimmed replay URL template rather than a filter, and is empty when none was
     * given.
     */
    private final String filter;
    /**
     * Non-null only for menus made by create, which is what isError tests.
     */
    private final String errorMessage;

    /**
     * Creates an error menu. No replay actions are available while {@link #isError()} is true.
     */
    public static ReplayGuiMenu create(String title, String errorMessage) {
        // An error menu has no replays, the ALL sort, page 0 and no URL template.
        return new ReplayGuiMenu(title, Collections.emptyList(), ReplaySort.ALL, 0, null, errorMessage);
    }

    /**
     * Creates a normal menu page.
     */
    public ReplayGuiMenu(String title, List<ReplaySummary> replays, ReplaySort sort, int pageIndex, String replayUrlTemplate) {
        this(title, replays, sort, pageIndex, replayUrlTemplate, null);
    }

    private ReplayGuiMenu(String title, List<ReplaySummary> replays, ReplaySort sort, int pageIndex,
                    String replayUrlTemplate, String errorMessage) {
        this.title = title == null ? "" : title;
        // The caller's list is copied before being wrapped, so later changes to it cannot shift
        // pages in this menu.
        this.replays = replays == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<ReplaySummary>(replays));
        this.sort = sort == null ? ReplaySort.ALL : sort;
        this.filter = replayUrlTemplate == null ? "" : replayUrlTemplate.trim();
        this.errorMessage = errorMessage;
        this.sortedReplays = this.sort.sortReplays(this.replays);
        // Ceiling division with a floor of one page: 0 replays gives 1, 45 gives 1, 46 gives 2,
        // and 91 gives 3.
        int computedPageCount = Math.max(1, (this.sortedReplays.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        this.pageCount = computedPageCount;
        // Out-of-range pages are clamped. For example, -3 becomes 0, and 5 with 2 pages becomes 1.
        this.pageIndex = pageIndex < 0 ? 0 : Math.min(pageIndex, computedPageCount - 1);
    }

    public ReplaySort getSort() {
        return sort;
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

    public boolean isError() {
        return errorMessage != null;
    }

    public ReplayGuiMenu nextSort() {
        // Changing the sort returns to the first page, because items move between pages.
        return new ReplayGuiMenu(title, replays, sort.next(), 0, filter, errorMessage);
    }

    public ReplayGuiMenu previousPage() {
        // At either end the clamp yields a menu equal to this one rather than an invalid page.
        return new ReplayGuiMenu(title, replays, sort, Math.max(0, pageIndex - 1), filter, errorMessage);
    }

    public ReplayGuiMenu nextPage() {
        return new ReplayGuiMenu(title, replays, sort, Math.min(pageCount - 1, pageIndex + 1), filter, errorMessage);
    }

    public ReplayGuiMenu withSort(ReplaySort newSort) {
        // A null sort becomes ALL in the constructor.
        return new ReplayGuiMenu(title, replays, newSort, 0, filter, errorMessage);
    }

    public String describe() {
        if (isError()) {
            return "Replays - " + title;
        }
        // Page position appears in the title only when there is more than one page.
        if (pageCount > 1) {
            return "Replays - " + title + " (page " + (pageIndex + 1) + "/" + pageCount + ", " + sort.getLabel() + ")";
        }
        return "Replays - " + title + " (" + sort.getLabel() + ")";
    }

    public List<MenuSlot> buildSlots() {
        List<MenuSlot> slots = new ArrayList<MenuSlot>(SLOT_COUNT);
        // Every slot starts as null so later set calls can address it by index, and any slot left
        // null is empty.
        for (int i = 0; i < SLOT_COUNT; i++) {
            slots.add(null);
        }

        if (isError()) {
            // Index 22 is the middle of slots 0–44. Controls are not added here, so an error menu
            // has no navigation or sort button.
            slots.set(22, errorSlot());
            return Collections.unmodifiableList(slots);
        }

        if (sortedReplays.isEmpty()) {
            // With no replays there is one page, so addControls adds only the sort button and the
            // filler.
            slots.set(22, emptySlot());
            addControls(slots);
            return Collections.unmodifiableList(slots);
        }

        // With 100 replays, page 1 covers indices 45–89, and page 2 covers 90–99, filling slots
        // 0–9 with the rest left null.
        int start = pageIndex * PAGE_SIZE;
        int end = Math.min(sortedReplays.size(), start + PAGE_SIZE);
        int slot = 0;
        for (int i = start; i < end; i++) {
            slots.set(slot++, toMenuSlot(sortedReplays.get(i)));
        }
        addControls(slots);
        return Collections.unmodifiableList(slots);
    }

    private void addControls(List<MenuSlot> slots) {
        // On the first page slot 45 stays null, matching the check in actionAt.
        if (pageIndex > 0) {
            slots.set(PREV_PAGE_SLOT, previousPageSlot());
        }

        slots.set(SORT_SLOT, sortSlot());
        // One filler instance, which cannot be changed, is shared by all six slots.
        MenuSlot filler = fillerSlot();
        for (int slot = FILLER_START_SLOT; slot <= FILLER_END_SLOT; slot++) {
            slots.set(slot, filler);
        }

        // On the last page slot 53 stays null.
        if (pageIndex < pageCount - 1) {
            slots.set(NEXT_PAGE_SLOT, nextPageSlot());
        }
    }

    private MenuSlot toMenuSlot(ReplaySummary replay) {
        String id = replay.getId();
        String itemTitle = replayTitle(replay);
        List<String> lines = replayDetails(replay);
        String url = replayUrl(id);
        return new MenuSlot(MenuSlot.SlotKind.REPLAY, itemTitle, lines, id, url);
    }

    private MenuSlot previousPageSlot() {
        List<String> lines = new ArrayList<String>();
        // pageIndex is zero-based, so its own value is the one-based number of the previous page.
        // For example, pageIndex 2 shows "Page 2".
        lines.add("Page " + pageIndex + " of " + pageCount);
        lines.add("Click to go to previous page");
        return new MenuSlot(MenuSlot.SlotKind.PREV_PAGE, "<- Previous page", lines, null, null);
    }

    private MenuSlot nextPageSlot() {
        List<String> lines = new ArrayList<String>();
        // pageIndex + 2 is the one-based number of the next page. For example, pageIndex 0 shows
        // "Page 2".
        lines.add("Page " + (pageIndex + 2) + " of " + pageCount);
        lines.add("Click to go to next page");
        return new MenuSlot(MenuSlot.SlotKind.NEXT_PAGE, "Next page ->", lines, null, null);
    }

    private MenuSlot sortSlot() {
        List<String> lines = new ArrayList<String>();
        lines.add(sort.getDescription());
        lines.add("Click to change sort order");
        lines.add("Current: " + sort.getLabel());
        // Shows which sort a click will switch to, using the same sort.next() that nextSort
        // applies.
        lines.add("Next: " + sort.next().getLabel());
        return new MenuSlot(MenuSlot.SlotKind.SORT, "Sort: " + sort.getLabel(), lines, null, null);
    }

    private static MenuSlot fillerSlot() {
        return new MenuSlot(MenuSlot.SlotKind.FILLER, " ", Collections.<String>emptyList(), null, null);
    }

    private MenuSlot emptySlot() {
        List<String> lines = new ArrayList<String>();
        lines.add("No replays have been recorded yet");
        lines.add("for " + title + ".");
        return new MenuSlot(MenuSlot.SlotKind.EMPTY_PLACEHOLDER, "No replays found", lines, null, null);
    }

    private MenuSlot errorSlot() {
        List<String> lines = new ArrayList<String>();
        lines.add(errorMessage);
        lines.add("Please try again shortly.");
        return new MenuSlot(MenuSlot.SlotKind.ERROR_PLACEHOLDER, "Could not load replays", lines, null, null);
    }

    /**
     * Picks the first of the trimmed title, then the trimmed id, then a fixed text, so a blank
     * title falls back to the id.
     */
    private static String replayTitle(ReplaySummary replay) {
        String title = trimToNull(replay.getTitle());
        String id = trimToNull(replay.getId());
        if (title != null) {
            return title;
        }
        if (id != null) {
            return id;
        }
        return "Unknown replay";
    }

    private static List<String> replayDetails(ReplaySummary replay) {
        List<String> lines = new ArrayList<String>();

        // Each detail line is added only when its trimmed value is non-blank, so missing fields
        // leave no empty labels.
        String id = trimToNull(replay.getId());
        if (id != null) {
            lines.add("ID: " + id);
        }

        String gameMode = trimToNull(replay.getGameMode());
        if (gameMode != null) {
            lines.add("Game mode: " + gameMode);
        }

        String server = trimToNull(replay.getServer());
        if (server != null) {
            lines.add("Server: " + server);
        }

        String createdAt = trimToNull(replay.getCreatedAt());
        if (createdAt != null) {
            // Keeps only the first ten characters of the timestamp, and values shorter than ten
            // are shown whole.
            String date = createdAt.length() >= 10 ? createdAt.substring(0, 10) : createdAt;
            lines.add("Date: " + date);
        }

        // A null from formatDuration omits the Length line.
        String length = ReplayFormatter.formatDuration(replay.getDuration());
        if (length != null) {
            lines.add("Length: " + length);
        }

        String quality = trimToNull(replay.getQuality());
        if (quality != null) {
            lines.add("Quality: " + quality);
        }

        String visibility = trimToNull(replay.getVisibility());
        if (visibility != null) {
            lines.add("Visibility: " + visibility);
        }

        // Shows only the player count, never the names, and omits the line when there are no
        // players.
        if (!replay.getPlayers().isEmpty()) {
            int participants = replay.getPlayers().size();
            lines.add("Players: " + participants);
        }

        // The blank line separates the details from the click hint.
        lines.add("");
        lines.add("Click to open in your browser");
        return lines;
    }

    private String replayUrl(String id) {
        // An empty template is passed on as null.
        return ReplayFormatter.fillTemplate(filter.isEmpty() ? null : filter, id);
    }

    /**
     * Out-of-range slots give null, and so do control, filler, placeholder and empty slots. Only
     * replay slots carry an id.
     */
    public String replayIdAt(int slot) {
        if (slot < 0 || slot >= SLOT_COUNT) {
            return null;
        }
        MenuSlot menuSlot = buildSlots().get(slot);
        return menuSlot != null && menuSlot.getKind() == MenuSlot.SlotKind.REPLAY
                ? menuSlot.getId()
                : null;
    }

    public String replayUrlAt(int slot) {
        if (slot < 0 || slot >= SLOT_COUNT) {
            return null;
        }
        MenuSlot menuSlot = buildSlots().get(slot);
        return menuSlot != null && menuSlot.getKind() == MenuSlot.SlotKind.REPLAY
                ? menuSlot.getUrl()
                : null;
    }

    public ListAction actionAt(int slot) {
        if (slot < 0 || slot >= SLOT_COUNT) {
            return ListAction.NOTHING;
        }
        // The page and sort controls are decided from the same conditions addControls uses,
        // without building slots. In error mode pageIndex is 0 and pageCount is 1, so neither page
        // button applies.
        if (slot == PREV_PAGE_SLOT && pageIndex > 0) {
            return ListAction.PREV_PAGE;
        }
        if (slot == NEXT_PAGE_SLOT && pageIndex < pageCount - 1) {
            return ListAction.NEXT_PAGE;
        }
        // In error mode slot 46 is empty, so the sort action is withheld there.
        if (slot == SORT_SLOT && !isError()) {
            return ListAction.CYCLE_SORT;
        }

        // Any other slot counts as a click target only when it holds a replay.
        MenuSlot menuSlot = buildSlots().get(slot);
        return menuSlot != null && menuSlot.getKind() == MenuSlot.SlotKind.REPLAY
                ? ListAction.OPEN_REPLAY
                : ListAction.NOTHING;
    }

    /**
     * Both null and whitespace-only input become null, so callers need a single check.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * A resolved replay-menu slot.
     */
    public static final class MenuSlot {
        public enum SlotKind {
            REPLAY,
            PREV_PAGE,
            SORT,
            NEXT_PAGE,
            FILLER,
            EMPTY_PLACEHOLDER,
            ERROR_PLACEHOLDER
        }

        private final SlotKind kind;
        private final String title;
        private final List<String> lines;
        private final String id;
        private final String url;

        /**
         * The lore lines are copied into an unmodifiable list, and null becomes an empty list.
         */
        private MenuSlot(SlotKind kind, String title, List<String> lines, String id, String url) {
            this.kind = kind;
            this.title = title;
            this.lines = lines == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<String>(lines));
            this.id = id;
            this.url = url;
        }

        public SlotKind getKind() {
            return kind;
        }

        public String getTitle() {
            return title;
        }

        public List<String> getLines() {
            return lines;
        }

        public String getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }
    }
}
