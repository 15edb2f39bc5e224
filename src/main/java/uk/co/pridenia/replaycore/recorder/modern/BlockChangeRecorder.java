/*
 * Collects changed block positions and chunk resend notices for one arena, then replays them as
 * block rereads through a ChunkRereadSink. recordBlockChange groups changed positions by chunk in
 * pendingChunks. queueChunkResend turns a repeated resend of a chunk into a ChunkResendTask, which
 * rereads every arena block in that chunk column. Each flush hands the pending chunks, plus a
 * limited number of newly claimed resweeps, to the TaskScheduler for the owning chunk region.
 * resweepChunk processes a bounded number of blocks and leaves an unfinished task queued so a
 * later flush can claim it again. Concurrent maps, atomic counters and synchronized task methods
 * let recording and replay run on different threads.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;

final class BlockChangeRecorder {
   /**
    * Receiver of all rereads; when isSinkActive is false, flush discards every queued item and a
    * running resweep stops after its current block.
    */
   interface ChunkRereadSink {
      boolean isSinkActive();

      void rereadBlock(World world, int blockX, int blockY, int blockZ);
   }

   /**
    * Per-chunk cap on distinct queued positions; further positions in a full chunk are dropped
    * without logging.
    */
   static final int MAX_CHUNK_BLOCKS = 4096;
   /**
    * Total queued positions across all chunks; once reached, recordBlockChange logs an overflow
    * and drops the change.
    */
   static final int MAX_QUEUED_CHANGES = 262144;
   /**
    * flush compares this to the running total of block positions dispatched and stops taking
    * further chunks once that total reaches it, so the last chunk taken may push the total past
    * it.
    */
   static final int MAX_CHUNKS_PER_FLUSH = 16384;
   /**
    * Caps how many chunk keys dirtyKeys remembers; once it is full, a chunk not yet remembered
    * stays on the first-notice path and never gets a resweep.
    */
   static final int MAX_DIRTY_BLOCKS = 65536;
   /**
    * Limit on queued resweep tasks; a new task beyond it is counted in resendOverflows and
    * dropped.
    */
   static final int MAX_RESEND_QUEUE = 1024;
   static final int RESWEEPS_PER_TICK = 2;
   /**
    * Blocks one resweepChunk run rereads before it yields; the task's cursor keeps its place for
    * the next run.
    */
   static final int MAX_SWEEP_STEPS = 8192;
   private final BlockChangeRecorder.ChunkRereadSink sink;
   private final Arena arena;
   private final Plugin plugin;
   private final TaskScheduler dispatcher;
   private final Supplier<World> worldSupplier;
   /**
    * Chunk key (packChunk) mapped to packed block positions (packBlock) awaiting reread.
    */
   private final ConcurrentMap<Long, Set<Long>> pendingChunks = new ConcurrentHashMap<>();
   /**
    * Sum of the set sizes in pendingChunks, checked against MAX_QUEUED_CHANGES.
    */
   private final AtomicInteger queuedCount = new AtomicInteger(0);
   private final boolean enabled;
   /**
    * Chunk keys that have received at least one resend notice; only an inactive-sink flush clears
    * it.
    */
   private final Set<Long> dirtyKeys = ConcurrentHashMap.newKeySet();
   /**
    * Chunk key mapped to its pending or running resweep; an entry leaves only through release in
    * resweepChunk or through an inactive-sink flush.
    */
   private final ConcurrentMap<Long, BlockChangeRecorder.ChunkResendTask> resendQueue = new ConcurrentHashMap<>();
   private final AtomicInteger resendOverflows = new AtomicInteger(0);

   BlockChangeRecorder(
      BlockChangeRecorder.ChunkRereadSink sink, Arena arena, Plugin plugin, TaskScheduler dispatcher, Supplier<World> worldSupplier
   ) {
      this(sink, arena, plugin, dispatcher, worldSupplier, true);
   }

   /**
    * plugin and dispatcher are not checked; flush uses them only when it schedules work.
    */
   BlockChangeRecorder(
      BlockChangeRecorder.ChunkRereadSink sink, Arena arena, Plugin plugin, TaskScheduler dispatcher, Supplier<World> worldSupplier, boolean enabled
   ) {
      if (sink == null) {
         throw new IllegalArgumentException("sink must not be null");
      } else if (arena == null) {
         throw new IllegalArgumentException("arena must not be null");
      } else if (worldSupplier == null) {
         throw new IllegalArgumentException("arenaWorld must not be null");
      } else {
         this.sink = sink;
         this.arena = arena;
         this.plugin = plugin;
         this.dispatcher = dispatcher;
         this.worldSupplier = worldSupplier;
         this.enabled = enabled;
      }
   }

   String arenaName() {
      return this.arena.name();
   }

   boolean isActive() {
      return this.enabled && this.sink.isSinkActive();
   }

   /**
    * Ignored when disabled, when the name is null or belongs to another arena, or when the chunk
    * lies outside the arena's X/Z range.
    */
   void queueChunkResend(String arenaName, int chunkX, int chunkZ) {
      if (this.enabled) {
         if (arenaName != null && this.arena.name().equals(arenaName)) {
            if (this.overlapsArena(chunkX, chunkZ)) {
               long key = packChunk(chunkX, chunkZ);
               // The first send of a chunk is only remembered; later sends schedule a full resweep.
               if (!this.dirtyKeys.contains(key)) {
                  if (this.dirtyKeys.size() < MAX_DIRTY_BLOCKS) {
                     this.dirtyKeys.add(key);
                  }
               } else {
                  ChunkResendTask existing = this.resendQueue.computeIfPresent(key, (ignored, queued) -> {
                     queued.markDirty();
                     return queued;
                  });
                  if (existing != null) {
                     // computeIfPresent has already marked the queued task dirty.
                  } else if (this.resendQueue.size() >= MAX_RESEND_QUEUE) {
                     this.resendOverflows.incrementAndGet();
                     CaptureErrorLog.logShed("ModernBlockChangePacketCapture#chunkResendOverflow", "chunk-resend queue full");
                  } else {
                     BlockChangeRecorder.ChunkResendTask fresh = new BlockChangeRecorder.ChunkResendTask(chunkX, chunkZ, this.arena);
                     // putIfAbsent covers a concurrent call that inserted a task after the size
                     // check; that task is marked dirty instead, so its sweep restarts.
                     BlockChangeRecorder.ChunkResendTask raced = this.resendQueue.putIfAbsent(key, fresh);
                     if (raced != null) {
                        raced.markDirty();
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Tests X/Z overlap of the chunk's 16-block span with the arena. Example: chunkX = 2 covers X
    * 32..47 and overlaps an arena with minX 40, because 47 >= 40 and 32 <= maxX.
    */
   private boolean overlapsArena(int chunkX, int chunkZ) {
      int chunkMinX = chunkX << 4;
      int chunkMinZ = chunkZ << 4;
      return chunkMinX + 15 >= this.arena.minX()
         && chunkMinX <= this.arena.maxX()
         && chunkMinZ + 15 >= this.arena.minZ()
         && chunkMinZ <= this.arena.maxZ();
   }

   int overflowCount() {
      return this.resendOverflows.get();
   }

   /**
    * Unlike queueChunkResend, this method does not consult enabled; it filters only by arena name
    * and arena bounds.
    */
   void recordBlockChange(String arenaName, int x, int y, int z) {
      if (arenaName != null && this.arena.name().equals(arenaName)) {
         if (this.arena.contains(x, y, z)) {
            if (this.queuedCount.get() >= MAX_QUEUED_CHANGES) {
               CaptureErrorLog.logError(
                  "ModernBlockChangePacketCapture#overflow", new IllegalStateException("block-change packet queue full")
               );
            } else {
               // The >> 4 shift floors, so x = -1 falls in chunk -1 rather than chunk 0.
               long chunkKey = packChunk(x >> 4, z >> 4);
               this.pendingChunks.compute(chunkKey, (ignored, blocks) -> {
                  Set<Long> chunkBlocks = blocks != null ? blocks : ConcurrentHashMap.newKeySet();
                  // add returns false for a duplicate, so queuedCount counts each position only
                  // once within its chunk set.
                  if (chunkBlocks.size() < MAX_CHUNK_BLOCKS && chunkBlocks.add(packBlock(x, y, z))) {
                     this.queuedCount.incrementAndGet();
                  }

                  return chunkBlocks;
               });
            }
         }
      }
   }

   void flush() {
      if (!this.sink.isSinkActive()) {
         this.pendingChunks.clear();
         this.queuedCount.set(0);
         this.resendQueue.clear();
         this.dirtyKeys.clear();
      } else if (!this.pendingChunks.isEmpty() || !this.resendQueue.isEmpty()) {
         World world = this.worldSupplier.get();
         if (world != null) {
            int chunksFlushed = 0;
            Iterator<Entry<Long, Set<Long>>> iterator = this.pendingChunks.entrySet().iterator();

            while (iterator.hasNext() && chunksFlushed < MAX_CHUNKS_PER_FLUSH) {
               Entry<Long, Set<Long>> entry = iterator.next();
               // The entry is removed before dispatch, so changes recorded afterwards build a new
               // set instead of joining one already handed to the scheduler.
               iterator.remove();
               Set<Long> blocks = entry.getValue();
               this.queuedCount.addAndGet(-blocks.size());
               chunksFlushed += blocks.size();
               long chunkKey = entry.getKey();
               this.dispatcher.runForRegion(this.plugin, world, chunkX(chunkKey), chunkZ(chunkKey), () -> this.rereadBlocks(world, blocks));
            }

            if (!this.resendQueue.isEmpty()) {
               int scheduledSweeps = 0;
               Iterator<Entry<Long, BlockChangeRecorder.ChunkResendTask>> resendIterator = this.resendQueue.entrySet().iterator();

               while (resendIterator.hasNext() && scheduledSweeps < RESWEEPS_PER_TICK) {
                  Entry<Long, BlockChangeRecorder.ChunkResendTask> entry = resendIterator.next();
                  long chunkKey = entry.getKey();
                  BlockChangeRecorder.ChunkResendTask task = entry.getValue();
                  // tryClaim skips a task whose sweep is already running, so each task has at most
                  // one sweep scheduled; claimed tasks stay in resendQueue until release decides.
                  if (task.tryClaim()) {
                     scheduledSweeps++;
                     int chunkX = chunkX(chunkKey);
                     int chunkZ = chunkZ(chunkKey);
                     this.dispatcher.runForRegion(this.plugin, world, chunkX, chunkZ, () -> this.resweepChunk(world, chunkKey, task));
                  }
               }
            }
         }
      }
   }

   /**
    * Runs on the region scheduler, pulling indices from the task until the sweep ends,
    * MAX_SWEEP_STEPS blocks are done, or the sink goes inactive.
    */
   private void resweepChunk(World world, long chunkKey, BlockChangeRecorder.ChunkResendTask task) {
      try {
         long steps = 0L;

         while (steps < MAX_SWEEP_STEPS) {
            long index = task.nextIndex();
            if (index < 0L) {
               return;
            }

            // The index walks X slowest, then Z, then Y fastest.
            int x = task.minX + (int)(index / task.layerSize);
            // Example: sizeY 256 and a 16-block Z span give layerSize 4096; index 5000 yields x =
            // minX + 1 and remainder 904, so z = minZ + 3 and y = minY + 136.
            long layerRemainder = index % task.layerSize;
            int z = task.minZ + (int)(layerRemainder / task.sizeY);
            int y = task.minY + (int)(layerRemainder % task.sizeY);

            try {
               this.sink.rereadBlock(world, x, y, z);
            } catch (Throwable e) {
               CaptureErrorLog.logError("ModernBlockChangePacketCapture#reReadResweep", e);
            }

            steps++;
            if (!this.sink.isSinkActive()) {
               break;
            }
         }
      } finally {
         // The finally block also runs after the early return at the end of the sweep, so the
         // claim is always released and a finished task is removed.
         boolean sinkActive = this.sink.isSinkActive();
         // Only this task is removed, never a replacement stored under the same key.
         this.resendQueue.compute(chunkKey, (ignored, current) -> task.release(sinkActive) && current == task ? null : current);
      }
   }

   private void rereadBlocks(World world, Set<Long> blocks) {
      for (long packed : blocks) {
         try {
            this.sink.rereadBlock(world, blockX(packed), blockY(packed), blockZ(packed));
         } catch (Throwable e) {
            CaptureErrorLog.logError("ModernBlockChangePacketCapture#reRead", e);
         }
      }
   }

   /**
    * Example: chunkX = -1 and chunkZ = 2 give 0xFFFFFFFF00000002; the mask keeps a negative chunkZ
    * from overwriting the high half.
    */
   private static long packChunk(int chunkX, int chunkZ) {
      return (long)chunkX << 32 | (long)chunkZ & 4294967295L;
   }

   private static int chunkX(long key) {
      return (int)(key >> 32);
   }

   private static int chunkZ(long key) {
      return (int)key;
   }

   // Layout: 26 bits X, 26 bits Z, 12 bits Y (all signed).
   private static long packBlock(int x, int y, int z) {
      // Example: y = -1 is stored as 4095, and blockY shifts it to the top and back to recover -1;
      // positions round-trip only when X and Z lie within ±2^25 and Y within -2048..2047.
      return (long)(x & 67108863) << 38 | (long)(z & 67108863) << 12 | (long)(y & 4095);
   }

   private static int blockX(long key) {
      return (int)(key >> 38);
   }

   private static int blockZ(long key) {
      // Shifting left 26 drops the X field, then the arithmetic right shift by 38 sign-extends the
      // Z field.
      return (int)(key << 26 >> 38);
   }

   private static int blockY(long key) {
      return (int)(key << 52 >> 52);
   }

   /**
    * Cursor over every arena block in one chunk column, clipped to the arena in X and Z and
    * spanning the arena's full height; claimed, dirty and cursor are read and written only under
    * the instance lock.
    */
   private static final class ChunkResendTask {
      final int minX;
      final int minZ;
      final int minY;
      final long sizeY;
      final long layerSize;
      final long totalBlocks;
      private boolean claimed;
      private boolean dirty;
      private long cursor;

      ChunkResendTask(int chunkX, int chunkZ, Arena arena) {
         // Example: chunkX = 2 with arena X 40..100 gives minX 40 and maxX 47, so sizeX is 8.
         this.minX = Math.max(chunkX << 4, arena.minX());
         int maxX = Math.min((chunkX << 4) + 15, arena.maxX());
         this.minZ = Math.max(chunkZ << 4, arena.minZ());
         int maxZ = Math.min((chunkZ << 4) + 15, arena.maxZ());
         this.minY = arena.minY();
         this.sizeY = (long)arena.maxY() - this.minY + 1L;
         long sizeZ = (long)maxZ - this.minZ + 1L;
         this.layerSize = this.sizeY * sizeZ;
         long sizeX = (long)maxX - this.minX + 1L;
         this.totalBlocks = this.layerSize * sizeX;
         this.cursor = 0L;
      }

      /**
       * Can be called while a sweep runs; the next nextIndex or release sees the mark.
       */
      synchronized void markDirty() {
         this.dirty = true;
      }

      synchronized boolean tryClaim() {
         if (this.claimed) {
            return false;
         } else {
            this.claimed = true;
            return true;
         }
      }

      // A dirty mark restarts the sweep from the beginning.
      synchronized long nextIndex() {
         if (this.dirty) {
            this.dirty = false;
            this.cursor = 0L;
         }

         if (this.cursor >= this.totalBlocks) {
            return -1L;
         } else {
            return this.cursor++;
         }
      }

      // Returns true when the task is finished and can be removed from the queue.
      synchronized boolean release(boolean sinkActive) {
         this.claimed = false;
         if (!sinkActive) {
            this.dirty = false;
            return true;
         } else if (this.dirty) {
            this.cursor = 0L;
            return false;
         } else {
            return this.cursor >= this.totalBlocks;
         }
      }
   }
}
