/*
 * Builds and holds processed whole-sound buffers, keyed by a made-up resource location that
 * encodes mode, size flag, strength and source name. staticLocation starts an asynchronous build
 * on the first request and returns that made-up name once the buffer is ready; building exposes a
 * build that is still running. lookup answers only ids under this namespace and PREFIX, returning
 * the held future, and it answers PROBE with PROBE_FUTURE. checkHook uses that to see whether
 * SoundBufferLibrary actually reaches lookup, and records the result in hook. Entries are kept in
 * access order and evicted above MAX_ENTRIES. All shared state is touched only inside methods
 * synchronized on the class.
 */
package com.veltera.overgrownvegetation.client.voice;

import com.mojang.blaze3d.audio.OggAudioStream;
import com.mojang.blaze3d.audio.SoundBuffer;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.sound.sampled.AudioFormat;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * 加工した声を声ごと・版ごとに作って持ち、SoundBufferLibrary への差し込みを通して持った方で鳴らす。
 *
 * <p>作る前・作っている最中・差し込みが効いていないときは、流しながら加工する方式
 * ({@link CrushedAudioStream})で鳴らす。
 *
 * @see CrushedAudioStream
 */
@OnlyIn(Dist.CLIENT)
public final class CrushedVoiceCache {
    /**
     * Made-up names become "sounds/crushed/..." after the path mapping used in staticLocation, so
     * they all pass this prefix test in lookup.
     */
    private static final String PREFIX = "sounds/crushed/";

    /** 持つ数の上限。超えたら、しばらく使われていないものを古い順に捨てる。 */
    static final int MAX_ENTRIES = 256;

    /** 捨ててよいと見なすまで使われていない時間。 */
    static final long KEEP_MS = 30_000;

    /** 持つ声の長さの上限(秒)。 */
    static final double MAX_SECONDS = 10.0;

    private static final boolean DEV_LOG = Boolean.getBoolean("ov.devbridge");

    /** 差し込みが効いているか確かめるための名前。 */
    private static final ResourceLocation PROBE = OvergrownVegetation.id("sounds/crushed/probe.ogg");

    private static final class Entry {
        final CompletableFuture<SoundBuffer> future;
        /**
         * Refreshed by lookup and compared with KEEP_MS in evict.
         */
        long lastUsed;

        Entry(CompletableFuture<SoundBuffer> future) {
            this.future = future;
            this.lastUsed = System.currentTimeMillis();
        }

        /**
         * A failed build stays in the map and is never ready, so the sound keeps streaming until
         * the entry is evicted or cleared.
         */
        boolean ready() {
            return future.isDone() && !future.isCompletedExceptionally();
        }
    }

    /**
     * Never completed; only its identity matters to checkHook.
     */
    private static final CompletableFuture<SoundBuffer> PROBE_FUTURE = new CompletableFuture<>();
    /** 使った順に並ぶ。 */
    private static final Map<ResourceLocation, Entry> ENTRIES = new LinkedHashMap<>(64, 0.75F, true);

    /** 0 未確認・1 差し込みが効いている・-1 効いていない。 */
    private static int hook;
    private static boolean checked;

    private CrushedVoiceCache() { }

    @Nullable
    public static synchronized CompletableFuture<SoundBuffer> lookup(ResourceLocation id) {
        if (!"overgrown_vegetation".equals(id.m_135827_()) || !id.m_135815_().startsWith(PREFIX)) {
            return null;
        }
        if (id.equals(PROBE)) {
            return PROBE_FUTURE;
        }
        var entry = ENTRIES.get(id);
        if (entry == null) {
            // An id under the prefix that is not held, for example after clear or eviction, gets a
            // failed future.
            return CompletableFuture.failedFuture(new IllegalStateException("汚した声のバッファーが無い: " + id));
        }
        entry.lastUsed = System.currentTimeMillis();
        return entry.future;
    }

