/*
 * Turns chat messages into start and end events for capture categories, tracking open triggers and
 * per-category cooldowns. setCategories swaps the volatile category list and prunes state for
 * categories that disappear. evaluateAll passes each message through TextFormatStripper and
 * lowercases it, expires stale triggers, then tries to close open triggers, and tries to open new
 * ones only when no end event was produced. Open triggers and last-fired ticks are guarded by the
 * instance lock, and time comes from an injectable Clock whose ticks the cooldown maths takes as
 * 20 per second.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TriggerTracker {
    /**
     * Queried on every evaluation, so the current server can change between messages.
     */
    public interface ServerIdSource {
        String getServerId();
    }

    public interface Clock {
        long currentTick();
    }

    public enum MatchPhase {
        NONE,
        START,
        END
    }

    public enum SenderType {
        PLAYER,
        SYSTEM
    }

    public static final class TriggerResult {
        /**
         * Shared result for messages that trigger nothing: phase NONE, null id and name, index 0.
         */
        public static final TriggerResult EMPTY = new TriggerResult(MatchPhase.NONE, null, null, 0);

        private final MatchPhase phase;
        private final String categoryId;
        private final String categoryName;
        /**
         * Count of open triggers right after the event: the new total for a start, the remaining
         * total for an end, so closing one of three open triggers reports 2.
         */
        private final int index;

        private TriggerResult(MatchPhase phase, String categoryId, String categoryName, int index) {
            this.phase = phase;
            this.categoryId = categoryId;
            this.categoryName = categoryName;
            this.index = index;
        }

        static TriggerResult ofStart(CaptureCategory category, int index) {
            return new TriggerResult(MatchPhase.START, category.getId(), category.getName(), index);
        }

        static TriggerResult ofEnd(CaptureCategory category, int index) {
            return new TriggerResult(MatchPhase.END, category.getId(), category.getName(), index);
        }

        public MatchPhase getPhase() {
            return phase;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public int getIndex() {
            return index;
        }
    }

    private static final ServerIdSource NO_SERVER_ID = new ServerIdSource() {
        @Override
        public String getServerId() {
            return null;
        }
    };
    private static final Clock SYSTEM_CLOCK = new Clock() {
        @Override
        public long currentTick() {
            // 50 ms per tick
            return System.currentTimeMillis() / 50L;
        }
    };
    /**
     * Converts cooldown seconds into ticks, matching the 50 ms ticks of the system clock.
     */
    private static final long TICKS_PER_SECOND = 20L;
    /**
     * Further starts for a category that already has 64 open triggers are ignored until one closes
     * or expires.
     */
    static final int MAX_ACTIVE_PER_CATEGORY = 64;
    /**
     * At 20 ticks per second, 288000 ticks is 14400 seconds, four hours, after which an unclosed
     * trigger expires.
     */
    private static final long DEFAULT_WINDOW_TICKS = 288000L;

    /**
     * An open trigger keeps the CaptureCategory object it started with, so the id and name
     * reported for it stay those of that object even after setCategories installs a new category
     * with the same id; matchedTokens holds the trimmed texts its start pattern captured.
     */
    private static final class ActiveTrigger {
        final CaptureCategory category;
        final long startedAtTick;
        final Set<String> matchedTokens;

        ActiveTrigger(CaptureCategory category, long startedAtTick, Set<String> matchedTokens) {
            this.category = category;
            this.startedAtTick = startedAtTick;
            this.matchedTokens = matchedTokens;
        }
    }

    private final ServerIdSource serverIdSource;
    private final Clock clock;
    /**
     * Volatile so getCategoryCount and the early empty check in evaluateAll can read it without
     * the lock; it is only assigned inside the lock.
     */
    private volatile List<CaptureCategory> categories = Collections.emptyList();
    private final List<ActiveTrigger> activeTriggers = new ArrayList<ActiveTrigger>();
    private long windowTicks = DEFAULT_WINDOW_TICKS;
    /**
     * Category id to the tick of its last end, expiry or removal; starts are checked against it
     * for cooldown, and starts themselves never update it.
     */
    private final Map<String, Long> lastFiredAt = new HashMap<String, Long>();

    public TriggerTracker() {
        this(NO_SERVER_ID, null);
    }

    public TriggerTracker(ServerIdSource serverIdSource) {
        this(serverIdSource, null);
    }

    public TriggerTracker(ServerIdSource serverIdSource, Clock clock) {
        // Null arguments fall back to a source that returns a null server id and to the system
        // clock.
        this.serverIdSource = serverIdSource == null ? NO_SERVER_ID : serverIdSource;
        this.clock = clock == null ? SYSTEM_CLOCK : clock;
    }

    /**
     * Changes how long triggers stay open; the new value applies at the next expiry pass.
     */
    synchronized void setWindowTicks(long windowTicks) {
        this.windowTicks = windowTicks;
    }

    public void setCategories(List<CaptureCategory> categories) {
        List<CaptureCategory> nextCategories = categories == null
            ? Collections.<CaptureCategory>emptyList()
            : Collections.unmodifiableList(categories);

        synchronized (this) {
            this.categories = nextCategories;
            long now = clock.currentTick();
            // Expiry runs first so triggers already past the window are dropped with the current
            // tick as their last-fired time.
            expireTriggers(now);

            Iterator<ActiveTrigger> activeIterator = activeTriggers.iterator();
            while (activeIterator.hasNext()) {
                ActiveTrigger trigger = activeIterator.next();
                if (findCategory(nextCategories, trigger.category.getId()) == null) {
                    lastFiredAt.put(trigger.category.getId(), Long.valueOf(now));
                    activeIterator.remove();
                }
            }

            // Cooldown entries for ids no longer listed are discarded, so a category removed and
            // later re-added starts with no cooldown pending.
            Iterator<Map.Entry<String, Long>> cooldownIterator = lastFiredAt.entrySet().iterator();
            while (cooldownIterator.hasNext()) {
                if (findCategory(nextCategories, cooldownIterator.next().getKey()) == null) {
                    cooldownIterator.remove();
                }
            }
        }
    }

    private static CaptureCategory findCategory(List<CaptureCategory> categories, String id) {
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getId().equals(id)) {
                return categories.get(i);
            }
        }
        return null;
    }

    public int getCategoryCount() {
        return categories.size();
    }

    public synchronized String getActiveCategoryName() {
        CategoryKey active = getActiveCategory();
        return active == null ? null : active.getName();
    }

    public synchronized CategoryKey getActiveCategory() {
        if (this.activeTriggers.isEmpty()) {
            return null;
        }

        // Picks the trigger with the latest start tick; '>=' lets a later list entry win ties, and
        // since triggers are appended in start order that is the most recently added one.
        ActiveTrigger newest = this.activeTriggers.get(0);
        for (int i = 1; i < this.activeTriggers.size(); i++) {
            ActiveTrigger trigger = this.activeTriggers.get(i);
            if (trigger.startedAtTick >= newest.startedAtTick) {
                newest = trigger;
            }
        }
        return new CategoryKey(newest.category.getId(), newest.category.getName());
    }

    public synchronized List<CategoryKey> getActiveCategories() {
        if (this.activeTriggers.isEmpty()) {
            return Collections.emptyList();
        }

        // Each category appears once, in the order of its oldest open trigger, even when it has
        // several open triggers.
        List<CategoryKey> out = new ArrayList<CategoryKey>();
        Set<String> seen = new HashSet<String>();
        for (int i = 0; i < this.activeTriggers.size(); i++) {
            CaptureCategory category = this.activeTriggers.get(i).category;
            if (seen.add(category.getId())) {
                out.add(new CategoryKey(category.getId(), category.getName()));
            }
        }
        return Collections.unmodifiableList(out);
    }

    public synchronized int getActiveCount() {
        return activeTriggers.size();
    }

    public TriggerResult evaluatePlayerMessage(String message) {
        // Treats the message as coming from a player with no sender name and returns only the
        // first event.
        return evaluateMessage(message, SenderType.PLAYER, null);
    }

    public TriggerResult evaluateMessage(String message, SenderType senderType, String senderUsername) {
        List<TriggerResult> results = evaluateAll(message, senderType, senderUsername);
        // When several events occur, only the first is returned, which is the one from the
        // earliest category in list order.
        return results.isEmpty() ? TriggerResult.EMPTY : results.get(0);
    }

    public List<TriggerResult> evaluateAll(String message, SenderType senderType, String senderUsername) {
        List<CaptureCategory> currentCategories = this.categories;
        // Returns before taking the lock, so nothing expires on a call with a null message or no
        // categories.
        if (currentCategories.isEmpty() || message == null) {
            return Collections.emptyList();
        }

        final SenderType type = senderType == null ? SenderType.PLAYER : senderType;
        // Stripping and lowercasing happen outside the lock; category matching receives this
        // lowercase text.
        final String lower = TextFormatStripper.strip(message).toLowerCase(java.util.Locale.ROOT);
        final String senderLower = senderUsername == null
            ? null
            : senderUsername.toLowerCase(java.util.Locale.ROOT);

        synchronized (this) {
            // Re-read under the lock so the loops use the list that setCategories last installed
            // and pruned state for.
            currentCategories = this.categories;
            final long now = clock.currentTick();
            expireTriggers(now);

            // End matches take precedence over new starts.
            final List<TriggerResult> results = new ArrayList<TriggerResult>();
            // Each category closes at most one trigger per message. Closing an open trigger checks
            // neither appliesToServer nor cooldown.
            for (int i = 0; i < currentCategories.size(); i++) {
                final CaptureCategory category = currentCategories.get(i);
                if (!matchesScope(category, type, senderLower)) {
                    continue;
                }
                List<ActiveTrigger> activeForCategory = activeTriggersFor(category.getId());
                if (activeForCategory.isEmpty()) {
                    // A standalone end: the category does not pair ends with starts.
                    if (!category.isRequireStartBeforeEnd() && category.appliesToServer(serverIdSource.getServerId())
                            && !isOnCooldown(category, now) && category.captureStart(lower) == null
                            && category.matchesEnd(lower)) {
                        lastFiredAt.put(category.getId(), Long.valueOf(now));
                        // A standalone end removes nothing, so its index is the unchanged open
                        // count, and it still starts the cooldown.
                        results.add(TriggerResult.ofEnd(category, activeTriggers.size()));
                    }
                    continue;
                }
                List<String> endTokens = category.captureEnd(lower);
                if (endTokens == null) {
                    continue;
                }
                // bestOverlap picks the open trigger sharing the most tokens with the end's
                // captures, falling back to the oldest.
                ActiveTrigger closing = bestOverlap(activeForCategory, toTokenSet(endTokens));
                activeTriggers.remove(closing);
                lastFiredAt.put(category.getId(), Long.valueOf(now));
                results.add(TriggerResult.ofEnd(closing.category, activeTriggers.size()));
            }
            // Returning here means a message that produces any end event opens no trigger, even
            // for other categories.
            if (!results.isEmpty()) {
                return Collections.unmodifiableList(results);
            }

            final String serverId = serverIdSource.getServerId();
            for (int i = 0; i < currentCategories.size(); i++) {
                final CaptureCategory category = currentCategories.get(i);
                if (!category.appliesToServer(serverId)) {
                    continue;
                }
                if (!matchesScope(category, type, senderLower)) {
                    continue;
                }
                if (isOnCooldown(category, now)) {
                    continue;
                }
                List<String> startTokens = category.captureStart(lower);
                if (startTokens != null) {
                    Set<String> tokens = toTokenSet(startTokens);
                    List<ActiveTrigger> activeForCategory = activeTriggersFor(category.getId());
                    // A start whose tokens match an open trigger of the same category is treated
                    // as a repeat and skipped.
                    if (hasOverlap(activeForCategory, tokens)) {
                        continue;
                    }
                    if (activeForCategory.size() >= MAX_ACTIVE_PER_CATEGORY) {
                        continue;
                    }
                    activeTriggers.add(new ActiveTrigger(category, now, tokens));
                    // The index is the new open count, so the first trigger opened reports 1.
                    results.add(TriggerResult.ofStart(category, activeTriggers.size()));
                }
            }
            return results.isEmpty()
                ? Collections.<TriggerResult>emptyList()
                : Collections.unmodifiableList(results);
        }
    }

    private static boolean matchesScope(CaptureCategory category, SenderType senderType, String senderLower) {
        // PLAYER and SYSTEM scopes require the matching sender type; any other scope accepts both,
        // and the sender exclusion check runs in every case.
        switch (category.getScope()) {
            case PLAYER:
                if (senderType != SenderType.PLAYER) {
                    return false;
                }
                break;
            case SYSTEM:
                if (senderType != SenderType.SYSTEM) {
                    return false;
                }
                break;
            default:
                break;
        }
        return !category.isExcluded(senderLower);
    }

    private boolean isOnCooldown(CaptureCategory category, long now) {
        if (category.getCooldownSeconds() <= 0) {
            return false;
        }
        Long last = lastFiredAt.get(category.getId());
        // A 30-second cooldown is 600 ticks, so after an end at tick 1000 starts are blocked
        // through tick 1599 and allowed from 1600.
        return last != null && now - last.longValue() < category.getCooldownSeconds() * TICKS_PER_SECOND;
    }

    private void expireTriggers(long now) {
        if (activeTriggers.isEmpty()) {
            return;
        }
        Iterator<ActiveTrigger> iterator = activeTriggers.iterator();
        while (iterator.hasNext()) {
            ActiveTrigger trigger = iterator.next();
            // A trigger expires once its age reaches the window: with the default, one started at
            // tick 100 is removed at tick 288100, and the expiry starts the cooldown as an end
            // would.
            if (now - trigger.startedAtTick < windowTicks) {
                continue;
            }
            iterator.remove();
            lastFiredAt.put(trigger.category.getId(), Long.valueOf(now));
        }
    }

    /**
     * Matches come back in start order; the shared empty list avoids an allocation when the
     * category has no open trigger.
     */
    private List<ActiveTrigger> activeTriggersFor(String categoryId) {
        List<ActiveTrigger> out = null;
        for (int i = 0; i < this.activeTriggers.size(); i++) {
            ActiveTrigger trigger = this.activeTriggers.get(i);
            if (!trigger.category.getId().equals(categoryId)) {
                continue;
            }
            if (out == null) {
                out = new ArrayList<ActiveTrigger>(4);
            }
            out.add(trigger);
        }
        return out == null ? Collections.<ActiveTrigger>emptyList() : out;
    }

    private static boolean hasOverlap(List<ActiveTrigger> candidates, Set<String> tokens) {
        if (candidates.isEmpty()) {
            return false;
        }
        // An empty token set counts as overlapping, so a start with no captured tokens is skipped
        // whenever the category already has an open trigger.
        if (tokens.isEmpty()) {
            return true;
        }
        for (int i = 0; i < candidates.size(); i++) {
            if (!Collections.disjoint(candidates.get(i).matchedTokens, tokens)) {
                return true;
            }
        }
        return false;
    }

    private static ActiveTrigger bestOverlap(List<ActiveTrigger> candidates, Set<String> tokens) {
        // Candidates must be non-empty; ties keep the earlier trigger, so with no shared tokens
        // the oldest closes, and open triggers {red} and {blue} with end tokens {blue} close the
        // second, overlap 1 against 0.
        ActiveTrigger best = candidates.get(0);
        int bestOverlap = countOverlap(best.matchedTokens, tokens);
        for (int i = 1; i < candidates.size(); i++) {
            ActiveTrigger candidate = candidates.get(i);
            int overlap = countOverlap(candidate.matchedTokens, tokens);
            if (overlap > bestOverlap) {
                best = candidate;
                bestOverlap = overlap;
            }
        }
        return best;
    }

    private static int countOverlap(Set<String> triggerTokens, Set<String> endTokens) {
        // An empty set on either side gives 0, which makes bestOverlap fall back to the oldest
        // trigger.
        if (triggerTokens.isEmpty() || endTokens.isEmpty()) {
            return 0;
        }
        int overlap = 0;
        for (String token : triggerTokens) {
            if (endTokens.contains(token)) {
                overlap++;
            }
        }
        return overlap;
    }

    /**
     * Trims each token and drops nulls and blanks, so ["red ", " ", null] becomes {"red"}; empty
     * or all-blank input gives the shared immutable empty set, which the tracker only ever reads.
     */
    private static Set<String> toTokenSet(List<String> tokens) {
        if (tokens.isEmpty()) {
            return Collections.emptySet();
        }
        HashSet<String> out = null;
        for (int i = 0; i < tokens.size(); i++) {
            String raw = tokens.get(i);
            String value = raw == null ? "" : raw.trim();
            if (value.isEmpty()) {
                continue;
            }
            if (out == null) {
                out = new HashSet<String>(tokens.size() * 2);
            }
            out.add(value);
        }
        return out == null ? Collections.<String>emptySet() : out;
    }

}
