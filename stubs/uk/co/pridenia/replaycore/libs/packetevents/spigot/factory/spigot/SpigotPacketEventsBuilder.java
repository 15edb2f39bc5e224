// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.spigot.factory.spigot;

import org.bukkit.plugin.Plugin;

import uk.co.pridenia.replaycore.libs.packetevents.api.PacketEventsAPI;

/** Builds the PacketEvents instance for a Bukkit plugin. */
public final class SpigotPacketEventsBuilder {

    private SpigotPacketEventsBuilder() {
    }

    public static PacketEventsAPI<Plugin> build(final Plugin plugin) {
        if (plugin == null) {
            throw new IllegalArgumentException("plugin must not be null");
        }
        return new PacketEventsAPI<Plugin>();
    }
}