    public static synchronized void clear() {
        int dropped = ENTRIES.size();
        for (Entry entry : ENTRIES.values()) {
            // SoundBuffer::m_83801_ runs on each buffer only when its build succeeds, even if it
            // is still running now; failed builds never reach it.
            entry.future.thenAccept(SoundBuffer::m_83801_);
        }
        ENTRIES.clear();
        if (DEV_LOG && dropped > 0) {
            OvergrownVegetation.LOGGER.info("CrushedVoiceCache 再読み込みで {} 個を捨てた", dropped);
        }
    }

    // ===== 差し込みが効いているかの確認 =====

    public static synchronized void hookAlive() {
        if (hook == 0) {
            hook = 1;
        }
    }

    /** 一度だけ、PROBE の引き当てが PROBE_FUTURE を返すかで差し込みが効いているか確かめる。 */
    static synchronized void checkHook(SoundBufferLibrary buffers) {
        if (checked) {
            return;
        }
        // Set before the query, so the check happens only once whatever the result.
        checked = true;
        hook = buffers.m_120202_(PROBE) == PROBE_FUTURE ? 1 : -1;
        if (hook < 0) {
            OvergrownVegetation.LOGGER.warn("汚した声: SoundBufferLibrary への差し込みが効いていない。毎回流す方式で鳴らす(同時に鳴らせる数が少ない)");
        } else if (DEV_LOG) {
            OvergrownVegetation.LOGGER.info("CrushedVoiceCache 差し込みが効いている");
        }
    }

    /** 作っている最中ならその future を返す。 */
    @Nullable
    static synchronized CompletableFuture<SoundBuffer> building(ResourceLocation name, int mode, boolean spread, double strength) {
        // With the hook unknown or off, null is returned so the instance does not wait for a
        // buffer it could not play.
        if (hook <= 0) {
            return null;
        }
        // Uses the same path mapping as staticLocation so the key matches.
        var entry = ENTRIES.get(fakeLocation(name, mode, spread, strength).m_247266_(id -> "sounds/" + id + ".ogg"));
        return entry != null && !entry.future.isDone() ? entry.future : null;
    }

    /** 差し替え先の名前。版・大きさ・強さ・元の名前が入る。 */
    private static ResourceLocation fakeLocation(ResourceLocation name, int mode, boolean spread, double strength) {
        // For example, mode 2, spread true, strength 0.75 and name minecraft:entity/x give
        // "crushed/2/s/75/minecraft/entity/x". Strengths that round to the same percentage share
        // one entry.
        return OvergrownVegetation.id("crushed/" + mode + "/" + (spread ? "s" : "m") + "/"
                + Math.round(strength * 100) + "/" + name.m_135827_() + "/" + name.m_135815_());
    }

    /**
     * 作り終えていれば差し替え先の名前を返す。まだ無ければ作り始めて null を返す。
     * 作っている最中・作るのに失敗したとき・差し込みが効いていないときも null。
     */
    @Nullable
    static synchronized ResourceLocation staticLocation(ResourceLocation name, ResourceLocation original, int mode, boolean spread, double strength) {
        // While hook is still 0, builds are started but the name is withheld at the return until
        // the hook is confirmed.
        if (hook < 0) {
            return null;
        }
        var fake = fakeLocation(name, mode, spread, strength);
        var id = fake.m_247266_(path -> "sounds/" + path + ".ogg");
        Entry entry = ENTRIES.get(id);
        if (entry == null) {
            // The entry is inserted before eviction runs, so the new unfinished entry counts
            // toward the limit but is never a victim.
            ENTRIES.put(id, new Entry(CompletableFuture.supplyAsync(
                () -> build(original, fake, mode, spread, strength), Util.m_183992_())));
            evict();
            return null;
        }
        // Returns the name without the "sounds/...ogg" wrapping; the wrapped form is only the map
        // key.
        return hook > 0 && entry.ready() ? fake : null;
    }

