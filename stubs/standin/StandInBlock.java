// Stand-in of the Paper server for this project's tests and runs: one block of a stand-in world.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/** A position in a {@link StandInWorld}; reads and writes go to the world. */
public final class StandInBlock implements Block {

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(final StandInWorld world, final int x, final int y, final int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Sets this block to the default data of {@code type}, as a player placing or breaking it would. */
    public void setType(final Material type) {
        world.setData(x, y, z, type.createBlockData());
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return getBlockData().getMaterial();
    }

    @Override
    public int getTypeId() {
        return getType().getId();
    }

    /** A flattened world keeps no legacy data values: always 0. */
    @Override
    public byte getData() {
        return 0;
    }

    @Override
    public Block getRelative(final BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    /** A copy of the block as it is now; these worlds hold no tile data. */
    @Override
    public BlockState getState() {
        final BlockData data = getBlockData();
        return new BlockState() {
            @Override public Block getBlock() { return StandInBlock.this; }
            @Override public Location getLocation() { return StandInBlock.this.getLocation(); }
            @Override public Material getType() { return data.getMaterial(); }
            @Override public int getTypeId() { return data.getMaterial().getId(); }
            @Override public byte getRawData() { return 0; }
            @Override public int getX() { return x; }
            @Override public int getY() { return y; }
            @Override public int getZ() { return z; }
            @Override public BlockData getBlockData() { return data; }
        };
    }

    @Override
    public BlockData getBlockData() {
        return world.dataAt(x, y, z);
    }
}
