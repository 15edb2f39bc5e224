/*
 * Watches outbound packets on each player's network channel for titles, subtitles and action-bar
 * messages, and hands their rendered text to a TitleActionBarCapture. The constructor uses
 * reflection on the server's version-named internal packages to find three things: the path from a
 * Bukkit player to its Netty channel, the packet classes and their fields, and a converter from
 * component to String. If any of these cannot be found, available stays false and inject and eject
 * do nothing. inject adds a per-player handler ahead of the server's packet_handler; that handler
 * inspects each outgoing write and then forwards it unchanged, and eject removes it.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class TitleActionBarPacketInjector {

    /**
     * inject looks for this pipeline name so that a second call on the same channel adds nothing,
     * since Netty rejects duplicate handler names.
     */
    private static final String HANDLER_NAME = "replaycore_titlebar";

    private static final String PACKET_HANDLER_NAME = "packet_handler";

    /**
     * A chat packet whose position byte equals this value is treated as an action bar; chat
     * packets with any other position are ignored.
     */
    private static final byte ACTION_BAR_POSITION = 2;

    private final TitleActionBarCapture capture;
    /**
     * True only when resolution finished without error and every reflective member below is
     * non-null.
     */
    private final boolean available;

    private final Method getHandleMethod;
    private final Field playerConnectionField;
    private final Field networkManagerField;
    private final Field channelField;
    private final Class<?> titlePacketClass;
    private final Field titleActionField;
    private final Field titleTextField;
    private final Class<?> chatPacketClass;
    private final Field chatComponentField;
    private final Field chatPositionField;
    private final Method fromComponentMethod;

    TitleActionBarPacketInjector(TitleActionBarCapture capture) {
        this.capture = capture;

        boolean ready = true;

        Method getHandle = null;
        Field playerConnection = null;
        Field networkManager = null;
        Field channel = null;

        Class<?> titlePacket = null;
        Field titleAction = null;
        Field titleText = null;

        Class<?> chatPacket = null;
        Field chatComponent = null;
        Field chatPosition = null;

        Method fromComponent = null;

        try {
            String nms = nmsPackageName();
            String craftBukkit = craftPackageName();

            // getChannel walks this chain (CraftPlayer.getHandle, then playerConnection,
            // networkManager and channel) to reach a player's Netty Channel.
            getHandle = Class.forName(craftBukkit + ".entity.CraftPlayer").getMethod("getHandle");
            playerConnection = getNamedField(Class.forName(nms + ".EntityPlayer"),
                    "playerConnection");
            networkManager = getNamedField(Class.forName(nms + ".PlayerConnection"),
                    "networkManager");
            channel = getNamedField(Class.forName(nms + ".NetworkManager"), "channel");

            Class<?> componentClass = Class.forName(nms + ".IChatBaseComponent");

            titlePacket = Class.forName(nms + ".PacketPlayOutTitle");
            // Packet fields are picked by type and position, not by name: the first non-static
            // enum field is the title action and the first component field is its text.
            titleAction = findEnumField(titlePacket, 0);
            titleText = findAssignableField(titlePacket, componentClass, 0);

            chatPacket = Class.forName(nms + ".PacketPlayOutChat");
            chatComponent = findAssignableField(chatPacket, componentClass, 0);
            chatPosition = findByteField(chatPacket, 0);

            // These throw when the chat packet has anything other than one byte field, or the
            // title packet anything other than one enum field, because picking index 0 would then
            // be ambiguous. The catch below turns the throw into an unavailable injector.
            assertFieldCount(chatPacket, byte.class, 1);
            assertEnumFieldCount(titlePacket, 1);

            Class<?> craftChatMessage = Class.forName(craftBukkit + ".util.CraftChatMessage");
            // Takes the first public fromComponent overload that has exactly one parameter of the
            // component class and returns String; if none matches, fromComponent stays null and
            // available is false.
            for (Method candidate : craftChatMessage.getMethods()) {
                if (!candidate.getName().equals("fromComponent")) {
                    continue;
                }
                if (candidate.getParameterTypes().length != 1
                        || candidate.getParameterTypes()[0] != componentClass) {
                    continue;
                }
                if (candidate.getReturnType() != String.class) {
                    continue;
                }
                fromComponent = candidate;
                break;
            }
        } catch (Throwable t) {
            ready = false;
            ReplayLog.logErrorOnce("LegacyTitleActionBarPacketInjector#resolve", t);
        }

        // The members are stored even when the injector is unavailable, but inject and eject check
        // available first and handlers are only created by inject, so they are never used in that
        // case.
        this.available = ready
                && getHandle != null
                && playerConnection != null
                && networkManager != null
                && channel != null
                && titlePacket != null
                && titleAction != null
                && titleText != null
                && chatPacket != null
                && chatComponent != null
                && chatPosition != null
                && fromComponent != null;

        this.getHandleMethod = getHandle;
        this.playerConnectionField = playerConnection;
        this.networkManagerField = networkManager;
        this.channelField = channel;
        this.titlePacketClass = titlePacket;
        this.titleActionField = titleAction;
        this.titleTextField = titleText;
        this.chatPacketClass = chatPacket;
        this.chatComponentField = chatComponent;
        this.chatPositionField = chatPosition;
        this.fromComponentMethod = fromComponent;
    }

    boolean isAvailable() {
        return available;
    }

    void inject(Player player) {
        if (!available || player == null) {
            return;
        }
        try {
            Channel channel = getChannel(player);
            if (channel == null) {
                return;
            }
            // Returning here when the handler is already present makes repeated inject calls on
            // the same channel add nothing.
            if (channel.pipeline().get(HANDLER_NAME) != null) {
                return;
            }
            // Without the packet_handler anchor, addBefore would fail, so such a channel is left
            // untouched.
            if (channel.pipeline().get(PACKET_HANDLER_NAME) == null) {
                return;
            }

            // In Netty, outbound writes travel from the tail toward the head, so a handler placed
            // before packet_handler sees each packet after packet_handler has passed it on.
            channel.pipeline().addBefore(PACKET_HANDLER_NAME, HANDLER_NAME,
                    new TitlePacketHandler(player.getUniqueId()));
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyTitleActionBarPacketInjector#inject", t);
        }
    }

    /**
     * Removes the handler only if it is present, so calling eject on a player who was never
     * injected does nothing.
     */
    void eject(Player player) {
        if (!available || player == null) {
            return;
        }
        try {
            Channel channel = getChannel(player);
            if (channel != null && channel.pipeline().get(HANDLER_NAME) != null) {
                channel.pipeline().remove(HANDLER_NAME);
            }
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyTitleActionBarPacketInjector#eject", t);
        }
    }

    /**
     * Walks the reflected chain from the player. A null at any link, or a channel value that is
     * not a Netty Channel, yields null, and the callers then skip the player.
     */
    private Channel getChannel(Player player) throws ReflectiveOperationException {
        Object handle = getHandleMethod.invoke(player);
        if (handle == null) {
            return null;
        }
        Object connection = playerConnectionField.get(handle);
        if (connection == null) {
            return null;
        }
        Object networkManager = networkManagerField.get(connection);
        if (networkManager == null) {
            return null;
        }
        Object channel = channelField.get(networkManager);
        return channel instanceof Channel ? (Channel) channel : null;
    }

    private final class TitlePacketHandler extends ChannelDuplexHandler {

        /**
         * The handler keeps only the UUID, which is what the capture records.
         */
        private final UUID playerId;

        TitlePacketHandler(UUID playerId) {
            this.playerId = playerId;
        }

        @Override
        public void write(ChannelHandlerContext context, Object msg, ChannelPromise promise)
                throws Exception {
            // Inspection errors are logged once and swallowed, so the packet is still written even
            // when capture fails.
            try {
                inspectPacket(msg);
            } catch (Throwable t) {
                ReplayLog.logErrorOnce("LegacyTitleActionBarPacketInjector#write", t);
            }
            super.write(context, msg, promise);
        }

        private void inspectPacket(Object packet) throws ReflectiveOperationException {
            if (packet == null) {
                return;
            }

            Class<?> packetClass = packet.getClass();
            // The class comparison is exact, so subclasses of the packet classes are not
            // inspected.
            if (packetClass == titlePacketClass) {
                Object action = titleActionField.get(packet);
                if (action == null) {
                    return;
                }
                String actionName = ((Enum<?>) action).name();
                String slot;
                // Only the TITLE and SUBTITLE actions are captured; any other action name returns
                // without offering anything.
                if ("TITLE".equals(actionName)) {
                    slot = TitleActionBarCapture.TITLE_TYPE;
                } else if ("SUBTITLE".equals(actionName)) {
                    slot = TitleActionBarCapture.SUBTITLE_TYPE;
                } else {
                    return;
                }
                String text = renderComponent(titleTextField.get(packet));
                if (text != null) {
                    // record type of title events
                    capture.offer(78, playerId, slot, text);
                }
            } else if (packetClass == chatPacketClass) {
                // Reads the position byte directly: a packet with position 2 goes on to be
                // rendered, and any other value returns.
                if (chatPositionField.getByte(packet) != ACTION_BAR_POSITION) {
                    return;
                }
                String text = renderComponent(chatComponentField.get(packet));
                if (text != null) {
                    // record type of action bar events
                    capture.offer(79, playerId, null, text);
                }
            }
        }

        /**
         * Converts a component through the static fromComponent method, invoked with a null
         * receiver. A null component, a non-String result or any throwable yields null, and the
         * caller then offers nothing.
         */
        private String renderComponent(Object component) {
            if (component == null) {
                return null;
            }
            try {
                Object value = fromComponentMethod.invoke(null, component);
                return value instanceof String ? (String) value : null;
            } catch (Throwable t) {
                ReplayLog.logErrorOnce("LegacyTitleActionBarPacketInjector#render", t);
                return null;
            }
        }
    }

    private static String nmsPackageName() {
        return "net.minecraft.server." + serverVersion();
    }

    private static String craftPackageName() {
        return "org.bukkit.craftbukkit." + serverVersion();
    }

    /**
     * Takes the last dotted segment of the server implementation's package (a package a.b.c yields
     * c); both internal package names append this segment.
     */
    private static String serverVersion() {
        String name = Bukkit.getServer().getClass().getPackage().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * Looks up a declared field by its exact name and opens it for reflective access;
     * NoSuchFieldException propagates to the constructor's catch.
     */
    private static Field getNamedField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Field findEnumField(Class<?> type, int index) {
        return findField(type, index, null, true, false, false);
    }

    private static Field findByteField(Class<?> type, int index) {
        return findField(type, index, byte.class, false, false, true);
    }

    private static Field findAssignableField(Class<?> packetClass, Class<?> fieldType, int index) {
        return findField(packetClass, index, fieldType, false, true, false);
    }

    /**
     * Returns the index-th matching non-static declared field, in the order getDeclaredFields
     * gives them, or null if there is none. enumOnly takes precedence over the other flags.
     * Otherwise both the exact branch and the default branch compare types by identity, while
     * assignable accepts any subtype of exactType.
     */
    private static Field findField(Class<?> type, int index, Class<?> exactType,
                                   boolean enumOnly, boolean assignable, boolean exact) {
        int seen = 0;
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Class<?> fieldType = field.getType();
            boolean match = enumOnly
                    ? fieldType.isEnum()
                    : (exact ? fieldType == exactType
                             : (assignable ? exactType.isAssignableFrom(fieldType)
                                           : fieldType == exactType));
            // seen is incremented on every match, so index 0 returns the first match and index 1
            // the second.
            if (match && seen++ == index) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    /**
     * Counts the non-static fields whose type is exactly fieldType and throws
     * IllegalStateException when the count differs from expected.
     */
    private static void assertFieldCount(Class<?> packetClass, Class<?> fieldType,
                                         int expected) {
        int seen = 0;
        for (Field field : packetClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getType() == fieldType) {
                seen++;
            }
        }
        if (seen != expected) {
            throw new IllegalStateException(packetClass.getSimpleName()
                    + " has " + seen + " " + fieldType.getSimpleName()
                    + " field(s), expected " + expected + " - unsupported packet layout");
        }
    }

    /**
     * Performs the same check as assertFieldCount, but counts non-static fields of any enum type.
     */
    private static void assertEnumFieldCount(Class<?> packetClass, int expected) {
        int seen = 0;
        for (Field field : packetClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getType().isEnum()) {
                seen++;
            }
        }
        if (seen != expected) {
            throw new IllegalStateException(packetClass.getSimpleName()
                    + " has " + seen + " enum field(s), expected " + expected
                    + " - unsupported packet layout");
        }
    }

}
