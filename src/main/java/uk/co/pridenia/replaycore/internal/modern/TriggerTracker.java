package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Matches chat against the chat-trigger categories, tracking open start matches per category and
 * per-category cooldowns. All mutable state is guarded by this; categories is volatile so
 * findMatches can snapshot it without the lock.
 */
public final class TriggerTracker {

    public enum TriggerPhase {
        NONE,
        START,
        END
    }

    public enum SenderType {
        PLAYER,
        SYSTEM
    }

    /** One category transition caused by a chat message. */
    public static final class TriggerMatch {
        private final TriggerPhase phase;
        private final String categoryId;
        private final String categoryName;
        private final int activeCount;

        private TriggerMatch(TriggerPhase phase, TriggerCategory category, int activeCount) {
            this.phase = phase;
            this.categoryId = category.getId();
            this.categoryName = category.getName();
            this.activeCount = activeCount;
        }

        public TriggerPhase getPhase() {
            return phase;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public String getCategoryName() {
            return categoryName;
        }

        /** Open matches across all categories after this transition. */
        public int getActiveCount() {
            return activeCount;
        }
    }

    private static final long TICKS_PER_SECOND = 20L;
    static final int MAX_ACTIVE_PER_CATEGORY = 64;
    /**
     * 288000 ticks / 20 per second = 14400 s, i.e. 4 hours before an unclosed match expires.
     */
    private static final long WINDOW_TICKS = 288000L;

    private static final class ActiveMatch {
        final TriggerCategory category;
        final long startedAtTick;
        final Set<String> matchedTokens;

        ActiveMatch(TriggerCategory category, long startedAtTick, Set<String> matchedTokens) {
            this.category = category;
            this.startedAtTick = startedAtTick;
            this.matchedTokens = matchedTokens;
        }
    }

    private final Supplier<String> serverIdentity;
    private final LongSupplier clock;
    private volatile List<TriggerCategory> categories = Collections.emptyList();
    private final List<ActiveMatch> activeMatches = new ArrayList<ActiveMatch>();
    /**
     * Tick of the last end or expiry per category id. Starts never write it, so cooldown runs from
     * when a category last closed.
     */
    private final Map<String, Long> lastClosedAt = new HashMap<String, Long>();

    /** No server identity (only categories for every server apply) and a 50 ms wall-clock tick. */
    public TriggerTracker() {
        this(null, null);
    }

    /**
     * @param serverIdentity this server's id, matched against each category's server list
     * @param clock          the current server tick
     */
    public TriggerTracker(Supplier<String> serverIdentity, LongSupplier clock) {
        this.serverIdentity = serverIdentity == null ? () -> null : serverIdentity;
        this.clock = clock == null ? () -> System.currentTimeMillis() / 50L : clock;
    }

    /**
     * Replaces the categories. Open matches whose category id is gone are closed, and cooldowns
     * of removed ids are dropped, so a category added back later starts with no cooldown.
     */
    public void updateCategories(List<TriggerCategory> updated) {
        List<TriggerCategory> next = updated == null
                ? Collections.<TriggerCategory>emptyList()
                : Collections.unmodifiableList(new ArrayList<TriggerCategory>(updated));
        synchronized (this) {
            this.categories = next;
            long now = clock.getAsLong();
            expireMatches(now);
            Iterator<ActiveMatch> active = activeMatches.iterator();
            while (active.hasNext()) {
                ActiveMatch match = active.next();
                // Matches whose id is still present keep their old category instance, name included.
                if (findCategory(next, match.category.getId()) == null) {
                    lastClosedAt.put(match.category.getId(), now);
                    active.remove();
                }
            }
            lastClosedAt.keySet().removeIf(id -> findCategory(next, id) == null);
        }
    }

    private static TriggerCategory findCategory(List<TriggerCategory> categories, String id) {
        for (TriggerCategory category : categories) {
            if (category.getId().equals(id)) {
                return category;
            }
        }
        return null;
    }

