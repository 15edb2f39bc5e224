package uk.co.pridenia.replaycore.recorder.modern;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BossBar;
import org.bukkit.boss.KeyedBossBar;

import uk.co.pridenia.replaycore.internal.modern.IndexCallback;
import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;

/**
 * Polls {@link Bukkit#getBossBars()} every {@link #TICK_INTERVAL} ticks while recording
 * and emits frames for any bar whose visible state changed.
 *
 * <p>Per scan, this:
 * <ol>
 *   <li>iterates every {@link KeyedBossBar} returned by the boss-bar source;</li>
 *   <li>fingerprints the visible state (title, progress, colour, style, flags, visibility);</li>
 *   <li>emits kind {@code 73} (added) for new bars and kind {@code 75} (updated) for changed bars; and</li>
 *   <li>emits kind {@code 76} (removed) for bars that vanished since the last scan.</li>
 * </ol>
 */
final class BossBarCapture implements IndexCallback {
    /**
     * Poll cadence in server ticks (10 ticks = 0.5 s).
     */
    static final int TICK_INTERVAL = 10;

    /**
     * Maximum title length written per frame. Longer titles are truncated.
     */
    private static final int MAX_TITLE_LENGTH = 256;

    private final RecordSink sink;
    private final Supplier<Iterator<KeyedBossBar>> bossBars;
    /**
     * Maps each bar key to its last signature. A key is removed only by removeStaleBars, at the
     * same moment as its barStates entry.
     */
    private final Map<String, String> lastStates = new HashMap<>();
    private final Map<String, BossBarState> barStates = new HashMap<>();
    private final Set<String> seenKeys = new HashSet<>();
    /**
     * One writer is shared by every frame. reset() clears it, so each frame must be handed to the
     * sink before the next one is built.
     */
    private final LegacyEventWriter packetBuilder = new LegacyEventWriter(1024);
    private final StringBuilder stateBuilder = new StringBuilder(64);
    private int tickCounter = 0;

    /**
     * Builds a capture wired directly to {@link Bukkit#getBossBars()}.
     *
     * @param sink shared output sink
     */
    BossBarCapture(RecordSink sink) {
        this(sink, createBossBarSupplier());
    }

