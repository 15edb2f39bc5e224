/*
 * Watches the boss bar packets the server sends to each player and feeds them into a
 * BossBarPacketCapture. The constructor uses reflection on the server's versioned internal
 * packages to resolve the path from a Bukkit Player to its Netty channel and the fields of the
 * boss bar packet class, and it checks the packet's field layout. If any piece is missing, the
 * injector stays disabled and inject and eject do nothing. inject adds a duplex handler to a
 * player's pipeline and eject removes it. The handler reads each matching outgoing packet, turns
 * its action and fields into queue calls on the capture, and always forwards the packet unchanged.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class BossBarPacketInjector {

    /**
     * Fixed pipeline name used to detect an existing handler and to remove it. The handler is
     * placed before the one named by PIPELINE_ANCHOR.
     */
    private static final String HANDLER_NAME = "replaycore_bossbar";
    private static final String PIPELINE_ANCHOR = "packet_handler";

    private final BossBarPacketCapture capture;
    /**
     * True only when every reflective member below resolved. It is fixed at construction.
     */
    private final boolean enabled;

    private final Method getHandleMethod;
    private final Field playerConnectionField;
    private final Field networkManagerField;
    private final Field channelField;
    private final Class<?> packetClass;
    private final Field uuidField;
    private final Field actionField;
    private final Field titleField;
    private final Field progressField;
    private final Field colourField;
    private final Field styleField;
    private final Method componentToText;

    /**
     * Resolution runs once here. A thrown error, including a failed layout check, clears ok, and
     * any member still null also disables the injector, so inject and eject then return at once.
     */
    BossBarPacketInjector(BossBarPacketCapture capture) {
        this.capture = capture;
        boolean ok = true;
        Method getHandle = null;
        Field playerConnectionField = null;
        Field networkManagerField = null;
        Field channelField = null;
        Class<?> packetClass = null;
        Field uuidField = null;
        Field actionField = null;
        Field titleField = null;
        Field progressField = null;
        Field colourField = null;
        Field styleField = null;
        Method componentToText = null;
        try {
            String nmsPkg = nmsPackage();
            String cbPkg = craftBukkitPackage();

            Class<?> craftPlayer = Class.forName(cbPkg + ".entity.CraftPlayer");
            getHandle = craftPlayer.getMethod("getHandle");

            Class<?> entityPlayer = Class.forName(nmsPkg + ".EntityPlayer");
            playerConnectionField = findDeclaredField(entityPlayer, "playerConnection");

            Class<?> playerConnection = Class.forName(nmsPkg + ".PlayerConnection");
            networkManagerField = findDeclaredField(playerConnection, "networkManager");

            Class<?> networkManager = Class.forName(nmsPkg + ".NetworkManager");
            channelField = findDeclaredField(networkManager, "channel");

            Class<?> chatBase = Class.forName(nmsPkg + ".IChatBaseComponent");

            // loadPacketClass returns null rather than throwing. In that case no packet fields are
            // resolved and enabled ends up false.
            packetClass = loadPacketClass(nmsPkg);

            if (packetClass != null) {
                // The UUID, float and chat component fields are found by type rather than by name,
                // taking the first non-static match of each.
                uuidField = findFieldOfType(packetClass, UUID.class, 0);
                progressField = findFieldOfType(packetClass, float.class, 0);
                titleField = findAssignableField(packetClass, chatBase, 0);
                // Tell the enum fields apart by the constants their types declare.
                for (Field f : packetClass.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    Class<?> type = f.getType();
                    if (!type.isEnum()) {
                        continue;
                    }
                    Set<String> names = enumConstantNames(type);
                    // An enum with both ADD and REMOVE constants is taken as the action, one with
                    // PINK as the colour, and one with any of the listed bar style names as the
                    // style. Other enums are ignored, and a later matching field replaces an
                    // earlier one.
                    if (names.contains("ADD") && names.contains("REMOVE")) {
                        actionField = f;
                        actionField.setAccessible(true);
                    } else if (names.contains("PINK")) {
                        colourField = f;
                        colourField.setAccessible(true);
                    } else if (names.contains("PROGRESS") || names.contains("SOLID")
                            || names.contains("NOTCHED_6") || names.contains("SEGMENTED_6")) {
                        styleField = f;
                        styleField.setAccessible(true);
                    }
                }

                // These checks throw IllegalStateException unless the packet has exactly one UUID
                // field, one float, one chat component field and three enum fields. This makes
                // each type-based pick above the only candidate of its kind.
                requireFieldOfTypeCount(packetClass, UUID.class, 1);
                requireFieldOfTypeCount(packetClass, float.class, 1);
                requireAssignableCount(packetClass, chatBase, 1);
                requireEnumFieldCount(packetClass, 3);

                Class<?> craftChat = Class.forName(cbPkg + ".util.CraftChatMessage");
                // Picks the fromComponent method of CraftChatMessage that takes exactly the chat
                // component type and returns String. renderName invokes it with a null receiver.
                for (Method m : craftChat.getMethods()) {
                    if (m.getName().equals("fromComponent")
                            && m.getParameterTypes().length == 1
                            && m.getParameterTypes()[0] == chatBase
                            && m.getReturnType() == String.class) {
                        componentToText = m;
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            ok = false;
            ReplayLog.logErrorOnce("LegacyBossBarPacketInjector#resolve", t);
        }
        this.enabled = ok && getHandle != null && playerConnectionField != null
                && networkManagerField != null && channelField != null
                && packetClass != null && uuidField != null && actionField != null
                && titleField != null && progressField != null && colourField != null
                && styleField != null && componentToText != null;

        this.getHandleMethod = getHandle;
        this.playerConnectionField = playerConnectionField;
        this.networkManagerField = networkManagerField;
        this.channelField = channelField;
        this.packetClass = packetClass;
        this.uuidField = uuidField;
        this.actionField = actionField;
        this.titleField = titleField;
        this.progressField = progressField;
        this.colourField = colourField;
        this.styleField = styleField;
        this.componentToText = componentToText;
    }

    private static Class<?> loadPacketClass(String nmsPkg) {
        try {
            return Class.forName(nmsPkg + ".PacketPlayOutBoss");
        } catch (ClassNotFoundException primary) {
            return null;
        }
    }

    boolean isEnabled() {
        return enabled;
    }

    /**
     * Adding is skipped when a handler named HANDLER_NAME is already present, so repeated calls
     * for one player attach a single handler. It is also skipped when there is no anchor handler,
     * because Netty's addBefore throws if the base name is not found.
     */
    void inject(Player player) {
        if (!enabled || player == null) {
            return;
        }
        try {
            Channel channel = channelOf(player);
            if (channel == null) {
                return;
            }
            if (channel.pipeline().get(HANDLER_NAME) != null) {
                return;
            }
            if (channel.pipeline().get(PIPELINE_ANCHOR) == null) {
                return;
            }
            channel.pipeline().addBefore(PIPELINE_ANCHOR, HANDLER_NAME, new BossBarWriteHandler());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyBossBarPacketInjector#inject", t);
        }
    }

    /**
     * Removes the handler only if it is present, so ejecting a player that was never injected does
     * nothing.
     */
    void eject(Player player) {
        if (!enabled || player == null) {
            return;
        }
        try {
            Channel channel = channelOf(player);
            if (channel == null) {
                return;
            }
            if (channel.pipeline().get(HANDLER_NAME) != null) {
                channel.pipeline().remove(HANDLER_NAME);
            }
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyBossBarPacketInjector#eject", t);
        }
    }

    /**
     * Walks from the CraftPlayer handle to the player connection, then the network manager, then
     * the channel. A null at any link, or a channel object that is not a Netty Channel, yields
     * null, and the caller then does nothing.
     */
    private Channel channelOf(Player player) throws ReflectiveOperationException {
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

    private final class BossBarWriteHandler extends ChannelDuplexHandler {
        /**
         * Capture errors are caught and logged before super.write, so the packet is passed on
         * whether or not capture succeeds.
         */
        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise)
                throws Exception {
            try {
                handleOutgoing(msg);
            } catch (Throwable t) {
                ReplayLog.logErrorOnce("LegacyBossBarPacketInjector#write", t);
            }
            super.write(ctx, msg, promise);
        }

        private void handleOutgoing(Object msg) throws ReflectiveOperationException {
            // Only messages of exactly the resolved packet class are read. Subclasses and other
            // packets pass through untouched, as do packets with no UUID or no action.
            if (msg == null || msg.getClass() != packetClass) {
                return;
            }
            Object uuidRaw = uuidField.get(msg);
            if (!(uuidRaw instanceof UUID)) {
                return;
            }
            UUID uuid = (UUID) uuidRaw;
            Object actionRaw = actionField.get(msg);
            if (actionRaw == null) {
                return;
            }
            String action = ((Enum<?>) actionRaw).name();
            // Action names map to queue calls: ADD reads all fields, UPDATE_PCT only progress,
            // UPDATE_NAME only the title, UPDATE_STYLE colour and style, and REMOVE none. Any
            // other action name is ignored.
            if ("ADD".equals(action)) {
                capture.queueAdd(uuid,
                        renderName(titleField.get(msg)),
                        progressToThousandths(progressField.getFloat(msg)),
                        enumName(colourField.get(msg)),
                        mapLegacyStyleName(enumName(styleField.get(msg))));
            } else if ("REMOVE".equals(action)) {
                capture.queueRemove(uuid);
            } else if ("UPDATE_PCT".equals(action)) {
                capture.queueProgress(uuid, progressToThousandths(progressField.getFloat(msg)));
            } else if ("UPDATE_NAME".equals(action)) {
                capture.queueName(uuid, renderName(titleField.get(msg)));
            } else if ("UPDATE_STYLE".equals(action)) {
                capture.queueStyle(uuid,
                        enumName(colourField.get(msg)),
                        mapLegacyStyleName(enumName(styleField.get(msg))));
            }
        }

        /**
         * Converts the chat component to plain text through the resolved fromComponent method. A
         * null component, a non-String result or an invocation error all give an empty title.
         */
        private String renderName(Object chatBaseComponent) {
            if (chatBaseComponent == null) {
                return "";
            }
            try {
                Object result = componentToText.invoke(null, chatBaseComponent);
                return result instanceof String ? (String) result : "";
            } catch (Throwable t) {
                ReplayLog.logErrorOnce("LegacyBossBarPacketInjector#render", t);
                return "";
            }
        }
    }

    /**
     * Maps the packet's 0..1 float to thousandths, rounding to the nearest value, so 0.4567
     * becomes 457. Negatives and NaN give 0, and anything above 1, including infinity, gives 1000.
     */
    private static int progressToThousandths(float raw) {
        if (raw < 0f || Float.isNaN(raw)) {
            return 0;
        }
        if (raw > 1f) {
            return 1000;
        }
        return Math.round(raw * 1000f);
    }

    /**
     * A null or non-enum value becomes an empty string, which the capture stores as it is.
     */
    private static String enumName(Object enumValue) {
        return enumValue instanceof Enum ? ((Enum<?>) enumValue).name() : "";
    }

    /**
     * Translates the PROGRESS and NOTCHED style names to the SOLID and SEGMENTED names, for
     * example NOTCHED_10 to SEGMENTED_10, so both naming schemes are recorded the same way. Any
     * other name, including one already in SEGMENTED form, passes through, and null becomes empty.
     */
    static String mapLegacyStyleName(String nativeStyleName) {
        if (nativeStyleName == null) {
            return "";
        }
        switch (nativeStyleName) {
            case "PROGRESS":
                return "SOLID";
            case "NOTCHED_6":
                return "SEGMENTED_6";
            case "NOTCHED_10":
                return "SEGMENTED_10";
            case "NOTCHED_12":
                return "SEGMENTED_12";
            case "NOTCHED_20":
                return "SEGMENTED_20";
            default:
                return nativeStyleName;
        }
    }

    private static String nmsPackage() {
        return "net.minecraft.server." + serverPackageVersion();
    }

    private static String craftBukkitPackage() {
        return "org.bukkit.craftbukkit." + serverPackageVersion();
    }

    /**
     * Takes the last segment of the running server class's package name. It is appended to the
     * net.minecraft.server and org.bukkit.craftbukkit package roots.
     */
    private static String serverPackageVersion() {
        String serverPackage = Bukkit.getServer().getClass().getPackage().getName();
        return serverPackage.substring(serverPackage.lastIndexOf('.') + 1);
    }

    private static Field findDeclaredField(Class<?> owner, String name)
            throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Field findFieldOfType(Class<?> owner, Class<?> type, int index) {
        return findNthField(owner, index, type, false);
    }

    private static Field findAssignableField(Class<?> owner, Class<?> supertype, int index) {
        return findNthField(owner, index, supertype, true);
    }

    /**
     * Counts non-static declared fields that match by exact type, or by assignability when
     * allowAssignable is set, and returns the one at position index, made accessible. Index 0
     * means the first match in getDeclaredFields order, and null is returned when fewer fields
     * match.
     */
    private static Field findNthField(Class<?> owner, int index, Class<?> wanted, boolean allowAssignable) {
        int hit = 0;
        for (Field field : owner.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Class<?> fieldType = field.getType();
            boolean match = allowAssignable ? wanted.isAssignableFrom(fieldType) : fieldType == wanted;
            if (!match) {
                continue;
            }
            if (hit++ == index) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    /**
     * Collects the constant names. getEnumConstants gives null for a non-enum class, which yields
     * an empty set.
     */
    private static Set<String> enumConstantNames(Class<?> enumClass) {
        Set<String> names = new HashSet<>();
        Object[] constants = enumClass.getEnumConstants();
        if (constants != null) {
            for (Object c : constants) {
                names.add(((Enum<?>) c).name());
            }
        }
        return names;
    }

    /**
     * Counts non-static fields of exactly this type and fails through requireLayout when the count
     * differs from the expected one.
     */
    private static void requireFieldOfTypeCount(Class<?> owner, Class<?> type, int expected) {
        int count = 0;
        for (Field field : owner.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            if (field.getType() == type) {
                count++;
            }
        }
        requireLayout(count == expected, owner, count, type.getSimpleName());
    }

    private static void requireAssignableCount(Class<?> owner, Class<?> supertype, int expected) {
        int count = 0;
        for (Field field : owner.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            if (supertype.isAssignableFrom(field.getType())) {
                count++;
            }
        }
        requireLayout(count == expected, owner, count, supertype.getSimpleName());
    }

    private static void requireEnumFieldCount(Class<?> owner, int expected) {
        int count = 0;
        for (Field field : owner.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            if (field.getType().isEnum()) {
                count++;
            }
        }
        requireLayout(count == expected, owner, count, "enum");
    }

    /**
     * The failure message names the class, the count found and the field kind, for example
     * PacketPlayOutBoss has 2 UUID field(s).
     */
    private static void requireLayout(boolean condition, Class<?> owner, int count, String kind) {
        if (!condition) {
            throw new IllegalStateException(owner.getSimpleName() + " has " + count + " " + kind
                    + " field(s) - unsupported boss-bar packet layout");
        }
    }
}
