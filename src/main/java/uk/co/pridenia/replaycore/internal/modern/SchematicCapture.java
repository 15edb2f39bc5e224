/*
 * Hooks WorldEdit's event bus so that each edit session, at its BEFORE_HISTORY stage, either gets
 * a FAWE queue processor attached or has its extent wrapped by CapturingExtent. The wrapper passes
 * every setBlock to the real extent. For each change reported, it builds a BinaryRecord and hands
 * it to the BlockChangeSink, up to a per-session block cap. create decides the mode and cap once
 * and returns null when no edit plugin is usable; detach undoes the bus registration.
 */
package uk.co.pridenia.replaycore.internal.modern;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.event.extent.EditSessionEvent;
import com.sk89q.worldedit.extent.AbstractDelegateExtent;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.util.eventbus.Subscribe;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Registers WorldEdit/FAWE block edits for recording and captures changed blocks.
 */
public final class SchematicCapture {
    /** Default number of blocks captured per edit operation before the remainder is dropped. */
    public static final int MAX_BLOCKS_PER_OPERATION = 200_000;

    /**
     * Shared by all instances and wrappers for the fallback notice, the cap notice and skipped
     * records.
     */
    private static final java.util.logging.Logger LOG =
            java.util.logging.Logger.getLogger(SchematicCapture.class.getName());

    /** Receives captured WorldEdit block changes. */
    public interface BlockChangeSink {
        /**
         * On the extent path this runs synchronously inside setBlock, on whatever thread performs
         * the edit, once per recorded block.
         */
        void onWorldEditBlockChange(BinaryRecord record);
    }

    private final BlockChangeSink sink;
    private final int maxBlocks;
    private final boolean fawe;
    /**
     * Volatile so detach sees the flag set by create even from another thread; it keeps detach
     * from unregistering twice.
     */
    private volatile boolean registered = false;

    /**
     * Private: instances come only from create, which also registers them on the event bus.
     */
    private SchematicCapture(BlockChangeSink sink, int maxBlocks, boolean fawe) {
        this.sink = sink;
        this.maxBlocks = maxBlocks;
        this.fawe = fawe;
    }

    /**
     * Register WorldEdit/FAWE block-edit capture if an edit-session plugin is
     * installed.
     *
     * @param ownerPlugin plugin that owns the capture listener
     * @param sink sink for captured edits
     * @param maxBlocksPerOperation per-operation block cap, or non-positive for
     *        {@link #MAX_BLOCKS_PER_OPERATION}
     * @return registered capture, or {@code null} when no edit-session plugin is enabled
     */
    public static SchematicCapture create(Plugin ownerPlugin, BlockChangeSink sink,
                                          int maxBlocksPerOperation) {
        if (ownerPlugin == null) throw new IllegalArgumentException("ownerPlugin must not be null");
        if (sink == null) throw new IllegalArgumentException("sink must not be null");
        // WorldEdit is looked up first, and FAWE only when no plugin named WorldEdit is
        // registered. Only the plugin found has its enabled state checked.
        Plugin weOrFawe = Bukkit.getPluginManager().getPlugin("WorldEdit");
        if (weOrFawe == null) weOrFawe = Bukkit.getPluginManager().getPlugin("FastAsyncWorldEdit");
        if (weOrFawe == null || !weOrFawe.isEnabled()) {
            ownerPlugin.getLogger().info("[ReplayCore] WorldEdit/FAWE not present - schematic capture disabled.");
            return null;
        }

        // Non-positive requests use the default: 0 or -5 give 200000, while 500 stays 500.
        int cap = maxBlocksPerOperation >= 1 ? maxBlocksPerOperation : MAX_BLOCKS_PER_OPERATION;
        // FAWE mode depends on the FAWE plugin being registered, not on whether it is enabled.
        boolean fawe = Bukkit.getPluginManager().getPlugin("FastAsyncWorldEdit") != null;
        SchematicCapture capture = new SchematicCapture(sink, cap, fawe);
        WorldEdit.getInstance().getEventBus().register(capture);
        // Set only after registration returns, so if register throws, detach never tries to
        // unregister.
        capture.registered = true;
        ownerPlugin.getLogger().info("[ReplayCore] WorldEdit schematic capture registered (cap "
                + cap + " blocks/operation, " + (fawe ? "FAWE processor" : "WorldEdit extent") + " mode).");
        return capture;
    }

    /** Unregister from the WorldEdit event bus. Safe to call multiple times. */
    public void detach() {
        if (registered) {
            WorldEdit.getInstance().getEventBus().unregister(this);
            registered = false;
        }
    }

    @Subscribe
    public void onEditSession(EditSessionEvent event) {
        // Other stages return at once, so each session is hooked at one stage only.
        if (event.getStage() != EditSession.Stage.BEFORE_HISTORY) return;
        if (fawe) {
            try {
                // Under FAWE, attach a queue processor; fall back to the extent wrapper if that fails.
                BlockCaptureProcessor.register(event.getExtent(), sink, maxBlocks);
                return;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                LOG.log(java.util.logging.Level.FINE, "[ReplayCore] FAWE processor attach"
                        + " unavailable, using extent path: " + e.getMessage());
            }
        }
        // Replacing the session's extent puts the wrapper in front of the previous one, which
        // still receives every call through the delegate.
        event.setExtent(new CapturingExtent(event.getExtent(), sink, maxBlocks));
    }

    private static final class CapturingExtent extends AbstractDelegateExtent {
        private final BlockChangeSink sink;
        private final int maxBlocks;
        /**
         * One counter per wrapper, hence per edit session; the atomic increment gives each changed
         * block a distinct count.
         */
        private final AtomicInteger changeCount = new AtomicInteger();
        /**
         * Keeps the cap notice to one log line per session in the common case.
         */
        private volatile boolean capReached = false;

        CapturingExtent(Extent extent, BlockChangeSink sink, int maxBlocks) {
            super(extent);
            this.sink = sink;
            this.maxBlocks = maxBlocks;
        }

        @Override
        public <T extends BlockStateHolder<T>> boolean setBlock(BlockVector3 position, T block)
                throws WorldEditException {
            // The real write happens first and its result is returned unchanged; only writes
            // reported as changed are recorded.
            boolean changed = super.setBlock(position, block);
            if (changed) recordSetBlock(position, block);
            return changed;
        }

        /** Records a changed block unless the per-operation cap has been exceeded. */
        private void recordSetBlock(BlockVector3 position, BlockStateHolder<?> block) {
            // Counted before the record is built, so a change that later fails to record still
            // uses a slot. With maxBlocks 3, the fourth changed block gets count 4, is not
            // recorded and triggers the notice; every later block is dropped too.
            int count = changeCount.incrementAndGet();
            if (count > maxBlocks) {
                if (!capReached) {
                    capReached = true;
                    LOG.log(java.util.logging.Level.INFO,
                            "[ReplayCore] WorldEdit operation exceeded " + maxBlocks
                                    + " blocks; remaining changes not recorded.");
                }
                return;
            }

            try {
                String materialKey = block.getAsString();
                String typeId = block.getBlockType().id();
                BinaryRecord record = BinaryRecord.createTitled(
                        position.x(), position.y(), position.z(), typeId, materialKey);
                sink.onWorldEditBlockChange(record);
            } catch (RuntimeException e) {
                LOG.log(java.util.logging.Level.FINE,
                        "[ReplayCore] Skipped a WorldEdit block change: " + e.getMessage());
            }
        }
    }
}
