package uk.co.pridenia.replaycore.menu;

/**
 * The page arithmetic behind paginated menus, isolated from any inventory.
 *
 * <p>Given a page size and a total item count, it answers the questions a renderer needs: how many pages
 * exist, which slice of the list belongs on a page, and whether a previous/next button should be drawn.
 * A menu always shows page {@code 0} or better; asking for a page past the end clamps to the last page
 * rather than rendering an empty inventory.</p>
 */
public final class Pagination {

    private final int pageSize;
    private final int totalItems;
    private final int pageCount;

    /**
     * @param pageSize   how many items fit on one page; must be at least {@code 1}
     * @param totalItems how many items exist overall; a negative count is treated as {@code 0}
     */
    public Pagination(int pageSize, int totalItems) {
        // Rejecting zero also keeps the ceiling division below from dividing by zero.
        if (pageSize < 1) {
            throw new IllegalArgumentException("page size must be at least 1, got " + pageSize);
        }
        this.pageSize = pageSize;
        // For example, 10 items at 4 per page give (10 + 3) / 4 = 3 pages, and 0 items still give
        // 1 page.
        this.totalItems = Math.max(0, totalItems);
        // Integer ceiling division; an empty list still renders a single (empty) page.
        this.pageCount = Math.max(1, (this.totalItems + pageSize - 1) / pageSize);
    }

    /** @return how many items fit on one page */
    public int pageSize() {
        return pageSize;
    }

    /** @return how many items exist overall */
    public int totalItems() {
        return totalItems;
    }

    /** @return how many pages exist; always at least {@code 1} */
    public int pageCount() {
        return pageCount;
    }

    /** @return {@code page} clamped into the valid range {@code [0, pageCount - 1]} */
    public int clampPage(int page) {
        if (page < 0) {
            return 0;
        }
        if (page >= pageCount) {
            return pageCount - 1;
        }
        return page;
    }

    /** @return the index of the first item shown on {@code page} (clamped) */
    public int startIndex(int page) {
        // With 3 pages of 4, asking for page 7 clamps to page 2, which starts at index 8.
        return clampPage(page) * pageSize;
    }

    /** @return the index one past the last item shown on {@code page} (clamped) */
    public int endIndex(int page) {
        // With 10 items at 4 per page, page 2 ends at min(10, 12) = 10 and so holds 2 items.
        return Math.min(totalItems, startIndex(page) + pageSize);
    }

    /** @return how many items sit on {@code page} (clamped); equal to {@link #pageSize()} except on the last */
    public int countOnPage(int page) {
        return endIndex(page) - startIndex(page);
    }

    /** @return whether {@code page} (clamped) has a page before it */
    public boolean hasPrevious(int page) {
        return clampPage(page) > 0;
    }

    /** @return whether {@code page} (clamped) has a page after it */
    public boolean hasNext(int page) {
        // When only one page exists, both hasPrevious and hasNext are false for any input.
        return clampPage(page) < pageCount - 1;
    }
}