    /**
     * Builds a capture sourcing boss bars from {@code bossBars} instead of
     * {@link Bukkit#getBossBars()}.
     *
     * @param sink     shared output sink; must not be {@code null}
     * @param bossBars supplier of boss-bar iterators; must not be {@code null}
     */
    BossBarCapture(RecordSink sink, Supplier<Iterator<KeyedBossBar>> bossBars) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }

        if (bossBars == null) {
            throw new IllegalArgumentException("bossBars must not be null");
        }

        this.sink = sink;
        this.bossBars = bossBars;
    }

    private static Supplier<Iterator<KeyedBossBar>> createBossBarSupplier() {
        return new Supplier<Iterator<KeyedBossBar>>() {
            // On failure this returns an empty iterator rather than throwing. The next scan then
            // sees no bars and emits a removal for every tracked one.
            public Iterator<KeyedBossBar> fetchBossBars() {
                try {
                    return Bukkit.getBossBars();
                }
                catch (Throwable e) {
                    CaptureErrorLog.logError("ModernBossBarCapture#getBossBars", e);
                    return Collections.<KeyedBossBar>emptyList().iterator();
                }
            }

            @Override
            public Iterator<KeyedBossBar> get() {
                return fetchBossBars();
            }
        };
    }

    /**
     * Server-thread tick hook. Does nothing when no recording is active and
     * polls once per {@link #TICK_INTERVAL} ticks while one is.
     */
    void onTick() {
        if (!sink.isRecordingActive()) {
            return;
        }

        // Pre-increment means the first scan happens on the tenth active tick. The counter is left
        // as is while recording is off, so the count resumes afterwards.
        if (++tickCounter < TICK_INTERVAL) {
            return;
        }

        tickCounter = 0;

        scanBossBars();
    }

    /**
     * One-shot scan. Diffs the current state against {@link #lastStates} and removes bars no longer present.
     */
    private void scanBossBars() {
        Iterator<KeyedBossBar> i;

        try {
            i = bossBars.get();
        }
        catch (Throwable e) {
            CaptureErrorLog.logError("ModernBossBarCapture#source", e);
            return;
        }

        // A null iterator returns before removeStaleBars, so tracked bars are kept unchanged.
        if (i == null) {
            return;
        }

        // Only keys read in this scan count as present for the removal pass below.
        seenKeys.clear();

        while (i.hasNext()) {
            KeyedBossBar bar;

            try {
                bar = i.next();
            }
            catch (Throwable e) {
                CaptureErrorLog.logError("ModernBossBarCapture#next", e);
                // Stopping here still runs removeStaleBars. Bars not yet reached are treated as
                // gone and get a removal frame.
                break;
            }

            if (bar == null) {
                continue;
            }

            recordBossBar(bar);
        }

        removeStaleBars();
    }

    /**
     * Diffs a single bar against the last seen state and emits the appropriate event.
     */
    private void recordBossBar(KeyedBossBar bar) {
        String key;
        String title;
        String colour;
        String style;
        double progress;
        boolean visible;

        try {
            key = bar.getKey().toString();
            title = orEmpty(bar.getTitle());
            colour = enumName(bar.getColor());
            style = enumName(bar.getStyle());
            progress = bar.getProgress();
            visible = bar.isVisible();
        }
        catch (Throwable e) {
            CaptureErrorLog.logError("ModernBossBarCapture#read", e);
            return;
        }

        // Bars without a usable key are not tracked, so they never get added, updated or removed
        // frames.
        if (key == null || key.isEmpty()) {
            return;
        }

        seenKeys.add(key);

        boolean darkenSky = hasFlag(bar, BarFlag.DARKEN_SKY);
        boolean bossMusic = hasFlag(bar, BarFlag.PLAY_BOSS_MUSIC);
        boolean worldFog = hasFlag(bar, BarFlag.CREATE_FOG);
        stateBuilder.setLength(0);
        // Progress is rounded to thousandths, so small changes do not count as updates. For
        // example, 0.4996 and 0.5004 both give 500. The NUL separators stop adjacent fields from
        // running together.
        stateBuilder.append(title)
            .append('\0')
            .append(Math.round(clamp01(progress) * 1000.0))
            .append('\0')
            .append(colour)
            .append('\0')
            .append(style)
            .append('\0')
            .append(visible ? '1' : '0')
            .append(' ')
            .append(darkenSky ? '1' : '0')
            .append(bossMusic ? '1' : '0')
            .append(worldFog ? '1' : '0');

        String sig = stateBuilder.toString();
        // put() both stores the new signature and returns the old one, so a single lookup tells
        // whether the bar is new.
        String prev = lastStates.put(key, sig);
        int kind;

        if (prev == null) {
            // added
            kind = 73;
        }
        else if (!prev.equals(sig)) {
            // updated
            kind = 75;
        }
        else {
            return;
        }

        // Frames and the stored state carry the clamped value at full precision, not the rounded
        // figure used in the signature.
        double clampedProgress = clamp01(progress);

        barStates.put(key, new BossBarState(title, clampedProgress, colour, style, visible, darkenSky, bossMusic, worldFog));
        emitBar(kind, key, title, clampedProgress, colour, style, visible, darkenSky, bossMusic, worldFog);
    }

    /**
     * Writes one boss-bar common body.
     */
    private void emitBar(int kind, String id, String title, double progress,
            String colour, String style, boolean visible,
            boolean darkenSky, boolean bossMusic, boolean worldFog) {
        packetBuilder.reset()
            .putString("id", id)
            .putTruncated("title", title, MAX_TITLE_LENGTH)
            .putDouble("progress", progress)
            .putString("colour", colour)
            .putString("style", style)
            .putInt("visible", visible ? 1 : 0);

        if (darkenSky) {
            packetBuilder.putInt("darken_sky", 1);
        }

        if (bossMusic) {
            packetBuilder.putInt("boss_music", 1);
        }

        if (worldFog) {
            packetBuilder.putInt("world_fog", 1);
        }

        sink.writeFrame(kind, -1, packetBuilder.getBuffer(), packetBuilder.getPosition());
    }

    /**
     * Removes tracked bars that the current scan no longer returned. Emits a
     * removed event (kind {@code 76}) for each.
     */
    private void removeStaleBars() {
        // Removing through the iterator avoids a ConcurrentModificationException while the key set
        // is being walked.
        Iterator<String> i = lastStates.keySet().iterator();

        while (i.hasNext()) {
            String key = i.next();

            if (seenKeys.contains(key)) {
                continue;
            }

            i.remove();
            barStates.remove(key);
            packetBuilder.reset().putString("id", key);
            sink.writeFrame(76, -1, packetBuilder.getBuffer(), packetBuilder.getPosition());
        }
    }

    /**
     * Re-emits every tracked boss bar's current state as an added event (kind {@code 73})
     * while a recording is active.
     */
    @Override
    public void accept(int frameIndex) {
        // frameIndex is not used. Every tracked bar is written again as kind 73 so its full state
        // appears at this point.
        if (!sink.isRecordingActive() || barStates.isEmpty()) {
            return;
        }

        for (Map.Entry<String, BossBarState> entry : barStates.entrySet()) {
            BossBarState s = entry.getValue();

            emitBar(73, entry.getKey(), s.title, s.progress, s.colour, s.style, s.visible, s.darkenSky, s.bossMusic, s.worldFog);
        }
    }

    private static double clamp01(double value) {
        // NaN fails every comparison, so it is tested explicitly. Otherwise it would pass through
        // unchanged.
        if (value < 0.0 || Double.isNaN(value)) {
            return 0.0;
        }

        if (value > 1.0) {
            return 1.0;
        }

        return value;
    }

    private static boolean hasFlag(BossBar bar, BarFlag flag) {
        try {
            return bar.hasFlag(flag);
        }
        catch (Throwable e) {
            CaptureErrorLog.logError("ModernBossBarCapture#flag", e);
            return false;
        }
    }

    private static String enumName(Enum<?> e) {
        // A null enum becomes an empty string, so the signature and frame fields are never null.
        return e != null ? e.name() : "";
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }

    /**
     * Last-seen boss-bar render parameters retained for {@link #accept(int)}.
     */
    private static final class BossBarState {
        final String title;
        final double progress;
        final String colour;
        final String style;
        final boolean visible;
        final boolean darkenSky;
        final boolean bossMusic;
        final boolean worldFog;

        BossBarState(String title, double progress, String colour, String style,
                boolean visible, boolean darkenSky, boolean bossMusic, boolean worldFog) {
            this.title = title;
            this.progress = progress;
            this.colour = colour;
            this.style = style;
            this.visible = visible;
            this.darkenSky = darkenSky;
            this.bossMusic = bossMusic;
            this.worldFog = worldFog;
        }
    }
}
