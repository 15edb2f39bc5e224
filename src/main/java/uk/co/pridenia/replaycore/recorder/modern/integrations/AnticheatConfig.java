package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The immutable, parsed {@code anticheat} config block: scopes, rules, glob matchers, stateful
 * rule slots and the ring-buffer capacity the engine needs.
 *
 * The raw YAML is parsed into this typed shape in one place, defensively: operator input is
 * range-clamped and bad entries are reported through {@code warnings} and skipped, never thrown.
 */
public final class AnticheatConfig {

    /** Upper bound on scopes; anything beyond is ignored with a warning. */
    static final int MAX_SCOPES = 32;
    /** Upper bound on rules per scope; anything beyond is ignored with a warning. */
    static final int MAX_RULES_PER_SCOPE = 64;
    /**
     * Clip lookback bounds in seconds. Configured values outside 1..3600 are clamped with a
     * warning, and an absent value uses 30.
     */
    static final int MIN_CLIP_LOOKBACK_SECONDS = 1;
    static final int MAX_CLIP_LOOKBACK_SECONDS = 3_600;
    static final int DEFAULT_CLIP_LOOKBACK_SECONDS = 30;

    private final boolean enabled;
    private final AnticheatRuleEngine engine;

    private AnticheatConfig(boolean enabled, AnticheatRuleEngine engine) {
        this.enabled = enabled;
        this.engine = engine;
    }

    /** The {@code anticheat.enabled} flag. */
    public boolean enabled() {
        return enabled;
    }

    /** The compiled rule engine. Never {@code null}. */
    public AnticheatRuleEngine engine() {
        return engine;
    }

    /** Enabled, with the single default bookmark-everything rule: every flag lands as a bookmark. */
    public static AnticheatConfig defaults() {
        return new AnticheatConfig(true, defaultEngine());
    }

    /**
     * Parses the raw {@code anticheat} block, sizing cooldown slots and ring capacity from the rules.
     *
     * @param enabled  the {@code anticheat.enabled} flag as read from YAML
     * @param rawScopes the raw {@code anticheat.scopes} list, or null
     * @param warnings sink for human-readable operator warnings (bad values, oversize inputs)
     */
    public static AnticheatConfig parse(boolean enabled, List<?> rawScopes, Consumer<String> warnings) {
        // A missing or empty scope list is not an error: it yields the bookmark-everything default
        // with no warning.
        if (rawScopes == null || rawScopes.isEmpty()) {
            return new AnticheatConfig(enabled, defaultEngine());
        }
        List<AnticheatScope> scopes = new ArrayList<>();
        // Single-element arrays act as counters shared across every parseScope/parseRule call:
        // total cooldown slots over all scopes, and the largest threshold seen. Capacity starts at
        // 1, the smallest ring the engine allows.
        int[] cooldownSlots = {0};
        int[] ringCapacity = {1};
        int scopeCount = 0;
        for (Object rawScope : rawScopes) {
            // Only successfully parsed scopes count toward MAX_SCOPES, so skipped non-mapping
            // entries do not use up the limit.
            if (scopeCount >= MAX_SCOPES) {
                warnings.accept("anticheat: more than " + MAX_SCOPES + " scopes configured; the rest are ignored.");
                break;
            }
            if (!(rawScope instanceof Map<?, ?>)) {
                warnings.accept("anticheat: a scope entry is not a mapping and was ignored.");
                continue;
            }
            AnticheatScope scope = parseScope((Map<?, ?>) rawScope, cooldownSlots, ringCapacity, warnings);
            if (scope != null) {
                scopes.add(scope);
                scopeCount++;
            }
        }
        if (scopes.isEmpty()) {
            // Explicit config but nothing valid inside: fall back to the default rather than
            // recording nothing. The warnings already explain why.
            warnings.accept("anticheat: no valid scope was parsed; falling back to the default "
                + "bookmark-everything rule.");
            return new AnticheatConfig(enabled, defaultEngine());
        }
        return new AnticheatConfig(enabled, new AnticheatRuleEngine(scopes, cooldownSlots[0], ringCapacity[0]));
    }

    private static AnticheatScope parseScope(Map<?, ?> map, int[] cooldownSlots, int[] ringCapacity, Consumer<String> warnings) {
        String name = asString(map.get("name"), "scope");
        AnticheatGlob worlds = AnticheatGlob.compile(asString(map.get("worlds"), "*"));
        Object rawRules = map.get("rules");
        List<AnticheatRule> rules = new ArrayList<>();
        // A missing or non-list rules value gives an empty rule list rather than dropping the
        // scope.
        if (rawRules instanceof List<?>) {
            int ruleCount = 0;
            for (Object rawRule : (List<?>) rawRules) {
                if (ruleCount >= MAX_RULES_PER_SCOPE) {
                    warnings.accept("anticheat: scope '" + name + "' has more than " + MAX_RULES_PER_SCOPE
                        + " rules; the rest are ignored.");
                    break;
                }
                if (!(rawRule instanceof Map<?, ?>)) {
                    warnings.accept("anticheat: scope '" + name + "' has a rule that is not a mapping; it was ignored.");
                    continue;
                }
                AnticheatRule rule = parseRule((Map<?, ?>) rawRule, name, cooldownSlots, ringCapacity, warnings);
                rules.add(rule);
                ruleCount++;
            }
        }
        if (rules.isEmpty()) {
            // A scope without rules is almost certainly a mistake, but it is not a crash.
            warnings.accept("anticheat: scope '" + name + "' has no rules; every flag in it is recorded only.");
        }
        return new AnticheatScope(worlds, rules);
    }