    /**
     * One descriptor per open category, in order of first activation, even when several matches
     * of it are open.
     */
    public synchronized List<CategoryDescriptor> listActiveMatches() {
        if (activeMatches.isEmpty()) {
            return Collections.emptyList();
        }
        List<CategoryDescriptor> out = new ArrayList<CategoryDescriptor>();
        Set<String> seen = new HashSet<String>();
        for (ActiveMatch match : activeMatches) {
            if (seen.add(match.category.getId())) {
                out.add(new CategoryDescriptor(match.category.getId(), match.category.getName()));
            }
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Returns the transitions one message causes. Ends come first and, once any end fires, no
     * category can start on the same message.
     */
    public List<TriggerMatch> findMatches(String message, SenderType senderType, String senderName) {
        List<TriggerCategory> current = this.categories;
        if (current.isEmpty() || message == null) {
            return Collections.emptyList();
        }
        SenderType type = senderType == null ? SenderType.PLAYER : senderType;
        // Lowercased with Locale.ROOT so matching does not depend on the default locale.
        String lower = message.toLowerCase(Locale.ROOT);
        String senderLower = senderName == null ? null : senderName.toLowerCase(Locale.ROOT);

        synchronized (this) {
            long now = clock.getAsLong();
            expireMatches(now);
            List<TriggerMatch> results = new ArrayList<TriggerMatch>();
            String server = serverIdentity.get();
            // Each category closes at most one match per message.
            for (TriggerCategory category : current) {
                if (!matchesScope(category, type, senderLower)) {
                    continue;
                }
                List<ActiveMatch> open = activeFor(category.getId());
                if (open.isEmpty()) {
                    if (!category.isRequireStartBeforeEnd() && category.appliesToServer(server)
                            && !isOnCooldown(category, now) && category.captureStart(lower) == null
                            && category.captureEnd(lower) != null) {
                        // A standalone end: the category opted out of pairing ends with starts.
                        lastClosedAt.put(category.getId(), now);
                        results.add(new TriggerMatch(TriggerPhase.END, category, activeMatches.size()));
                    }
                    continue;
                }
                List<String> endTokens = category.captureEnd(lower);
                if (endTokens == null) {
                    continue;
                }
                // Closes the match sharing the most tokens with the end; ties go to the oldest.
                ActiveMatch closing = bestOverlap(open, toTokenSet(endTokens));
                activeMatches.remove(closing);
                lastClosedAt.put(category.getId(), now);
                results.add(new TriggerMatch(TriggerPhase.END, closing.category, activeMatches.size()));
            }
            if (!results.isEmpty()) {
                return Collections.unmodifiableList(results);
            }

            for (TriggerCategory category : current) {
                if (!category.appliesToServer(server) || !matchesScope(category, type, senderLower)
                        || isOnCooldown(category, now)) {
                    continue;
                }
                List<String> startTokens = category.captureStart(lower);
                if (startTokens != null) {
                    Set<String> tokens = toTokenSet(startTokens);
                    List<ActiveMatch> open = activeFor(category.getId());
                    // A start whose tokens overlap an open match of the same category is ignored.
                    // An empty token set overlaps any open match, so tokenless categories hold one.
                    if (hasOverlap(open, tokens) || open.size() >= MAX_ACTIVE_PER_CATEGORY) {
                        continue;
                    }
                    activeMatches.add(new ActiveMatch(category, now, tokens));
                    results.add(new TriggerMatch(TriggerPhase.START, category, activeMatches.size()));
                }
            }
            return results.isEmpty()
                    ? Collections.<TriggerMatch>emptyList()
                    : Collections.unmodifiableList(results);
        }
    }

    /**
     * PLAYER and SYSTEM scopes accept only their own sender type, BOTH accepts either. The sender
     * exclusion check runs last.
     */
    private static boolean matchesScope(TriggerCategory category, SenderType senderType, String senderLower) {
        if (category.getScope() == TriggerCategory.SenderScope.PLAYER && senderType != SenderType.PLAYER) {
            return false;
        }
        if (category.getScope() == TriggerCategory.SenderScope.SYSTEM && senderType != SenderType.SYSTEM) {
            return false;
        }
        return !category.isExcluded(senderLower);
    }

    private boolean isOnCooldown(TriggerCategory category, long now) {
        if (category.getCooldownSeconds() <= 0) {
            return false;
        }
        Long last = lastClosedAt.get(category.getId());
        // Cooldown seconds become ticks, e.g. 30 s -> 600 ticks.
        return last != null && now - last < category.getCooldownSeconds() * TICKS_PER_SECOND;
    }

    /** An expired match is closed like an end, stamping the cooldown, but produces no result. */
    private void expireMatches(long now) {
        Iterator<ActiveMatch> iterator = activeMatches.iterator();
        while (iterator.hasNext()) {
            ActiveMatch match = iterator.next();
            if (now - match.startedAtTick >= WINDOW_TICKS) {
                iterator.remove();
                lastClosedAt.put(match.category.getId(), now);
            }
        }
    }

    private List<ActiveMatch> activeFor(String categoryId) {
        List<ActiveMatch> out = new ArrayList<ActiveMatch>();
        for (ActiveMatch match : activeMatches) {
            if (match.category.getId().equals(categoryId)) {
                out.add(match);
            }
        }
        return out;
    }

    private static boolean hasOverlap(List<ActiveMatch> open, Set<String> tokens) {
        if (open.isEmpty()) {
            return false;
        }
        if (tokens.isEmpty()) {
            return true;
        }
        for (ActiveMatch match : open) {
            if (!Collections.disjoint(match.matchedTokens, tokens)) {
                return true;
            }
        }
        return false;
    }

    private static ActiveMatch bestOverlap(List<ActiveMatch> open, Set<String> tokens) {
        ActiveMatch best = open.get(0);
        int bestOverlap = countOverlap(best.matchedTokens, tokens);
        for (int i = 1; i < open.size(); i++) {
            int overlap = countOverlap(open.get(i).matchedTokens, tokens);
            if (overlap > bestOverlap) {
                best = open.get(i);
                bestOverlap = overlap;
            }
        }
        return best;
    }

    private static int countOverlap(Set<String> matchTokens, Set<String> endTokens) {
        int overlap = 0;
        for (String token : matchTokens) {
            if (endTokens.contains(token)) {
                overlap++;
            }
        }
        return overlap;
    }

    /** Tokens are trimmed, and blank ones dropped. */
    private static Set<String> toTokenSet(List<String> tokens) {
        Set<String> out = new HashSet<String>();
        for (String raw : tokens) {
            String value = raw == null ? "" : raw.trim();
            if (!value.isEmpty()) {
                out.add(value);
            }
        }
        return out;
    }
}
