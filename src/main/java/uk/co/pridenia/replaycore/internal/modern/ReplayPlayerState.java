package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Snapshot of an entity's game state: health, max health, hunger, saturation, XP,
 * main and off hand items, armor[4], inventory[36], effects and optional
 * ping, absorption, held slot, remaining air, freeze ticks and XP progress values.
 */
public final class ReplayPlayerState {

    /**
     * After construction, armor and inventory are always exactly these lengths, so indexes 0-3 and
     * 0-35 need no bounds checks.
     */
    public static final int MAX_ARMOR_SLOTS = 4;
    public static final int MAX_INVENTORY_SLOTS = 36;
    public static final int MAX_EFFECTS = 64;
    /** Sentinel value indicating no target entity is set. */
    public static final int NO_TARGET = -1;
    /** Sentinel value indicating no id is set. */
    public static final int NO_ID = -1;
    /** Sentinel value indicating no index is set. */
    public static final int NO_INDEX = -1;

    private final double health;
    private final double maxHealth;
    private final int hunger;
    private final double saturation;
    private final int xp;
    private final ItemSnapshot mainHand;
    private final ItemSnapshot offHand;
    private final ItemSnapshot[] armor;
    private final ItemSnapshot[] inventory;
    private final List<ReplayEffect> effects;
    /** Ping in milliseconds; -1 = not set. */
    private final int ping;
    /** Absorption amount; 0 if not set. */
    private final double absorption;
    /** Held slot index (0-8); -1 = not set. */
    private final int heldSlot;
    /** Remaining air; -1 = not set. */
    private final int remainingAir;
    /** Freeze ticks; 0 = not set. */
    private final int freezeTicks;
    /** XP progress clamped to 0-1.0; 0 = not set. */
    private final double xpProgress;

    /**
     * Shorter constructors chain down with not-set defaults: ping -1, absorption 0, held slot
     * -1, remaining air -1, freeze ticks 0, XP progress 0.
     */
    public ReplayPlayerState(double health,
                             double maxHealth,
                             int hunger,
                             double saturation,
                             int xp,
                             ItemSnapshot mainHand,
                             ItemSnapshot offHand,
                             ItemSnapshot[] armor,
                             ItemSnapshot[] inventory,
                             List<ReplayEffect> effects) {
        this(health, maxHealth, hunger, saturation, xp, mainHand, offHand, armor, inventory, effects, -1);
    }

    public ReplayPlayerState(double health,
                             double maxHealth,
                             int hunger,
                             double saturation,
                             int xp,
                             ItemSnapshot mainHand,
                             ItemSnapshot offHand,
                             ItemSnapshot[] armor,
                             ItemSnapshot[] inventory,
                             List<ReplayEffect> effects,
                             int ping) {
        this(health, maxHealth, hunger, saturation, xp, mainHand, offHand, armor, inventory, effects, ping, 0.0);
    }

    public ReplayPlayerState(double health,
                             double maxHealth,
                             int hunger,
                             double saturation,
                             int xp,
                             ItemSnapshot mainHand,
                             ItemSnapshot offHand,
                             ItemSnapshot[] armor,
                             ItemSnapshot[] inventory,
                             List<ReplayEffect> effects,
                             int ping,
                             double absorption) {
        this(health, maxHealth, hunger, saturation, xp, mainHand, offHand, armor, inventory, effects, ping, absorption, -1);
    }

    /** Held slot values outside 0-8 are treated as not set. */
    public ReplayPlayerState(double health,
                             double maxHealth,
                             int hunger,
                             double saturation,
                             int xp,
                             ItemSnapshot mainHand,
                             ItemSnapshot offHand,
                             ItemSnapshot[] armor,
                             ItemSnapshot[] inventory,
                             List<ReplayEffect> effects,
                             int ping,
                             double absorption,
                             int heldSlot) {
        this(health, maxHealth, hunger, saturation, xp, mainHand, offHand, armor, inventory, effects, ping, absorption, heldSlot, -1, 0);
    }

    public ReplayPlayerState(double health,
                             double maxHealth,
                             int hunger,
                             double saturation,
                             int xp,
                             ItemSnapshot mainHand,
                             ItemSnapshot offHand,
                             ItemSnapshot[] armor,
                             ItemSnapshot[] inventory,
                             List<ReplayEffect> effects,
                             int ping,
                             double absorption,
                             int heldSlot,
                             int remainingAir,
                             int freezeTicks) {
        this(health, maxHealth, hunger, saturation, xp, mainHand, offHand, armor, inventory, effects, ping, absorption, heldSlot, remainingAir, freezeTicks, 0.0);
    }