    /** 上限を超えていれば、作り終えてしばらく使われていないものを古い順に捨てる。 */
    private static void evict() {
        if (ENTRIES.size() <= MAX_ENTRIES) {
            return;
        }
        long now = System.currentTimeMillis();
        List<ResourceLocation> victims = new ArrayList<>();
        int needed = ENTRIES.size() - MAX_ENTRIES;
        for (var e : ENTRIES.entrySet()) {
            // Stops once enough entries are found. Entries that are still building or were used
            // recently are skipped, so the map can stay above MAX_ENTRIES.
            if (victims.size() >= needed) {
                break;
            }
            Entry entry = e.getValue();
            if (entry.future.isDone() && now - entry.lastUsed > KEEP_MS) {
                victims.add(e.getKey());
            }
        }
        for (ResourceLocation id : victims) {
            var entry = ENTRIES.remove(id);
            entry.future.thenAccept(SoundBuffer::m_83801_);
        }
        if (DEV_LOG && !victims.isEmpty()) {
            OvergrownVegetation.LOGGER.info("CrushedVoiceCache 上限で {} 個を捨てた(残り {})", victims.size(), ENTRIES.size());
        }
    }

    /** 元の ogg を読んで加工し、差し替え用のバッファーを組む。 */
    private static SoundBuffer build(ResourceLocation path, ResourceLocation name, int mode, boolean spread, double strength) {
        // try-with-resources closes both the resource stream and the OggAudioStream, even when
        // build throws.
        try (InputStream stream = Minecraft.m_91087_().m_91098_().m_215595_(path);
             AudioStream in = new OggAudioStream(stream)) {
            AudioFormat format = in.m_6206_();
            int channels = format.getChannels();
            float sampleRate = format.getSampleRate();
            // Ten seconds of frames; at 44100 Hz that is 441000.
            int maxFrames = (int) (sampleRate * MAX_SECONDS);
            float[] samples = new float[Math.max(1, (int) sampleRate)];
            int count = 0;
            ByteBuffer chunk;
            // Reads one second per request until the stream returns null or an empty chunk.
            while ((chunk = in.m_7118_((int) sampleRate * 2 * channels)) != null && chunk.hasRemaining()) {
                int frames = chunk.remaining() / (2 * channels);
                // Checked before growing the array. The thrown error fails the future, which
                // leaves a permanently unready entry.
                if (count + frames > maxFrames) {
                    // 長すぎる声は持たず、流す方式のまま鳴らす
                    throw new IllegalStateException("長すぎるので持たない(" + MAX_SECONDS + " 秒より長い)");
                }
                if (count + frames > samples.length) {
                    samples = Arrays.copyOf(samples, Math.max(samples.length * 2, count + frames));
                }
                CrushedAudioStream.readMono(chunk, channels, samples, count, frames);
                count += frames;
            }
            // 末尾まで読んだので末尾もフェードする
            float gain = CrushedAudioStream.shape(samples, count, sampleRate,
                new VoiceCrusher(sampleRate, mode, spread ? 700.0 : 350.0,
                    spread ? 4200.0 : 2600.0, strength), true);
            ByteBuffer out = CrushedAudioStream.toPcm(samples, count, gain);
            if (DEV_LOG) {
                OvergrownVegetation.LOGGER.info("CrushedVoiceCache 加工して持った {}({} フレーム・倍率 {})",
                    name, count, String.format("%.3f", gain));
            }
            return new SoundBuffer(out, new AudioFormat(sampleRate, 16, 1, true, false));
        } catch (Exception e) {
            if (DEV_LOG) {
                OvergrownVegetation.LOGGER.info("CrushedVoiceCache 持たない {}: {}", path, e.toString());
            }
            // Wrapping in CompletionException makes the supplyAsync future complete exceptionally
            // with e as its cause.
            throw new CompletionException(e);
        }
    }

    /** 持っている数。 */
    static synchronized int size() {
        return ENTRIES.size();
    }
}
