/*
 * Remembers the encoded bytes of each UUID's latest keyframe snapshot so that putIfChanged can
 * report whether a new snapshot differs byte-for-byte from the stored one, using ArenaSerializer
 * for the encoding and a plain unsynchronized HashMap.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class SnapshotCache {
   private static final int MAX_ENTRIES = 1024;

   private final Map<UUID, byte[]> snapshots = new HashMap<>();

   public boolean putIfChanged(UUID uuid, KeyframeSnapshot keyframeSnapshot) {
      if (uuid == null) {
         throw new IllegalArgumentException("uuid must not be null");
      } else if (keyframeSnapshot == null) {
         // A null snapshot counts as changed and leaves the stored entry untouched.
         return true;
      } else {
         byte[] encoded = ArenaSerializer.encodeKeyframeSnapshot(keyframeSnapshot);
         byte[] previous = this.snapshots.get(uuid);
         if (previous != null && Arrays.equals(previous, encoded)) {
            return false;
         } else {
            // At 1024 entries, new UUIDs are not stored but still return true, so they read as
            // changed on every call.
            if (previous != null || this.snapshots.size() < MAX_ENTRIES) {
               this.snapshots.put(uuid, encoded);
            }

            return true;
         }
      }
   }

   public void clear() {
      this.snapshots.clear();
   }

   public void remove(UUID uuid) {
      if (uuid != null) {
         this.snapshots.remove(uuid);
      }
   }

   public int size() {
      return this.snapshots.size();
   }
}
