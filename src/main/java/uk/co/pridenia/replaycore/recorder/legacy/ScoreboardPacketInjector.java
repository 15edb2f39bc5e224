/*
 * Watches scoreboard packets as the server writes them to each player's connection and turns them
 * into operations queued on a ScoreboardPacketCapture. The constructor resolves, once and by
 * reflection, the path from a player to its Netty channel and the fields of four scoreboard packet
 * classes. Most packet fields are found by type and position rather than by name. Any failure
 * marks the injector unsupported, and inject then does nothing. inject adds a channel handler
 * whose write hook decodes matching packets and always passes them on unchanged; eject removes
 * that handler and queues the player's departure.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class ScoreboardPacketInjector {
    /**
     * This name is used by inject to avoid adding the handler twice and by eject to remove it.
     */
    private static final String HANDLER_NAME = "replaycore_scoreboard";
    /**
     * inject requires a handler with this name to be in the pipeline and places its own handler
     * relative to it.
     */
    private static final String PACKET_HANDLER_NAME = "packet_handler";
    /**
     * Objective packet modes: 1 becomes a removal, 2 an update, and any other value a create.
     */
    private static final int OBJECTIVE_REMOVE_MODE = 1;
    private static final int OBJECTIVE_UPDATE_MODE = 2;
    private static final int SCORE_CHANGE_MODE = 1;
    private static final int SCORE_REMOVE_MODE = 2;
    /**
     * Team packet actions for adding and removing member names. Actions 0, 1 and 2 are compared as
     * literals in handlePacket.
     */
    private static final int TEAM_PLAYERS_ADD_MODE = 3;
    private static final int TEAM_PLAYERS_REMOVE_MODE = 4;

    private final ScoreboardPacketCapture recorder;
    /**
     * False when any reflective lookup threw or came back null. inject and eject check it before
     * touching the reflected members.
     */
    private final boolean supported;
    private final Method getHandleMethod;
    private final Field playerConnectionField;
    private final Field networkManagerField;
    private final Field channelField;
    private final Class<?> scoreboardObjectivePacketClass;
    private final Field objectiveNameField;
    private final Field objectiveDisplayNameField;
    private final Field objectiveModeField;
    private final Class<?> displayObjectivePacketClass;
    private final Field displaySlotField;
    private final Field displayObjectiveNameField;
    private final Class<?> scorePacketClass;
    private final Field scoreNameField;
    private final Field scoreObjectiveField;
    private final Field scoreValueField;
    private final Field scoreActionField;
    private final Class<?> teamPacketClass;
    private final Field teamNameField;
    private final Field teamDisplayNameField;
    private final Field teamPrefixField;
    private final Field teamSuffixField;
    private final Field teamPlayersField;
    private final Field teamActionField;
    private final Field teamFlagsField;

    ScoreboardPacketInjector(ScoreboardPacketCapture recorder) {
        this.recorder = recorder;

        // Results are gathered in locals and copied to the final fields at the end. This way each
        // final field is assigned exactly once, whether resolution finishes or throws part way
        // through.
        boolean ok = true;
        Method getHandle = null;
        Field playerConnection = null;
        Field networkManager = null;
        Field channel = null;

        Class<?> objectivePacket = null;
        Field objectiveName = null;
        Field objectiveDisplayName = null;
        Field objectiveMode = null;

        Class<?> displayPacket = null;
        Field displaySlot = null;
        Field displayObjectiveName = null;

        Class<?> scorePacket = null;
        Field scoreName = null;
        Field scoreObjective = null;
        Field scoreValue = null;
        Field scoreAction = null;

        Class<?> teamPacket = null;
        Field teamName = null;
        Field teamDisplayName = null;
        Field teamPrefix = null;
        Field teamSuffix = null;
        Field teamPlayers = null;
        Field teamAction = null;
        Field teamFlags = null;

        try {
            // The version segment is taken from the running server's package name, so these class
            // names follow the server build.
            String nmsPackage = getNmsPackage();
            String craftBukkitPackage = getCraftBukkitPackage();

            Class<?> craftPlayerClass = Class.forName(craftBukkitPackage + ".entity.CraftPlayer");
            getHandle = craftPlayerClass.getMethod("getHandle");

            Class<?> entityPlayerClass = Class.forName(nmsPackage + ".EntityPlayer");
            playerConnection = findFieldByName(entityPlayerClass, "playerConnection");

            Class<?> playerConnectionClass = Class.forName(nmsPackage + ".PlayerConnection");
            networkManager = findFieldByName(playerConnectionClass, "networkManager");

            Class<?> networkManagerClass = Class.forName(nmsPackage + ".NetworkManager");
            channel = findFieldByName(networkManagerClass, "channel");

            objectivePacket = Class.forName(nmsPackage + ".PacketPlayOutScoreboardObjective");
            // Packet fields are located by type and declaration position, not by name. Index 0 is
            // the first non-static String field, index 1 the second, and so on.
            objectiveName = findStringField(objectivePacket, 0);
            objectiveDisplayName = findStringField(objectivePacket, 1);
            objectiveMode = findIntField(objectivePacket, 0);

            displayPacket = Class.forName(nmsPackage + ".PacketPlayOutScoreboardDisplayObjective");
            displaySlot = findIntField(displayPacket, 0);
            displayObjectiveName = findStringField(displayPacket, 0);

            scorePacket = Class.forName(nmsPackage + ".PacketPlayOutScoreboardScore");
            scoreName = findStringField(scorePacket, 0);
            scoreObjective = findStringField(scorePacket, 1);
            scoreValue = findIntField(scorePacket, 0);
            // findEnumField ignores the type argument and takes the first enum-typed field, which
            // is read as the score action.
            scoreAction = findEnumField(scorePacket, 0);

            teamPacket = Class.forName(nmsPackage + ".PacketPlayOutScoreboardTeam");
            teamName = findStringField(teamPacket, 0);
            teamDisplayName = findStringField(teamPacket, 1);
            teamPrefix = findStringField(teamPacket, 2);
            teamSuffix = findStringField(teamPacket, 3);
            // Team members are the first field whose type is Collection or a subtype of it.
            teamPlayers = findCollectionField(teamPacket, 0);
            // Within the team packet, the first declared int field is read as the flags and the
            // second as the action.
            teamFlags = findIntField(teamPacket, 0);
            teamAction = findIntField(teamPacket, 1);

            // These counts reject packet layouts that the positional lookups do not expect. For
            // example, a team packet with only two int fields throws here, which marks the
            // injector unsupported.
            checkFieldCount(objectivePacket, int.class, 1);
            checkFieldCount(displayPacket, int.class, 1);
            checkFieldCount(scorePacket, int.class, 1);
            checkFieldCount(teamPacket, int.class, 3);
            checkFieldCount(teamPacket, Collection.class, 1);
        } catch (Throwable throwable) {
            ok = false;
            // The error is logged once under this key, and the injector is left unsupported.
            ReplayLog.logErrorOnce("LegacyScoreboardPacketInjector#resolve", throwable);
        }

        // findField returns null instead of throwing when nothing matches, so each resolved member
        // is also checked for null.
        supported = ok && getHandle != null && playerConnection != null && networkManager != null
                && channel != null && objectiveName != null
                && objectiveDisplayName != null && objectiveMode != null && displaySlot != null
                && displayObjectiveName != null && scoreName != null && scoreObjective != null
                && scoreValue != null && scoreAction != null && teamName != null && teamPrefix != null
                && teamSuffix != null && teamPlayers != null && teamAction != null
                && teamFlags != null;
        getHandleMethod = getHandle;
        playerConnectionField = playerConnection;
        networkManagerField = networkManager;
        channelField = channel;
        scoreboardObjectivePacketClass = objectivePacket;
        objectiveNameField = objectiveName;
        objectiveDisplayNameField = objectiveDisplayName;
        objectiveModeField = objectiveMode;
        displayObjectivePacketClass = displayPacket;
        displaySlotField = displaySlot;
        displayObjectiveNameField = displayObjectiveName;
        scorePacketClass = scorePacket;
        scoreNameField = scoreName;
        scoreObjectiveField = scoreObjective;
        scoreValueField = scoreValue;
        scoreActionField = scoreAction;
        teamPacketClass = teamPacket;
        teamNameField = teamName;
        teamDisplayNameField = teamDisplayName;
        teamPrefixField = teamPrefix;
        teamSuffixField = teamSuffix;
        teamPlayersField = teamPlayers;
        teamActionField = teamAction;
        teamFlagsField = teamFlags;
    }

    boolean isSupported() {
        return supported;
    }

    /**
     * Returns without doing anything when the injector is unsupported, the player is null, the
     * channel cannot be reached, this handler is already present, or the server's packet handler
     * is missing. Repeated calls therefore add at most one handler per channel.
     */
    void inject(Player player) {
        if (!supported || player == null) {
            return;
        }
        try {
            Channel channel = getChannel(player);
            if (channel == null || channel.pipeline().get(HANDLER_NAME) != null
                    || channel.pipeline().get(PACKET_HANDLER_NAME) == null) {
                return;
            }
            // The player's tracked state is dropped first. Constructing the handler queues
            // OP_PLAYER_JOIN, and capturePlayer runs only after the handler is in the pipeline.
            recorder.untrack(player.getUniqueId());
            channel.pipeline().addBefore(PACKET_HANDLER_NAME, HANDLER_NAME,
                    new PacketWriteHandler(player.getUniqueId(), player.getName()));
            recorder.capturePlayer(player);
        } catch (Throwable throwable) {
            ReplayLog.logErrorOnce("LegacyScoreboardPacketInjector#inject", throwable);
        }
    }

    /**
     * For any non-null player, OP_PLAYER_LEFT is always queued. This happens even when the
     * injector is unsupported or handler removal throws, because that failure is caught before the
     * enqueue.
     */
    void eject(Player player) {
        if (player == null) {
            return;
        }
        UUID playerId = player.getUniqueId();
        if (supported) {
            try {
                Channel channel = getChannel(player);
                if (channel != null && channel.pipeline().get(HANDLER_NAME) != null) {
                    channel.pipeline().remove(HANDLER_NAME);
                }
            } catch (Throwable throwable) {
                ReplayLog.logErrorOnce("LegacyScoreboardPacketInjector#eject", throwable);
            }
        }
        recorder.enqueue(ScoreboardPacketCapture.OP_PLAYER_LEFT, playerId, null, null, null, null, 0);
    }

    /**
     * Follows the reflected chain from player handle to connection, network manager and channel. A
     * null at any step, or a value that is not a Netty Channel, gives null instead of an
     * exception.
     */
    private Channel getChannel(Player player) throws ReflectiveOperationException {
        Object entityPlayer = getHandleMethod.invoke(player);
        if (entityPlayer == null) {
            return null;
        }
        Object playerConnection = playerConnectionField.get(entityPlayer);
        if (playerConnection == null) {
            return null;
        }
        Object networkManager = networkManagerField.get(playerConnection);
        if (networkManager == null) {
            return null;
        }
        Object channel = channelField.get(networkManager);
        return channel instanceof Channel ? (Channel) channel : null;
    }

    /**
     * One instance per injected player. Every operation it queues carries that player's id,
     * starting with the join queued by its constructor.
     */
    private final class PacketWriteHandler extends ChannelDuplexHandler {
        private final UUID playerId;

        PacketWriteHandler(UUID playerId, String playerName) {
            this.playerId = playerId;
            recorder.enqueue(ScoreboardPacketCapture.OP_PLAYER_JOIN, playerId,
                    null, playerName, null, null, 0);
        }

        /**
         * Decoding errors are caught and logged once, so super.write still forwards the packet.
         * handlePacket only reads from the message.
         */
        @Override
        public void write(ChannelHandlerContext context, Object msg, ChannelPromise promise)
                throws java.lang.Exception {
            try {
                handlePacket(msg);
            } catch (Throwable throwable) {
                ReplayLog.logErrorOnce("LegacyScoreboardPacketInjector#write", throwable);
            }
            super.write(context, msg, promise);
        }

        private void handlePacket(Object packet) throws ReflectiveOperationException {
            if (packet == null) {
                return;
            }
            Class<?> packetClass = packet.getClass();
            // Packets are matched by exact class, so subclasses of the resolved packet classes are
            // ignored.
            if (packetClass == scoreboardObjectivePacketClass) {
                int mode = objectiveModeField.getInt(packet);
                String objective = (String) objectiveNameField.get(packet);
                if (objective == null) {
                    return;
                }
                if (mode == OBJECTIVE_REMOVE_MODE) {
                    recorder.enqueue(ScoreboardPacketCapture.OP_OBJECTIVE_REMOVE, playerId,
                            objective, null, null, null, 0);
                } else {
                    // Every mode except removal reads the display name as well. Mode 2 becomes an
                    // update, and any other value, such as 0, becomes a create.
                    String display = (String) objectiveDisplayNameField.get(packet);
                    int objectiveKind = mode == OBJECTIVE_UPDATE_MODE
                            ? ScoreboardPacketCapture.OP_OBJECTIVE_UPDATE : ScoreboardPacketCapture.OP_OBJECTIVE_CREATE;
                    recorder.enqueue(objectiveKind, playerId, objective, display, null, null, 0);
                }
                return;
            }

            if (packetClass == displayObjectivePacketClass) {
                int slot = displaySlotField.getInt(packet);
                // only the sidebar slot and the per-team-color sidebar slots are recorded
                if (slot != 1 && (slot < 3 || slot > 18)) {
                    return;
                }
                String objective = (String) displayObjectiveNameField.get(packet);
                recorder.enqueue(ScoreboardPacketCapture.OP_DISPLAY_SLOT, playerId,
                        objective == null ? "" : objective, null, null, null, slot);
                return;
            }

            if (packetClass == scorePacketClass) {
                String entry = (String) scoreNameField.get(packet);
                String objective = (String) scoreObjectiveField.get(packet);
                if (entry == null || objective == null) {
                    return;
                }
                Object action = scoreActionField.get(packet);
                // The action is recognised by its constant name, so only a constant named REMOVE
                // gives a removal. A null action or any other constant records the packet's int
                // value as a set.
                boolean remove = action != null && "REMOVE".equals(((Enum<?>) action).name());
                if (remove) {
                    recorder.enqueue(ScoreboardPacketCapture.OP_SCORE_REMOVE, playerId,
                            objective, entry, null, null, 0);
                } else {
                    recorder.enqueue(ScoreboardPacketCapture.OP_SCORE_SET, playerId,
                            objective, entry, null, null, scoreValueField.getInt(packet));
                }
                return;
            }

            if (packetClass == teamPacketClass) {
                int mode = teamActionField.getInt(packet);
                String team = (String) teamNameField.get(packet);
                if (team == null) {
                    return;
                }
                Object playersValue = teamPlayersField.get(packet);
                // Action 1 records a team removal and returns before the member list is used.
                if (mode == 1) {
                    recorder.enqueue(ScoreboardPacketCapture.OP_TEAM_REMOVE, playerId, team,
                            null, null, null, 0);
                    return;
                }

                // A missing or non-Collection member field is treated as an empty list. Members
                // that are not Strings are skipped in every loop below.
                Collection<?> players = playersValue instanceof Collection
                        ? (Collection<?>) playersValue : Collections.<Object>emptyList();
                if (mode == TEAM_PLAYERS_REMOVE_MODE) {
                    for (Object entry : players) {
                        if (entry instanceof String) {
                            recorder.enqueue(ScoreboardPacketCapture.OP_TEAM_REMOVE_ENTRY, playerId,
                                    team, (String) entry, "", "", 0);
                        }
                    }
                    return;
                }
                if (mode == TEAM_PLAYERS_ADD_MODE) {
                    for (Object entry : players) {
                        if (entry instanceof String) {
                            recorder.enqueue(ScoreboardPacketCapture.OP_TEAM_ADD_ENTRY, playerId,
                                    team, (String) entry, null, null, 0);
                        }
                    }
                    return;
                }

                // Only actions 0 and 2 reach the full team record; any other value is ignored.
                if (mode != 0 && mode != 2) {
                    return;
                }
                String prefix = (String) teamPrefixField.get(packet);
                String suffix = (String) teamSuffixField.get(packet);
                int teamKind = mode == 2 ? ScoreboardPacketCapture.OP_TEAM_UPDATE : ScoreboardPacketCapture.OP_TEAM_CREATE;
                // Prefix and suffix go in the two text arguments, with null stored as an empty
                // string, and the flags int goes in the numeric argument.
                recorder.enqueue(teamKind, playerId, team, null,
                        prefix == null ? "" : prefix, suffix == null ? "" : suffix,
                        teamFlagsField.getInt(packet));
                // An update stops after the team record. A create (action 0) also queues an added
                // entry for each String member, after the team itself.
                if (mode == 2) {
                    return;
                }
                for (Object entry : players) {
                    if (entry instanceof String) {
                        recorder.enqueue(ScoreboardPacketCapture.OP_TEAM_ADD_ENTRY, playerId,
                                team, (String) entry, null, null, 0);
                    }
                }
            }
        }
    }

    private static String getNmsPackage() {
        return "net.minecraft.server." + getVersionSegment();
    }

    private static String getCraftBukkitPackage() {
        return "org.bukkit.craftbukkit." + getVersionSegment();
    }

    /**
     * Takes the text after the last dot of the server implementation's package name. For a name
     * with no dot, lastIndexOf returns -1 and the whole name is used.
     */
    private static String getVersionSegment() {
        String packageName = Bukkit.getServer().getClass().getPackage().getName();
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    /**
     * Looks only at fields the class declares itself, not inherited ones. A missing name throws
     * NoSuchFieldException, which the constructor catches.
     */
    private static Field findFieldByName(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Field findStringField(Class<?> type, int index) {
        return findField(type, index, String.class, false, false);
    }

    private static Field findIntField(Class<?> type, int index) {
        return findField(type, index, int.class, false, false);
    }

    private static Field findEnumField(Class<?> type, int index) {
        return findField(type, index, null, true, false);
    }

    private static Field findCollectionField(Class<?> type, int index) {
        return findField(type, index, Collection.class, false, true);
    }

    // returns the index-th non-static field of the matching type, in declaration order
    private static Field findField(Class<?> type, int index, Class<?> fieldType, boolean enumField,
                                   boolean assignable) {
        int candidate = 0;
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Class<?> actualType = field.getType();
            boolean matches;
            if (enumField) {
                matches = actualType.isEnum();
            } else {
                // Types must match exactly, except in collection lookups, where any field whose
                // type is Collection or a subtype counts.
                matches = assignable ? fieldType.isAssignableFrom(actualType) : actualType == fieldType;
            }
            if (matches) {
                // candidate counts the matches seen so far, so index 1 returns the second matching
                // field. getDeclaredFields does not promise any particular order.
                if (candidate++ == index) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        // Returns null when fewer than index + 1 fields match.
        return null;
    }

    /**
     * Throws IllegalStateException, naming the actual and expected counts, when they differ. It is
     * only called inside the constructor's try block, so a mismatch makes the injector
     * unsupported.
     */
    private static void checkFieldCount(Class<?> type, Class<?> fieldType, int expected) {
        int actual = countFields(type, fieldType);
        if (actual != expected) {
            throw new IllegalStateException(type.getSimpleName() + " has " + actual + " "
                    + fieldType.getSimpleName() + " field(s), expected " + expected
                    + " - unsupported scoreboard packet layout");
        }
    }

    private static int countFields(Class<?> type, Class<?> fieldType) {
        // Uses the same rule as findField, subtype matching only for Collection and exact type
        // otherwise, so counts and lookups agree.
        boolean assignable = fieldType == Collection.class;
        int count = 0;
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Class<?> actualType = field.getType();
            boolean matches = assignable
                    ? fieldType.isAssignableFrom(actualType) : actualType == fieldType;
            if (matches) {
                count++;
            }
        }
        return count;
    }
}
