/*
 * Integer codes that LegacyEntityEventListener passes as the kind argument of ChunkSink.accept to
 * tag each recorded payload. Each constant has a distinct value and the numbering has gaps, so a
 * new kind must not reuse any number already listed.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

final class LegacyEventKinds {

    static final int PLAYER_MOVE = 2;
    static final int PLAYER_LOOK = 3;
    static final int PLAYER_ACTION = 6;
    static final int PLAYER_RESPAWN = 9;
    static final int PLAYER_DAMAGE = 12;
    static final int PLAYER_DEATH = 13;
    static final int PLAYER_KILL = 14;
    static final int CHAT = 16;
    static final int COMMAND = 17;
    static final int BLOCK_PLACE = 24;
    static final int BLOCK_BREAK = 25;
    static final int BLOCK_INTERACT = 26;
    static final int ENTITY_DAMAGE = 31;
    static final int ENTITY_DEATH = 32;
    static final int ENTITY_CHANGE_BLOCK = 33;
    static final int ENTITY_TARGET = 34;
    static final int ENTITY_TAME = 35;
    static final int PROJECTILE_LAUNCH = 36;
    static final int PROJECTILE_HIT = 37;
    static final int ENTITY_PORTAL = 38;
    static final int PLAYER_PORTAL = 39;
    static final int PLAYER_CHANGED_WORLD = 40;
    /**
     * EXPLOSION_PRIME tags the record made when an explosive primes; ENTITY_EXPLODE tags the one
     * made when the blast happens, with its block count.
     */
    static final int EXPLOSION_PRIME = 41;
    static final int ENTITY_EXPLODE = 42;
    static final int SCOREBOARD_OBJECTIVE_CREATE = 43;
    static final int SCOREBOARD_OBJECTIVE_UPDATE = 44;
    static final int SCOREBOARD_OBJECTIVE_REMOVE = 45;
    static final int SCOREBOARD_SCORE_UPDATE = 46;
    static final int SCOREBOARD_TEAM_CREATE = 47;
    static final int SCOREBOARD_TEAM_UPDATE = 48;
    static final int ENTITY_MOUNT = 49;
    static final int ENTITY_DISMOUNT = 50;
    static final int ITEM_PICKUP = 51;
    static final int ITEM_DROP = 52;
    /**
     * Emitted by onPotionSplash once per effect and per reached entity.
     */
    static final int POTION_EFFECT = 53;
    static final int SERVER_METRICS = 54;
    static final int CUSTOM_PLUGIN_EVENT = 63;
    static final int SOUND_EVENT = 64;
    static final int SCOREBOARD_STATE = 65;
    static final int MELEE_HIT = 66;
    static final int MELEE_KNOCKBACK = 67;
    static final int MELEE_FLAGS = 68;
    static final int ANVIL_USE = 69;
    static final int ANVIL_DROP_DAMAGE = 70;
    static final int FISHING_STATE = 71;
    static final int AREA_EFFECT_DAMAGE = 72;
    static final int BOSS_BAR_SHOW = 73;
    static final int BOSS_BAR_UPDATE = 75;
    static final int BOSS_BAR_HIDE = 76;
    static final int WORLD_BORDER_UPDATE = 77;
    static final int TITLE_SEND = 78;
    static final int ACTION_BAR_SEND = 79;
    static final int PARTICLE = 82;
    static final int PISTON_MOVE = 85;
    static final int PLAYER_GAME_MODE = 88;

    /**
     * The private constructor keeps this a holder of constants that is never instantiated.
     */
    private LegacyEventKinds() {}
}