    public ReplayPlayerState(double health,
                             double maxHealth,
                             int hunger,
                             double saturation,
                             int xp,
                             ItemSnapshot mainHand,
                             ItemSnapshot offHand,
                             ItemSnapshot[] armor,
                             ItemSnapshot[] inventory,
                             List<ReplayEffect> effects,
                             int ping,
                             double absorption,
                             int heldSlot,
                             int remainingAir,
                             int freezeTicks,
                             double xpProgress) {
        this.health = nonNegative(health);
        // Zero, negative and NaN max health values all become 20.0, since NaN > 0.0 is false.
        this.maxHealth = (maxHealth > 0.0) ? maxHealth : 20.0;
        // Negative hunger, xp and freeze ticks clamp to 0 rather than marking the value as unset.
        this.hunger = Math.max(0, hunger);
        this.saturation = nonNegative(saturation);
        this.xp = Math.max(0, xp);
        this.mainHand = mainHand;
        this.offHand = offHand;
        // Example: a 2-element armor array becomes length 4 with slots 2-3 null, and a 40-slot
        // inventory keeps its first 36 entries.
        this.armor = fitArray(armor, MAX_ARMOR_SLOTS);
        this.inventory = fitArray(inventory, MAX_INVENTORY_SLOTS);
        // The list is copied, so later changes to the caller's list do not show here; more than 64
        // effects keeps the first 64.
        if (effects == null || effects.isEmpty()) {
            this.effects = Collections.emptyList();
        } else if (effects.size() <= MAX_EFFECTS) {
            this.effects = Collections.unmodifiableList(new ArrayList<ReplayEffect>(effects));
        } else {
            this.effects = Collections.unmodifiableList(new ArrayList<ReplayEffect>(effects.subList(0, MAX_EFFECTS)));
        }
        // Any negative ping collapses to -1, so the != -1 check in hasPing covers all of them.
        this.ping = (ping < 0) ? -1 : ping;  // -1 = not set
        this.absorption = nonNegative(absorption);  // 0 if not set
        this.heldSlot = (heldSlot >= 0 && heldSlot <= 8) ? heldSlot : -1;  // 0-8 valid, else not set
        this.remainingAir = (remainingAir < 0) ? -1 : remainingAir;  // -1 = not set
        this.freezeTicks = Math.max(0, freezeTicks);
        this.xpProgress = clampUnit(xpProgress);  // 0-1 clamped, NaN/negative = 0
    }

    /**
     * NaN and negatives become 0.0; positive infinity passes through.
     */
    private static double nonNegative(double v) {
        return (Double.isNaN(v) || v < 0.0) ? 0.0 : v;
    }

    /**
     * Example: 1.5 gives 1.0, -0.2 or NaN gives 0.0, and 0.4 stays 0.4.
     */
    private static double clampUnit(double value) {
        if (Double.isNaN(value) || value <= 0.0) {
            return 0.0;
        }
        return value > 1.0 ? 1.0 : value;
    }

    /**
     * Copies element references only, so the stack objects are shared with the source array. A
     * null source yields an array of nulls.
     */
    private static ItemSnapshot[] fitArray(ItemSnapshot[] source, int size) {
        ItemSnapshot[] result = new ItemSnapshot[size];
        if (source != null) {
            System.arraycopy(source, 0, result, 0, Math.min(source.length, size));
        }
        return result;
    }

    public double getHealth() {
        return health;
    }

    public double getMaxHealth() {
        return maxHealth;
    }

    public int getHunger() {
        return hunger;
    }

    public double getSaturation() {
        return saturation;
    }

    public int getXp() {
        return xp;
    }

    public ItemSnapshot getMainHand() {
        return mainHand;
    }

    public ItemSnapshot getOffHand() {
        return offHand;
    }

    /** Armor slots, always of length 4. */
    public ItemSnapshot[] getArmor() {
        return armor;
    }

    /** Inventory slots, always of length 36. */
    public ItemSnapshot[] getInventory() {
        return inventory;
    }

    public List<ReplayEffect> getEffects() {
        return effects;
    }

    /** Ping; -1 = not set. */
    public int getPing() {
        return ping;
    }

    /** True if a ping is set. */
    public boolean hasPing() {
        return ping != -1;
    }

    /** Absorption amount; 0 if not set. */
    public double getAbsorption() {
        return absorption;
    }

    /** True if absorption > 0. */
    public boolean hasAbsorption() {
        return absorption > 0.0;
    }

    /** Held slot index (0-8); -1 if not set. */
    public int getHeldSlot() {
        return heldSlot;
    }

    /** True if held slot is set. */
    public boolean hasHeldSlot() {
        return heldSlot != -1;
    }

    /** Remaining air; -1 if not set. */
    public int getRemainingAir() {
        return remainingAir;
    }

    /** True if remaining air is set. */
    public boolean hasRemainingAir() {
        return remainingAir != -1;
    }

    /** Freeze ticks; 0 if not set. */
    public int getFreezeTicks() {
        return freezeTicks;
    }

    /** True when freeze ticks is greater than 0. */
    public boolean hasFreezeTicks() {
        return freezeTicks > 0;
    }

    /** XP progress (0-1.0), 0 if not set. */
    public double getXpProgress() {
        return xpProgress;
    }

    /** True when XP progress is greater than 0. */
    public boolean hasXpProgress() {
        return xpProgress > 0.0;
    }

    /**
     * Example: all stacks null and no effects gives 48 + 2 + 4 + 36 + 4 = 94.
     */
    public int estimateSize() {
        int total = 48  // fixed-size part
                + sizeOf(mainHand)
                + sizeOf(offHand);
        for (int i = 0; i < armor.length; i++) {
            total += sizeOf(armor[i]);
        }
        for (int i = 0; i < inventory.length; i++) {
            total += sizeOf(inventory[i]);
        }
        // effect count and entries
        total += 4 + effects.size() * 24;
        return total;
    }

    /**
     * A null stack counts as one byte.
     */
    private static int sizeOf(ItemSnapshot stack) {
        return stack == null ? 1 : stack.getSerializedSize();
    }
}
