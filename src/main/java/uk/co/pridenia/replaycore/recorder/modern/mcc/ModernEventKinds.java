/*
 * Lists the integer kind codes that listeners pass to EventSink.write as the first argument, and
 * maps each code to an importance weight. The codes identify event types in the written stream, so
 * changing a value changes how existing records are read.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

final class ModernEventKinds {

    /**
     * Codes are grouped by range with gaps between groups. Any new kind must use a value that no
     * other constant in this class already has.
     */
    static final int PLAYER_RESPAWN = 0x09;
    static final int PLAYER_DAMAGE = 0x0C;
    static final int PLAYER_DEATH = 0x0D;
    static final int PLAYER_KILL = 0x0E;

    static final int CHAT = 0x10;
    static final int COMMAND = 0x11;

    static final int ENTITY_DAMAGE = 0x1F;
    static final int ENTITY_DEATH = 0x20;
    static final int ENTITY_CHANGE_BLOCK = 0x21;
    static final int ENTITY_TARGET = 0x22;
    static final int ENTITY_TAME = 0x23;
    static final int PROJECTILE_LAUNCH = 0x24;
    static final int PROJECTILE_HIT = 0x25;
    static final int ENTITY_PORTAL = 0x26;
    static final int PLAYER_PORTAL = 0x27;
    static final int PLAYER_CHANGED_WORLD = 0x28;
    static final int EXPLOSION_PRIME = 0x29;
    static final int ENTITY_EXPLODE = 0x2A;
    static final int SCOREBOARD_OBJECTIVE_CREATE = 0x2B;
    static final int SCOREBOARD_OBJECTIVE_UPDATE = 0x2C;
    static final int SCOREBOARD_OBJECTIVE_REMOVE = 0x2D;
    static final int SCOREBOARD_SCORE_UPDATE = 0x2E;
    static final int SCOREBOARD_TEAM_CREATE = 0x2F;
    static final int SCOREBOARD_TEAM_UPDATE = 0x30;
    static final int ENTITY_MOUNT = 0x31;
    static final int ENTITY_DISMOUNT = 0x32;
    static final int ITEM_PICKUP = 0x33;
    static final int ITEM_DROP = 0x34;
    static final int POTION_EFFECT = 0x35;
    static final int SERVER_METRICS = 0x36;

    static final int SOUND_EVENT = 0x40;
    static final int SCOREBOARD_STATE = 0x41;
    static final int MELEE_HIT = 0x42;
    static final int MELEE_KNOCKBACK = 0x43;
    static final int MELEE_FLAGS = 0x44;
    static final int ANVIL_USE = 0x45;
    static final int ANVIL_DROP_DAMAGE = 0x46;
    static final int FISHING_STATE = 0x47;
    static final int AREA_EFFECT_DAMAGE = 0x48;
    /**
     * Here the declaration order does not follow the values: 0x4A comes before 0x49. Look codes up
     * by value, not by position.
     */
    static final int MACE_SMASH = 0x4A;
    static final int BOSS_BAR_SHOW = 0x49;
    static final int BOSS_BAR_UPDATE = 0x4B;
    static final int BOSS_BAR_HIDE = 0x4C;
    static final int WORLD_BORDER_UPDATE = 0x4D;
    static final int TITLE_SEND = 0x4E;
    static final int ACTION_BAR_SEND = 0x4F;
    static final int SYSTEM_CHAT = 0x50;
    static final int TITLE_CLEAR = 0x51;

    static final int PARTICLE = 0x52;
    static final int ENTITY_PLACE = 0x53;
    static final int ENTITY_KNOCKBACK = 0x54;
    static final int PISTON_MOVE = 0x55;
    static final int BELL_RING = 0x56;
    static final int SHULKER_STATE = 0x57;
    static final int PLAYER_GAME_MODE = 0x58;
    static final int RIPTIDE_LAUNCH = 0x59;
    static final int FIREWORK_BOOST = 0x5A;
    static final int PLAYER_TELEPORT = 0x5B;
    static final int MAP_CONTENT = 0x5C;
    static final int SHIELD_DISABLE = 0x5D;
    static final int ANTICHEAT_FLAG = 0x5E;
    static final int RESERVED_5F = 0x5F;

    /**
     * Only static constants and the static importance method are used, so this class is never
     * instantiated.
     */
    private ModernEventKinds() {
    }

    /**
     * Relative importance of an event kind; higher values mean more important.
     *
     * <ul>
     *   <li>1000 — deaths and kills.</li>
     *   <li>500 — damage, melee, mace smash, knockback and anti-cheat flags.</li>
     *   <li>200 — chat, command, system chat.</li>
     *   <li>100 — entity block changes and entity placement.</li>
     *   <li>50 — projectile launch/hit, riptide, firework boost, teleport.</li>
     *   <li>10 — everything else.</li>
     * </ul>
     */
    static int importance(int kind) {
        // Each constant appears in at most one case, because Java rejects duplicate labels. Any
        // int not listed, including unknown codes, falls to 10. Examples: importance(0x0D) is
        // 1000, importance(0x21) is 100, and importance(0x09), which is PLAYER_RESPAWN, is 10.
        return switch (kind) {
            case PLAYER_DAMAGE, MELEE_HIT, MELEE_KNOCKBACK, MELEE_FLAGS,
                    ENTITY_DAMAGE, MACE_SMASH, ANTICHEAT_FLAG, ENTITY_KNOCKBACK -> 500;

            case PLAYER_DEATH, ENTITY_DEATH, PLAYER_KILL -> 1000;

            case CHAT, COMMAND, SYSTEM_CHAT -> 200;

            case ENTITY_CHANGE_BLOCK, ENTITY_PLACE -> 100;

            case PROJECTILE_LAUNCH, PROJECTILE_HIT -> 50;
            // Uses a separate case with the same weight as the line above, so these kinds rank
            // equal to the projectile kinds.
            case RIPTIDE_LAUNCH, FIREWORK_BOOST, PLAYER_TELEPORT -> 50;

            default -> 10;
        };
    }
}