    private static AnticheatRule parseRule(Map<?, ?> map, String scopeName, int[] cooldownSlots, int[] ringCapacity, Consumer<String> warnings) {
        AnticheatGlob checks = AnticheatGlob.compile(asString(map.get("check"), "*"));
        AnticheatGlob sources = AnticheatGlob.compile(asString(map.get("source"), "*"));
        int minVl = asInt(map.get("min-vl"), 0, 0, Integer.MAX_VALUE, "min-vl", scopeName, warnings);
        // Threshold is capped at the engine's ring limit so a ring can always hold enough
        // timestamps to reach it.
        int threshold = asInt(map.get("threshold"), 0, 0, AnticheatRuleEngine.MAX_RING_CAPACITY, "threshold", scopeName, warnings);
        int windowSeconds = asInt(map.get("window-seconds"), 0, 0, Integer.MAX_VALUE, "window-seconds", scopeName, warnings);
        AnticheatAction action = AnticheatAction.parse(
            asString(map.get("action"), "bookmark"),
            message -> warnings.accept("anticheat: scope '" + scopeName + "': " + message));
        int clipSeconds = asInt(map.get("clip-lookback-seconds"),
            DEFAULT_CLIP_LOOKBACK_SECONDS, MIN_CLIP_LOOKBACK_SECONDS, MAX_CLIP_LOOKBACK_SECONDS,
            "clip-lookback-seconds", scopeName, warnings);
        int cooldownSeconds = asInt(map.get("cooldown-seconds"), 0, 0, Integer.MAX_VALUE, "cooldown-seconds", scopeName, warnings);

        // Thresholds of 0 and 1 both mean firing on every matching flag; only values above 1 need
        // a window.
        if (threshold > 1 && windowSeconds <= 0) {
            // A count threshold with no window can never be evaluated; drop the threshold.
            warnings.accept("anticheat: scope '" + scopeName + "': a threshold of " + threshold
                + " needs a positive window-seconds; treating the rule as firing on every matching flag.");
            threshold = 0;
        }
        // All rings share one capacity, the largest threshold of any rule. For example, thresholds
        // 5 and 20 give every ring 20 slots.
        if (threshold > 1) {
            ringCapacity[0] = Math.max(ringCapacity[0], threshold);
        }
        int cooldownIndex = -1;
        if (cooldownSeconds > 0) {
            // Slots are handed out sequentially across all scopes, so each cooldown rule gets a
            // unique index and the final count equals the number of cooldown rules.
            cooldownIndex = cooldownSlots[0]++;
        }
        // The long cast happens before multiplying, so large second values cannot overflow int.
        // For example, 3,000,000 seconds becomes 3,000,000,000 ms.
        return new AnticheatRule(sources, checks, minVl, threshold, (long) windowSeconds * 1000L,
            action, clipSeconds, (long) cooldownSeconds * 1000L, cooldownIndex);
    }

    /** The default: one scope, one stateless rule, bookmark every flag. */
    private static AnticheatRuleEngine defaultEngine() {
        List<AnticheatRule> rules = new ArrayList<>(1);
        rules.add(new AnticheatRule(AnticheatGlob.compile("*"), AnticheatGlob.compile("*"),
            0, 0, 0L, AnticheatAction.BOOKMARK, DEFAULT_CLIP_LOOKBACK_SECONDS, 0L, -1));
        List<AnticheatScope> scopes = Collections.singletonList(
            new AnticheatScope(AnticheatGlob.compile("*"), rules));
        return new AnticheatRuleEngine(scopes, 0, 1);
    }

    /**
     * Blank strings count as absent, so "  " takes the fallback just like a missing key.
     */
    private static String asString(Object value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? fallback : text;
    }

    private static int asInt(Object value, int fallback, int min, int max, String key, String scopeName, Consumer<String> warnings) {
        if (value == null) {
            return clamp(fallback, min, max);
        }
        int parsed;
        if (value instanceof Number) {
            // Number.intValue truncates, so a YAML value of 2.9 becomes 2.
            parsed = ((Number) value).intValue();
        } else {
            try {
                parsed = Integer.parseInt(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                warnings.accept("anticheat: scope '" + scopeName + "': '" + key + "' value '" + value
                    + "' is not a whole number; using " + fallback + ".");
                return clamp(fallback, min, max);
            }
        }
        int clamped = clamp(parsed, min, max);
        if (clamped != parsed) {
            warnings.accept("anticheat: scope '" + scopeName + "': '" + key + "' value " + parsed
                + " is out of range; clamped to " + clamped + ".");
        }
        return clamped;
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }
}
