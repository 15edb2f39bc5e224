/*
 * Hooks a Netty handler into each player's connection pipeline to read the client settings packet
 * and record view distance and handedness in a ClientSettingsStore. The constructor resolves every
 * reflective handle once from the server's versioned packages, and any failure leaves the injector
 * unavailable so inject does nothing. After that, inject adds the handler, the handler's
 * channelRead stores values as packets arrive, and eject removes the handler and forgets the
 * player.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class ClientSettingsInjector {

    /**
     * Pipeline name of our handler, also checked in inject so a second call never adds a
     * duplicate, since Netty rejects repeated handler names.
     */
    private static final String SETTINGS_HANDLER_NAME = "replaycore_client_settings";
    /**
     * Name of the server's own packet handler; ours goes before it so settings packets are read
     * before the server handles them.
     */
    private static final String PACKET_HANDLER_NAME = "packet_handler";

    private final ClientSettingsStore store;
    /**
     * False when any reflective lookup failed; inject then returns at once, and eject only clears
     * stored settings.
     */
    private final boolean available;

    private final Method getHandleMethod;
    private final Field playerConnectionField;
    private final Field networkManagerField;
    private final Field channelField;
    private final Class<?> settingsPacketClass;
    private final Field viewDistanceField;
    private final Field mainHandField;

    ClientSettingsInjector(ClientSettingsStore store) {
        this.store = store;

        boolean ok = true;
        Method getHandle = null;
        Field playerConnection = null;
        Field networkManager = null;
        Field channel = null;
        Class<?> settingsClass = null;
        Field viewDistance = null;
        Field mainHand = null;

        try {
            // Both prefixes end with the last segment of the running server's package name, taken
            // from getServerVersion.
            String nmsPrefix = "net.minecraft.server." + getServerVersion();
            String cbPrefix = "org.bukkit.craftbukkit." + getServerVersion();

            Class<?> craftPlayerClass = Class.forName(cbPrefix + ".entity.CraftPlayer");
            getHandle = craftPlayerClass.getMethod("getHandle");

            Class<?> entityPlayerClass = Class.forName(nmsPrefix + ".EntityPlayer");
            // Throws NoSuchFieldException if the field is absent, which lands in the catch below
            // and marks the injector unavailable.
            playerConnection = findDeclaredField(entityPlayerClass, "playerConnection");

            Class<?> playerConnectionClass = Class.forName(nmsPrefix + ".PlayerConnection");
            networkManager = findDeclaredField(playerConnectionClass, "networkManager");

            Class<?> networkManagerClass = Class.forName(nmsPrefix + ".NetworkManager");
            channel = findDeclaredField(networkManagerClass, "channel");

            settingsClass = Class.forName(nmsPrefix + ".PacketPlayInSettings");
            // Exactly two instance int fields must exist; the first one, in getDeclaredFields
            // order, is used as view distance. Any other count disables the injector.
            checkFieldCount(settingsClass, int.class, 2);
            viewDistance = findIntField(settingsClass, 0);

            // With two enum fields, the second in declared order is taken as main hand; with one,
            // mainHandField stays null and every player is stored as right-handed.
            int enumCount = countFields(settingsClass, null, true);
            if (enumCount != 1 && enumCount != 2) {
                throw new IllegalStateException("unsupported PacketPlayInSettings enum layout");
            }
            mainHand = enumCount == 2 ? findEnumField(settingsClass, 1) : null;
        } catch (Throwable t) {
            ok = false;
            // Logged once under this key; the handles resolved so far are kept but unused because
            // available stays false.
            ReplayLog.logErrorOnce("LegacyClientSettingsPacketInjector#resolve", t);
        }

        // The main-hand field is not required, so an older packet layout without it still counts
        // as available.
        available = ok && getHandle != null && playerConnection != null && networkManager != null
                && channel != null && settingsClass != null && viewDistance != null;
        getHandleMethod = getHandle;
        this.playerConnectionField = playerConnection;
        this.networkManagerField = networkManager;
        this.channelField = channel;
        this.settingsPacketClass = settingsClass;
        this.viewDistanceField = viewDistance;
        this.mainHandField = mainHand;
    }

    boolean isAvailable() {
        return available;
    }

    void inject(Player player) {
        if (!available || player == null) {
            return;
        }
        try {
            Channel channel = findChannel(player);
            if (channel == null) {
                return;
            }
            if (channel.pipeline().get(SETTINGS_HANDLER_NAME) != null) {
                return;
            }
            // Without the server's handler there is nothing to anchor on, so the player is left
            // uninjected.
            if (channel.pipeline().get(PACKET_HANDLER_NAME) == null) {
                return;
            }
            channel.pipeline().addBefore(PACKET_HANDLER_NAME, SETTINGS_HANDLER_NAME,
                    new SettingsHandler(player.getUniqueId()));
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyClientSettingsPacketInjector#inject", t);
        }
    }

    void eject(Player player) {
        if (player == null) {
            return;
        }

        // Done before the availability check so stored settings are cleared even when reflection
        // could not be resolved.
        store.forget(player.getUniqueId());
        if (!available) {
            return;
        }

        try {
            Channel channel = findChannel(player);
            if (channel != null && channel.pipeline().get(SETTINGS_HANDLER_NAME) != null) {
                channel.pipeline().remove(SETTINGS_HANDLER_NAME);
            }
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyClientSettingsPacketInjector#eject", t);
        }
    }

    private Channel findChannel(Player player) throws ReflectiveOperationException {
        // Follows the player to its handle, then its connection, then its network manager, then
        // its channel; any null link yields a null channel.
        Object entityPlayer = getHandleMethod.invoke(player);
        Object playerConnection = entityPlayer == null ? null : playerConnectionField.get(entityPlayer);
        Object networkManager = playerConnection == null ? null : networkManagerField.get(playerConnection);
        Object channel = networkManager == null ? null : channelField.get(networkManager);
        return channel instanceof Channel ? (Channel) channel : null;
    }

    private final class SettingsHandler extends ChannelDuplexHandler {
        private final UUID playerId;

        SettingsHandler(UUID playerId) {
            this.playerId = playerId;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            try {
                // Exact class match, so subclasses of the settings packet are ignored.
                if (msg != null && msg.getClass() == settingsPacketClass) {
                    // Keeps the low seven bits, so a raw 130 becomes 2 and -1 becomes 127.
                    int rawViewDistance = viewDistanceField.getInt(msg) & 127;
                    int leftHanded = 0;

                    if (mainHandField != null) {
                        Object mainHand = mainHandField.get(msg);
                        // Matched by constant name so the enum class itself need not be resolved.
                        if (mainHand instanceof Enum<?> && "LEFT".equals(((Enum<?>) mainHand).name())) {
                            leftHanded = 1;
                        }
                    }

                    store.store(playerId, leftHanded, rawViewDistance);
                }
            } catch (Throwable t) {
                ReplayLog.logErrorOnce("LegacyClientSettingsPacketInjector#channelRead", t);
            }
            // Runs even when reading failed, so the server still receives every packet.
            super.channelRead(ctx, msg);
        }
    }

    private static String getServerVersion() {
        String packageName = Bukkit.getServer().getClass().getPackage().getName();
        // The substring after the final dot; with no dot the whole name is returned.
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    private static Field findDeclaredField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Field findIntField(Class<?> type, int ordinal) {
        return findNthField(type, ordinal, int.class, false);
    }

    private static Field findEnumField(Class<?> type, int ordinal) {
        return findNthField(type, ordinal, null, true);
    }

    /**
     * Walks non-static declared fields in reflection order, counting those of the wanted type or
     * any enum, and returns the zero-based ordinal-th match made accessible, or null when there
     * are too few.
     */
    private static Field findNthField(Class<?> type, int ordinal, Class<?> fieldType, boolean enumField) {
        int seen = 0;
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            boolean matches = enumField ? field.getType().isEnum() : field.getType() == fieldType;
            if (!matches) {
                continue;
            }
            if (seen++ == ordinal) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    /**
     * The IllegalStateException is caught by the constructor and disables the injector.
     */
    private static void checkFieldCount(Class<?> type, Class<?> fieldType, int expected) {
        int count = countFields(type, fieldType, false);
        if (count != expected) {
            throw new IllegalStateException("unsupported PacketPlayInSettings field layout");
        }
    }

    private static int countFields(Class<?> type, Class<?> fieldType, boolean enumField) {
        int count = 0;
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            boolean matches = enumField ? field.getType().isEnum() : field.getType() == fieldType;
            if (matches) {
                count++;
            }
        }
        return count;
    }
}
