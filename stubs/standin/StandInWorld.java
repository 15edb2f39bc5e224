// Stand-in of the Paper server for this project's tests and runs: a loaded world.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/**
 * An overworld that generates nothing (a void world from y -64 to 319): it holds the blocks set
 * in it, air elsewhere. A chunk exists, and stays loaded, once a block is set in it or it is
 * loaded with generation; its entities are the online players standing in it. Time and weather
 * stand still unless set.
 */
public final class StandInWorld implements World {

    private final StandInServer server;
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Location spawn;
    /** Non-air blocks by packed position. */
    private final Map<Long, BlockData> blocks = new HashMap<>();
    private final Map<Long, StandInChunk> chunks = new LinkedHashMap<>();
    private long time;
    /** Whether chunk snapshots read as on a pre-1.13 server (data values rather than block data). */
    private final boolean preFlattening;

    /** A world called {@code name} whose spawn is at block (0, 64, 0); load it with {@link StandInServer#addWorld}. */
    public StandInWorld(final StandInServer server, final String name) {
        this(server, name, false);
    }

    /** As {@link #StandInWorld(StandInServer, String)}; {@code preFlattening} makes it a 1.8-1.12 server's world. */
    public StandInWorld(final StandInServer server, final String name, final boolean preFlattening) {
        this.server = server;
        this.name = name;
        this.spawn = new Location(this, 0.5, 64.0, 0.5);
        this.preFlattening = preFlattening;
    }

    boolean isPreFlattening() {
        return preFlattening;
    }

    private static long pack(final int x, final int y, final int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private static long chunkKey(final int cx, final int cz) {
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    /** The data of the block at x, y, z: what was set there, else air. */
    BlockData dataAt(final int x, final int y, final int z) {
        final BlockData data = blocks.get(pack(x, y, z));
        return data != null ? data : Material.AIR.createBlockData();
    }

    /** Sets the block at x, y, z (air removes it), loading its chunk. */
    void setData(final int x, final int y, final int z, final BlockData data) {
        if (data == null || data.getMaterial() == Material.AIR) {
            blocks.remove(pack(x, y, z));
        } else {
            blocks.put(pack(x, y, z), data.clone());
        }
        getChunkAt(x >> 4, z >> 4);
    }

    /** Sets the world's time of day in ticks. */
    public void setTime(final long ticks) {
        time = ticks;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public WorldBorder getWorldBorder() {
        // The vanilla border: centred on 0, 0 and as wide as the world may be.
        return new WorldBorder() {
            @Override public Location getCenter() { return new Location(StandInWorld.this, 0.0, 0.0, 0.0); }
            @Override public double getSize() { return 59_999_968.0; }
            @Override public double getDamageAmount() { return 0.2; }
            @Override public double getDamageBuffer() { return 5.0; }
            @Override public int getWarningDistance() { return 5; }
            @Override public int getWarningTime() { return 15; }
        };
    }

    @Override
    public Environment getEnvironment() {
        return Environment.NORMAL;
    }

    @Override
    public StandInBlock getBlockAt(final int x, final int y, final int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public Chunk getChunkAt(final int x, final int z) {
        return chunks.computeIfAbsent(chunkKey(x, z), key -> new StandInChunk(this, x, z));
    }

    @Override
    public boolean isChunkLoaded(final int x, final int z) {
        return chunks.containsKey(chunkKey(x, z));
    }

    @Override
    public boolean loadChunk(final int x, final int z, final boolean generate) {
        if (generate) {
            getChunkAt(x, z);
        }
        return isChunkLoaded(x, z);
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return chunks.values().toArray(new Chunk[0]);
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(getPlayers());
    }

    @Override
    public List<Player> getPlayers() {
        final List<Player> here = new ArrayList<>();
        for (final StandInPlayer player : server.players()) {
            if (player.getWorld() == this) {
                here.add(player);
            }
        }
        return here;
    }

    @Override
    public Collection<Entity> getNearbyEntities(final Location location, final double x, final double y,
                                                final double z) {
        return getNearbyEntities(new BoundingBox(location.getX() - x, location.getY() - y, location.getZ() - z,
                location.getX() + x, location.getY() + y, location.getZ() + z));
    }

    @Override
    public Collection<Entity> getNearbyEntities(final BoundingBox box) {
        final List<Entity> near = new ArrayList<>();
        for (final Entity entity : getEntities()) {
            final Location at = entity.getLocation();
            if (at.getX() >= box.getMinX() && at.getX() <= box.getMaxX() && at.getY() >= box.getMinY()
                    && at.getY() <= box.getMaxY() && at.getZ() >= box.getMinZ() && at.getZ() <= box.getMaxZ()) {
                near.add(entity);
            }
        }
        return near;
    }

    @Override
    public Location getSpawnLocation() {
        return spawn.clone();
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public boolean hasStorm() {
        return false;
    }

    @Override
    public boolean isThundering() {
        return false;
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
    }
}
