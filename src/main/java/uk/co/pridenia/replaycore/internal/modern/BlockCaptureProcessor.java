package uk.co.pridenia.replaycore.internal.modern;

import com.fastasyncworldedit.core.extent.processor.ProcessorScope;
import com.fastasyncworldedit.core.queue.IBatchProcessor;
import com.fastasyncworldedit.core.queue.IChunk;
import com.fastasyncworldedit.core.queue.IChunkGet;
import com.fastasyncworldedit.core.queue.IChunkSet;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockTypesCache;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FAWE batch processor that turns changed block sections into block changes reported to a
 * listener, up to a per-edit limit.
 */
final class BlockCaptureProcessor implements IBatchProcessor {

    private static final Logger LOG = Logger.getLogger(BlockCaptureProcessor.class.getName());
    /**
     * The lookup result is the same for every thread. Two threads racing on the first call just
     * resolve it twice.
     */
    private static volatile Method addProcessorMethod;

    private final SchematicCapture.BlockChangeSink listener;
    private final int limit;
    private final AtomicInteger changeCount = new AtomicInteger();
    private volatile boolean limitReached = false;

    private BlockCaptureProcessor(SchematicCapture.BlockChangeSink listener, int limit) {
        this.listener = listener;
        this.limit = limit;
    }

    /**
     * Reflectively registers a new processor onto the given WorldEdit {@code Extent}. The
     * {@code addProcessor} method lookup is cached so it is only resolved once.
     */
    static void register(Extent extent, SchematicCapture.BlockChangeSink listener, int limit) throws ReflectiveOperationException {
        Method method = addProcessorMethod;
        if (method == null) {
            // A FAWE build without addProcessor throws NoSuchMethodException here, which reaches
            // the caller as ReflectiveOperationException.
            method = Extent.class.getMethod("addProcessor", IBatchProcessor.class);
            addProcessorMethod = method;
        }
        // Each registration gets a fresh processor with its own counter, so the limit applies per
        // registered processor.
        method.invoke(extent, new BlockCaptureProcessor(listener, limit));
    }

    @Override
    public IChunkSet processSet(IChunk chunk, IChunkGet get, IChunkSet set) {
        // This processor is registered through reflection and invoked by FAWE internals. It must
        // never let an exception escape into FAWE's processing: a hook failure should skip
        // observation, not break terrain mutation.
        try {
            // Already past the per-edit ceiling: accept the rest of this edit as a no-op.
            if (changeCount.get() > limit) {
                return set;
            }
            int minY = set.getMinSectionPosition();
            int maxY = set.getMaxSectionPosition();
            int chunkX = chunk.getX();
            int chunkZ = chunk.getZ();
            // Chunk to block coordinates. For example, chunk 3 gives base 48, and chunk -1 gives
            // -16, because the shift keeps the sign.
            int baseX = chunkX << 4;
            int baseZ = chunkZ << 4;
            for (int y = minY; y <= maxY; y++) {
                if (!set.hasSection(y)) {
                    continue;
                }
                char[] blocks = set.load(y);
                if (blocks == null) {
                    continue;
                }
                // Section to block Y. For example, section -4 gives base Y -64.
                int sectionBaseY = y << 4;
                for (int index = 0; index < SectionIndex.SECTION_SIZE; index++) {
                    char blockState = blocks[index];
                    if (blockState != SectionIndex.EMPTY_BLOCK) {
                        // The count is incremented before capture. With limit 100, changes 1 to
                        // 100 are reported and the 101st triggers the overflow notice. The atomic
                        // counter keeps this true across concurrently processed chunks.
                        if (changeCount.incrementAndGet() > limit) {
                            reportOverflow();
                            return set;
                        }
                        captureBlock(blockState, baseX + SectionIndex.localX(index), sectionBaseY + SectionIndex.localY(index), baseZ + SectionIndex.localZ(index));
                    }
                }
            }
        } catch (RuntimeException | LinkageError e) {
            // LinkageError is caught too, so FAWE or WorldEdit class mismatches skip only this
            // chunk. The set is always returned unchanged.
            LOG.log(Level.FINE, "[ReplayCore] FAWE block capture skipped a chunk: " + e.getMessage());
        }
        return set;
    }

    /**
     * Look up one raw FAWE {@code char} block state in {@code BlockTypesCache} and hand it to the
     * listener as a block change; unknown states are skipped.
     */
    private void captureBlock(char state, int x, int y, int z) {
        // The raw char indexes the state table directly. An index outside it throws, and
        // processSet catches that.
        BlockState blockState = BlockTypesCache.states[state];
        if (blockState == null) {
            return;
        }
        String blockTypeKey = blockState.getAsString();
        String typeId = blockState.getBlockType().id();
        listener.onWorldEditBlockChange(BlockChangeFactory.create(x, y, z, typeId, blockTypeKey));
    }

    private void reportOverflow() {
        // This logs at most once per processor, on the first change past the limit.
        if (!limitReached) {
            limitReached = true;
            LOG.log(Level.INFO, "[ReplayCore] FAWE edit exceeded " + limit + " blocks; remaining changes not recorded.");
        }
    }

    @Override
    public ProcessorScope getScope() {
        return ProcessorScope.READING_BLOCKS;
    }

    @Override
    public Extent construct(Extent child) {
        // The processor adds no wrapping extent; it only observes via processSet.
        return child;
    }
}
