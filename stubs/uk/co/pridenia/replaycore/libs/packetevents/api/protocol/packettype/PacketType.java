// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.protocol.packettype;

/** Packet types of the play phase, by direction. */
public final class PacketType {

    private PacketType() {
    }

    public static final class Play {

        private Play() {
        }

        /** Packets a client sends. */
        public enum Client implements PacketTypeCommon {
            PLAYER_POSITION,
            PLAYER_POSITION_AND_ROTATION,
            PLAYER_FLYING,
            PLAYER_INPUT,
            CLIENT_SETTINGS
        }

        /** Packets the server sends. */
        public enum Server implements PacketTypeCommon {
            BLOCK_CHANGE,
            MULTI_BLOCK_CHANGE,
            CHUNK_DATA,
            MAP_DATA,
            BOSS_BAR,
            CLEAR_TITLES,
            PARTICLE,
            SOUND_EFFECT,
            SET_TITLE_TEXT,
            SET_TITLE_SUBTITLE,
            SET_TITLE_TIMES,
            ACTION_BAR,
            TITLE,
            SCOREBOARD_OBJECTIVE,
            DISPLAY_SCOREBOARD,
            UPDATE_SCORE,
            RESET_SCORE,
            TEAMS
        }
    }
}
