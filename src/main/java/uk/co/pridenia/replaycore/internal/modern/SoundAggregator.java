/*
 * Collapses sound events into per-cell summaries between drains. add classifies and normalises
 * each key with SoundClassifier and drops ignored sounds. It merges samples of the same sound
 * within one 2x2x2-block cell into a single entry that counts occurrences. drainTo hands every
 * notable entry to the sink, then as many regular entries as fit in capacity minus the notable
 * cells, newest first. It returns how many regular entries were left out and resets all state for
 * the next batch.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SoundAggregator {

    public static final int DEFAULT_CAPACITY = 48;

    /**
     * Total number of cells one drain aims to emit; notable cells always go out and shrink the
     * room left for regular ones.
     */
    private final int capacity;

    /**
     * Created by the first accepted sound and set back to null by clear.
     */
    private Map<String, Entry> entries;

    /**
     * Number of distinct notable cells since the last drain, not the number of notable
     * occurrences.
     */
    private int burstCount;

    /**
     * Stamped on each add so that a drain can rank entries by their most recent touch; reset to 0
     * on each drain.
     */
    private long sequence;

    public static final class Summary {
        public final String sound;
        public final double x;
        public final double y;
        public final double z;
        public final int source;
        public final float volume;
        public final float pitch;
        public final long count;
        public final int classification;

        Summary(Entry e) {
            this.sound = e.sound;
            this.x = e.x;
            this.y = e.y;
            this.z = e.z;
            this.source = e.source;
            this.volume = e.volume;
            this.pitch = e.pitch;
            this.count = e.count;
            this.classification = e.classification;
        }
    }

    public SoundAggregator() {
        this(DEFAULT_CAPACITY);
    }

    public SoundAggregator(int capacity) {
        // Zero or negative capacity becomes 1.
        this.capacity = capacity < 1 ? 1 : capacity;
    }

    public boolean isEmpty() {
        return entries == null || entries.isEmpty();
    }

    public void add(String key, int category, double x, double y, double z, float volume, float pitch) {
        int classification = SoundClassifier.classify(key, category);
        if (classification == SoundClassifier.CLASS_IGNORED) {
            return;
        }
        String sound = SoundClassifier.normalize(key);
        if (entries == null) {
            entries = new HashMap<>();
        }
        String cellKey = cellKey(sound, x, y, z);
        Entry entry = entries.get(cellKey);
        // The first sample fixes the stored position, category, volume and pitch; later samples in
        // the same cell only raise count and lastSequence.
        if (entry == null) {
            entry = new Entry(sound, x, y, z, category, volume, pitch, classification);
            entries.put(cellKey, entry);
            if (classification == SoundClassifier.CLASS_NOTABLE) {
                burstCount++;
            }
        }
        // Runs for new and existing entries alike, so a new entry starts at count 1.
        entry.count++;
        entry.lastSequence = ++sequence;
    }

    public int drainTo(Sink sink) {
        if (entries == null || entries.isEmpty()) {
            clear();
            return 0;
        }

        List<Entry> regular = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (entry.classification == SoundClassifier.CLASS_NOTABLE) {
                // Notable entries are emitted regardless of the budget.
                sink.accept(new Summary(entry));
            } else {
                regular.add(entry);
            }
        }

        // Example: capacity 48 with 3 notable cells and 50 regular ones gives a budget of 45, so
        // the 45 most recently touched regular cells are emitted and 5 are counted as dropped.
        // More notable cells than capacity gives a budget of 0.
        int cellBudget = capacity - burstCount;
        if (cellBudget < 0) {
            cellBudget = 0;
        }

        int dropped = 0;
        // Within budget, regular entries go out in HashMap iteration order, which is unspecified.
        if (regular.size() <= cellBudget) {
            for (int i = 0; i < regular.size(); i++) {
                sink.accept(new Summary(regular.get(i)));
            }
        } else {
            regular.sort(RECENCY_ORDER);
            for (int i = 0; i < regular.size(); i++) {
                if (i < cellBudget) {
                    sink.accept(new Summary(regular.get(i)));
                } else {
                    dropped++;
                }
            }
        }

        // Clearing here also restarts sequence numbering at zero for the next batch.
        clear();
        return dropped;
    }

    private void clear() {
        entries = null;
        burstCount = 0;
        sequence = 0L;
    }

    /**
     * The key combines the normalised sound with the three cell indices, so the same sound in
     * neighbouring cells, or different sounds in one cell, stay separate.
     */
    private static String cellKey(String sound, double x, double y, double z) {
        StringBuilder key = new StringBuilder(sound.length() + 24);
        key.append(sound)
                .append('|').append(cellCoordinate(x))
                .append('|').append(cellCoordinate(y))
                .append('|').append(cellCoordinate(z));
        return key.toString();
    }

    // Sounds are bucketed into cells two blocks wide.
    private static long cellCoordinate(double coordinate) {
        // floor rather than a cast keeps negative positions apart: x=-1.0 gives -1, x=1.9 gives 0
        // and x=2.0 gives 1, while truncation would put -1.0 in cell 0.
        return (long) Math.floor(coordinate / 2.0);
    }

    private static final Comparator<Entry> RECENCY_ORDER = new Comparator<Entry>() {
        @Override
        public int compare(Entry a, Entry b) {
            // Comparing b before a sorts by descending lastSequence, so the newest entries come
            // first.
            return Long.compare(b.lastSequence, a.lastSequence);
        }
    };

    private static final class Entry {
        final String sound;
        final double x;
        final double y;
        final double z;
        final int source;
        final float volume;
        final float pitch;
        final int classification;
        long count;
        long lastSequence;

        Entry(String sound, double x, double y, double z, int source,
              float volume, float pitch, int classification) {
            this.sound = sound;
            this.x = x;
            this.y = y;
            this.z = z;
            this.source = source;
            this.volume = volume;
            this.pitch = pitch;
            this.classification = classification;
        }
    }

    public interface Sink {
        void accept(Summary summary);
    }
}
